/*
 * List of cost accounts ("cal_bd_costaccount"). It sets default filter values from a JSON
 * "logLinkFilter" parameter. After a successful "saveaddentry" operation it reopens the selected
 * enabled, non-group account in edit mode. It hides the add-entry and batch-load buttons when the
 * accounting range database parameter is off. It writes per-user entries into the "cal" AppCache
 * on new, copy and before opening the add-entry form.
 */
package kd.fi.cal.formplugin.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class CostAccountListPlugin extends AbstractListPlugin {

    private static final String OP_SAVEADDENTRY = "saveaddentry";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        String logLinkFilter = (String) this.getView().getFormShowParameter().getCustomParam("logLinkFilter");

        if (logLinkFilter != null && !logLinkFilter.isEmpty()) {
            try {
                JSONObject filterObj = JSON.parseObject(logLinkFilter);

                List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
                for (FilterColumn filterColumn : filterColumns) {
                    CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                    String fieldName = commonFilterColumn.getFieldName();

                    for (String key : filterObj.keySet()) {
                        // Matching is stricter than a plain substring test: key "calorg" matches
                        // "calorg" and "calorg.name" but not "headcalorg.name".
                        if (fieldName.equals(key) || fieldName.startsWith(key + ".")) {
                            commonFilterColumn.setDefaultValue(filterObj.getString(key));
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        if (OP_SAVEADDENTRY.equals(key)) {
            if (e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
                openAddBill();
            }
        }
        if ("new".equals(key) || "copy".equals(key)) {
            long currUserId = RequestContext.get().getCurrUserId();
            // The key is the current user id plus a suffix, e.g. user 1001 gives
            // "1001_costaccount_new_bar".
            String addKey = currUserId + "_costaccount_new_bar";
            String addValue = (String) AppCache.get("cal").get(addKey, String.class);
            // The value stored earlier under addKey is used as the key to remove, and then addKey
            // is set to "1".
            AppCache.get("cal").remove(addValue);
            AppCache.get("cal").put(addKey, "1");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Boolean accountrange_enable = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ACCOUNTRANGE_ENABLE);
        // When accounting ranges are disabled, both the add-entry button and the batch load from
        // the calculation system are hidden.
        if (!accountrange_enable) {
            this.getView().setVisible(false, "bar_addentry");
            this.getView().setVisible(false, "loadfromcalsysbatch");
        }
    }

    private void openAddBill() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] ids = selectedRows.getPrimaryKeyValues();
        if (ids == null || ids.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CostRecordListPlugin_0", "fi-cal-formplugin"));
            return;
        }
        if (ids.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请只选择一条数据。", "CostAdjustListPlugin_1", "fi-cal-formplugin"));
            return;
        }

        QFilter q = new QFilter("id", "=", ids[0]);
        // Only the enabled flag is checked here; audit status is not queried for cost accounts.
        q.and("enable", "=", '1');
        DynamicObject info = QueryServiceHelper.queryOne("cal_bd_costaccount", "id,booktype.groupcosttype", q.toArray());
        if (info == null) {
            this.getView().showTipNotification(ResManager.loadKDString("启用状态下才可追加分录。", "CalRangeListPlugin_3", "fi-cal-formplugin"));
            return;
        }
        // 判断是否单户
        String accounttype = info.getString("booktype.groupcosttype");
        // Group cost type "B" is rejected, so only other book types can take added entries.
        if ("B".equals(accounttype)) {
            this.getView().showTipNotification(ResManager.loadKDString("集团账不支持“追加记账范围”。", "CalRangeListPlugin_2", "fi-cal-formplugin"));
            return;
        }

        long currUserId = RequestContext.get().getCurrUserId();
        // The lock key is the user id plus "saveaddentry", e.g. "1001saveaddentry", and it is
        // reset to "1" before the form opens.
        String lockKey = currUserId + OP_SAVEADDENTRY;
        AppCache.get("cal").remove(lockKey);
        AppCache.get("cal").put(lockKey, "1");
        Object billId = ids[0];
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setPkId(billId);
        showParameter.setFormId("cal_bd_costaccount");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, OP_SAVEADDENTRY));
        showParameter.setCustomParam("isaddentry", "1");
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }
}
