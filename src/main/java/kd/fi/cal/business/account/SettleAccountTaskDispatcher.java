/*
 * Turns each chosen row of the settle form into one scheduled job, and does not settle anything
 * itself. Callers set the row indexes, the query scheme id and the settle/unsettle flag, then call
 * dispatch. Each job carries a SimpleSettleAccountParam as JSON and runs as the current user. The
 * update-date flags are computed once from the form's check items and shared by every job.
 */
package kd.fi.cal.business.account;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

/**
 * Dispatches SettleAccountTask for each chosen row (cost account and period) of the settle form,
 * with the job parameters the task reads: param (the row as JSON), isSettle, backgroundInvoke.
 */
public class SettleAccountTaskDispatcher {
    private final DynamicObject settleAcctDyc;
    /**
     * The empty default means dispatch sends nothing until rows are set.
     */
    private int[] selectedRowIndexs = new int[0];
    private Long querySchemeId;
    /**
     * true settles and false unsettles. The flag also picks the job's name.
     */
    private boolean settleAccount = true;

    public SettleAccountTaskDispatcher(DynamicObject settleAcctDyc) {
        this.settleAcctDyc = settleAcctDyc;
    }

    /** Whether bills of the status ("A" saved, "B" submitted) get the date after the close. */
    public static Boolean isUpdateInvDate(DynamicObject settleAcctDyc, String billStatus) {
        // This wraps the primitive answer, so the result is never null.
        return CloseAccountParamBuilder.isUpdateInvDate(settleAcctDyc, billStatus);
    }

    public void setSelectedRowIndexs(int[] selectedRowIndexs) {
        this.selectedRowIndexs = selectedRowIndexs;
    }

    public void setQuerySchemeId(Long querySchemeId) {
        this.querySchemeId = querySchemeId;
    }

    public void setSettleAccout(boolean settleAccount) {
        this.settleAccount = settleAccount;
    }

    public void dispatch() {
        DynamicObjectCollection rows = settleAcctDyc.getDynamicObjectCollection("entryentity");
        boolean updateSaveBill = isUpdateInvDate(settleAcctDyc, "A");
        boolean updateSubmitBill = isUpdateInvDate(settleAcctDyc, "B");
        for (int index : selectedRowIndexs) {
            DynamicObject row = rows.get(index);
            DynamicObject costAccount = row.getDynamicObject("costaccount");
            SimpleSettleAccountParam param = new SimpleSettleAccountParam();
            param.setCostAccountId(costAccount.getLong("id"));
            param.setCostAccountName(costAccount.getString("name"));
            param.setPeriodId(row.getLong("period"));
            // A null query scheme id is sent as 0.
            param.setQuerySchemeId(querySchemeId == null ? 0L : querySchemeId);
            param.setUpdateSaveBill(updateSaveBill);
            param.setUpdateSubmitBill(updateSubmitBill);

            Map<String, Object> params = new HashMap<>(4);
            params.put("param", SerializationUtils.toJsonString(param));
            params.put("isSettle", settleAccount);
            // backgroundInvoke is always sent as true, whatever the caller set.
            params.put("backgroundInvoke", Boolean.TRUE);
            JobInfo job = new JobInfo();
            job.setName(settleAccount ? ResManager.loadKDString("结账", "SettleAccountTask_0", "fi-cal-formplugin")
                    : ResManager.loadKDString("反结账", "SettleAccountTask_1", "fi-cal-formplugin"));
            // The job type comes from the CAL_TASK_TYPE db parameter, with "realtime" passed as
            // the fallback.
            job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, "realtime")));
            job.setAppId("cal");
            job.setParams(params);
            // The task class is named as a string, so renaming or moving that class is not caught
            // at compile time.
            job.setTaskClassname("kd.fi.cal.formplugin.account.SettleAccountTask");
            job.setRunByUserId(RequestContext.get().getCurrUserId());
            // Each row is dispatched on its own. If a later row fails, the jobs already dispatched
            // still run.
            JobClient.dispatch(job);
        }
    }
}
