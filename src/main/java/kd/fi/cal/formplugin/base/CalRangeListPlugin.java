/*
 * List of accounting ranges ("cal_bd_calrange"). After a successful "saveaddentry" operation, it
 * opens the single selected range in edit mode so entries can be appended, but only if the range
 * is audited, enabled and has entries. filterContainerInit sets default filter values either from
 * a JSON "logLinkFilter" parameter or from the "headcalorgid" parameter. beforeClosed stops the
 * list from closing while any range listed in "calrange_ids" is not yet audited.
 */
package kd.fi.cal.formplugin.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 核算范围序时簿界面插件
 *
 */

public class CalRangeListPlugin extends AbstractListPlugin {

    /**
     * The key names both the operation handled in afterDoOperation and the close-callback action
     * of the form opened for adding entries.
     */
    private static final String OP_SAVEADDENTRY = "saveaddentry";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        // 如果是追加分录
        if (OP_SAVEADDENTRY.equals(key)) {
            // 且操作执行成功
            if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
                // 打开追加分录的单据
                openAddBill();
            }
        }

    }

    /**
     * 打开追加分录的单据
     */
    private void openAddBill() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        // Exactly one selected row is required; none or several only show a tip.
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CostRecordListPlugin_0", "fi-cal-formplugin"));
            return;
        }
        if (ids.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请只选择一条数据。", "CostAdjustListPlugin_1", "fi-cal-formplugin"));
            return;
        }

        // 仅审核且启用的核算范围可追加分录
        QFilter q = new QFilter("id", "=", ids[0]);
        q.and("status", "=", 'C');
        q.and("enable", "=", '1');
        // Only the first row is read, and "entry.id" is null or 0 for a range with no entries,
        // which is checked next.
        DynamicObject info = QueryServiceHelper.queryOne("cal_bd_calrange", "id,entry.id", q.toArray());
        if (info == null) {
            this.getView().showTipNotification(ResManager.loadKDString("仅审核且启用状态下才可追加分录。", "CalRangeListPlugin_0", "fi-cal-formplugin"));
            return;
        }
        Long entryId = info.getLong("entry.id");
        if (entryId == null || entryId.equals(0L)) {
            this.getView().showTipNotification(ResManager.loadKDString("空分录的核算范围不允许追加分录。", "CalRangeListPlugin_1", "fi-cal-formplugin"));
            return;
        }
        Object billId = ids[0];
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(billId);
        showParameter.setFormId("cal_bd_calrange");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The opened form reports back to this plugin under the same action key and receives
        // "isaddentry" = "1" as a custom parameter.
        showParameter.setCloseCallBack(new CloseCallBack(this, OP_SAVEADDENTRY));
        showParameter.setCustomParam("isaddentry", "1");
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        // The parameter is a JSON object that maps filter field keys to default values.
        String logLinkFilter = (String) this.getView().getFormShowParameter().getCustomParam("logLinkFilter");

        if (logLinkFilter != null && !logLinkFilter.isEmpty()) {
            try {
                JSONObject filterObj = JSON.parseObject(logLinkFilter);
                for (FilterColumn filterColumn : filterColumns) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    String fieldName = commonFilterColumn.getFieldName();

                    for (String key : filterObj.keySet()) {
                        // The first key equal to or contained in the column name wins; for
                        // example, key "calorg" also matches "headcalorg.name".
                        if (fieldName.equals(key) || fieldName.contains(key)) {
                            commonFilterColumn.setDefaultValue(filterObj.getString(key));
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // When a link filter is given, the headcalorgid default is skipped, and a JSON parse
            // error leaves the columns unchanged.
            return;
        }

        for (FilterColumn filterColumn : filterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            // The custom parameter must be a Long, or the cast fails.
            Long headcalorgid = (Long) this.getView().getFormShowParameter().getCustomParam("headcalorgid");
            String fieldName = commonFilterColumn.getFieldName();
            // 根据主表核算组织，带出核算范围过滤条件所属核算组织
            if (headcalorgid != null && "headcalorg.name".equals(fieldName)) {
                commonFilterColumn.setDefaultValue(String.valueOf(headcalorgid));
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The ids are comma separated and empty pieces are skipped, e.g. "5,,7" gives {5, 7}; a
        // non-numeric piece throws NumberFormatException.
        String calrange_ids = (String) this.getView().getFormShowParameter().getCustomParam("calrange_ids");
        if (StringUtils.isEmpty(calrange_ids)) {
            return;
        }
        String[] idArray = calrange_ids.split(",");
        Set<Long> rangIdSet = new HashSet<>(idArray.length);
        for (String id : idArray) {
            if (StringUtils.isEmpty(id)) {
                continue;
            }
            rangIdSet.add(Long.parseLong(id));
        }
        QFilter q = new QFilter("id", "in", rangIdSet);
        q.and("status", "<>", "C");
        // Closing is cancelled if even one listed range has a status other than "C".
        if (QueryServiceHelper.exists("cal_bd_calrange", q.toArray())) {
            e.setCancel(true);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("该动作涉及出库核算数据的准确处理，请确认对应核算范围全部修改完毕且审核后再退出。",
                            "CostAccountPlugin_1", "fi-cal-formplugin"));
        }
    }
}
