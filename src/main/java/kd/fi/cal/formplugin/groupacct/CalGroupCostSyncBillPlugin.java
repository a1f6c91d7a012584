/*
 * Adds behaviour to the list of group cost sync records: it sizes batches for re-run operations,
 * opens the sync panel and the close-reason form, and limits the legal and group cost account
 * filters to organizations the user may access. A successful "batchsync" or "closelog" operation
 * reaches afterDoOperation, which opens a modal form with a close callback. closedCallBack then
 * tells the two returns apart by action id: "syncpanel" shows a notice, and "closelog" refreshes
 * the list. Column filters and container F7 pickers share one pair of filter builders, and both
 * call getAllPermOrgs on every event.
 */
package kd.fi.cal.formplugin.groupacct;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 集团成本同步单列表插件
 */
public class CalGroupCostSyncBillPlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // The keys must match exactly, and "excute" is used as it stands; both operations get the
        // same batch override.
        boolean isReExecute = operate.getOperateKey().equals("excute") || operate.getOperateKey().equals("republish");
        // 重新执行或重新发布时，每批处理10w条记录
        if (isReExecute) {
            int batchSize = 100000;
            // The size is passed as text through the operation option variable, so 100000 travels
            // as "100000".
            operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(batchSize));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A missing or failed result stops here, so no follow-up form opens when the operation
        // itself did not succeed.
        if (e.getOperationResult() == null || !e.getOperationResult().isSuccess()) {
            return;
        }
        // The source is cast to AbstractOperate to read its key; keys other than the two below do
        // nothing after the operation.
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("batchsync".equals(key)) {
            batchSync();
        } else if ("closelog".equals(key)) {
            checkClose(e);
        }
    }

    /**
     * 批量同步
     */
    private void batchSync() {
        //调起同步面板
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cal_groupcost_syncpanel");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "syncpanel" is what closedCallBack matches to know that this panel has
        // closed.
        parameter.setCloseCallBack(new CloseCallBack(this, "syncpanel"));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String sourceFldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("syncpanel".equals(sourceFldKey)) {
            // The panel returns "btnok" when the sync is queued; any other non-empty string is
            // shown as a tip, and a null or empty return shows nothing.
            if ("btnok".equals(returnData)) {
                getView().showSuccessNotification(ResManager.loadKDString("同步申请已排队，请查看日志记录跟踪。", "CalSyncRecordPlugin_0",
                        "fi-cal-formplugin", new Object[0]));
            } else if (StringUtils.isNotEmpty((String) returnData)) {
                getView().showTipNotification((String) returnData);
            }
        } else if ("closelog".equals(sourceFldKey)) {
            // 刷新日志单据界面
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 检查选中日志状态是否可以关闭,若可以则弹出关闭原因录入界面
     *
     * @param e
     */
    private void checkClose(AfterDoOperationEventArgs e) {
        // Reads primary keys from the "billlistap" list control, so this depends on the list's
        // current selection rather than on the operation arguments.
        Object[] ids = getSelectedIds();

        // With nothing selected, the method returns quietly and no reason form opens.
        if (ids.length == 0) {
            return;
        }
        // The entity comes from the list's own bill form id, so the query and the reason form both
        // use whichever entity this list shows.
        String entityName = ((ListView) getView()).getBillFormId();
        // 若勾选的日志中存在已关闭的数据，则提示检查
        DynamicObjectCollection synLogs = QueryServiceHelper.query(entityName,
                "id,isclose,success", new QFilter[]{new QFilter("id", "in", ids)});
        // One closed row is enough to throw, and the throw stops before the reason form opens;
        // rows with isclose false pass whatever their other fields hold.
        for (DynamicObject log : synLogs) {
            if (log.getBoolean("isclose")) {
                throw new KDBizException(ResManager.loadKDString("勾选的记录存在非警告类或是否关闭为是的数据，请检查。", "CalSyncRecordPlugin_3",
                        "fi-cal-formplugin", new Object[0]));
            }
        }
        // 弹出关闭原因录入单
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cal_grouplosesynlogreason");
        // The reason form gets the ids and the entity name as custom params; when it closes with
        // "closelog", closedCallBack refreshes the list.
        parameter.setCustomParam("billIds", ids);
        parameter.setCustomParam("entityName", entityName);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "closelog"));
        getView().showForm(parameter);
    }

    /**
     * 获取日志界面选中的记录id
     *
     * @return 选中记录的主键
     */
    private Object[] getSelectedIds() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        return selectedRows.getPrimaryKeyValues();
    }

    /**
     * 列表过滤字段：法人成本账簿、集团成本账簿按当前用户有权限的核算组织过滤
     *
     * @param e
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent e) {
        String key = e.getFieldName();
        // This is a substring match, so keys such as "legalcostaccount.name" or
        // "legalcostaccount.number" all get the filter; the legal branch is tested first.
        if (key.contains("legalcostaccount")) {
            e.addCustomQFilter(getLegalcostaccountFilter());
        } else if (key.contains("groupcostacctount")) {
            e.addCustomQFilter(getGroupcostacctountFilter());
        }
        // The custom filter is added before the base handler runs.
        super.filterColumnSetFilter(e);
    }

    private QFilter getLegalcostaccountFilter() {
        // Legal accounts are cost type "A"; apart from "B", the group filter below is built the
        // same way.
        QFilter filter = new QFilter("accountcosttype", "=", "A");
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        List<Long> list = this.getAllPermOrgs();
        // Null means permission on all organizations, so no calorg condition is added; any
        // non-null list, even an empty one, adds "calorg in list".
        if (list != null) {
            filter.and("calorg", "in", list);
        }
        return filter;
    }

    private QFilter getGroupcostacctountFilter() {
        QFilter filter2 = new QFilter("accountcosttype", "=", "B");
        filter2.and("status", "=", "C");
        filter2.and("enable", "=", "1");
        List<Long> list = this.getAllPermOrgs();
        if (list != null) {
            filter2.and("calorg", "in", list);
        }
        return filter2;
    }

    /**
     * 过滤容器F7：法人成本账簿、集团成本账簿按当前用户有权限的核算组织过滤
     *
     * @param e
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        if (e.getFieldName().contains("legalcostaccount")) {
            e.addCustomQFilter(getLegalcostaccountFilter());
        } else if (e.getFieldName().contains("groupcostacctount")) {
            e.addCustomQFilter(getGroupcostacctountFilter());
        }
    }

    /**
     * 获取当前用户拥有权限的核算组织
     * 如果返回空，没有具备权限的核算组织
     * 如果返回NULL，代表有所有的核算组织权限
     *
     * @return 有权限的核算组织id
     */
    private  List<Long> getAllPermOrgs() {
        // The request context holds the user id as text, and it is parsed to Long here.
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        String appInnerId = AppMetadataCache.getAppInfo("cal").getId();
        // Permission is checked against the "cal_groupcostlog" entity within the "cal" app, using
        // the app's inner id from the metadata cache.
        HasPermOrgResult rs = PermissionServiceHelper.getAllPermOrgs(userId, appInnerId, "cal_groupcostlog",
                "47150e89000000ac");

        // When the result grants all organizations, null is returned instead of a list, and
        // callers read that as "no restriction".
        if (!rs.hasAllOrgPerm()) {
            return rs.getHasPermOrgs();
        }
        return null;
    }
}
