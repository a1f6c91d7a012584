/*
 * Handles list toolbar actions that maintain cost accounting group records. itemClick answers most
 * buttons with an OK/Cancel warning whose callback id equals the button key; confirmCallBack then
 * acts only when the user confirms, either running a CostAccountGroupRecordHelper operation inside
 * its own transaction or dispatching a background upgrade job whose progress is followed in the
 * run log. The "bar_diffupdatebyrecord" button skips the warning and runs its refresh at once.
 * Helper work goes through inNewTransaction, so a failure rolls back only that work and the
 * exception still reaches the caller.
 */
package kd.fi.cal.formplugin.calculate.out;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

public class AccountGroupRecordList extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Each callback id is the button key itself, which lets confirmCallBack tell the actions
        // apart with the same string checks.
        if ("bat_rebuild".equals(key)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bat_rebuild", this);
            this.getView().showConfirm(ResManager.loadKDString("可能会影响出库核算成本正确性，需要谨慎操作，请确认。", "AccountGroupRecordList_0", "fi-cal-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else if ("bar_diffupdate".equals(key)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_diffupdate", this);
            this.getView().showConfirm(ResManager.loadKDString("可能会影响出库核算成本正确性，需要谨慎操作，请确认。", "AccountGroupRecordList_0", "fi-cal-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else if ("bar_update".equals(key)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_update", this);
            this.getView().showConfirm(ResManager.loadKDString("目前灰度测试中，未正式上线，可能会严重影响出库核算正确性，需要谨慎操作！如果已经和研发人员确认升级请点击'确定'，否则点击'取消'退出升级。",
                            "AccountGroupRecordList_4", "fi-cal-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else if ("bar_updatebiz".equals(key)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_updatebiz", this);
            this.getView().showConfirm(ResManager.loadKDString("目前灰度测试中，未正式上线，可能会严重影响出库核算正确性，需要谨慎操作！如果已经和研发人员确认升级请点击'确定'，否则点击'取消'退出升级。",
                            "AccountGroupRecordList_4", "fi-cal-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else if ("bar_diffupdatebyrecord".equals(key)) {
            // Runs with no confirmation and shows no success message, unlike the other helper
            // actions.
            inNewTransaction(() -> new CostAccountGroupRecordHelper().refreshGroupRecordByBizRecord());

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String value = e.getResultValue();
        // Cancel or closing the box leaves everything unchanged; only the confirmed result starts
        // any work.
        if (MessageBoxResult.Yes.name().equals(value)) {
            String key = e.getCallBackId();
            if ("bat_rebuild".equals(key)) {
                // If the rebuild throws, the exception propagates past this call, so the success
                // notification is shown only after the work completed and committed.
                inNewTransaction(() -> new CostAccountGroupRecordHelper().rebuildAllGroupRecord());
                this.getView().showSuccessNotification(ResManager.loadKDString("重建成功。", "AccountGroupRecordList_1", "fi-cal-formplugin", new Object[0]));
            } else if ("bar_diffupdate".equals(key)) {
                inNewTransaction(() -> new CostAccountGroupRecordHelper().refreshGroupRecordByTime());
                this.getView().showSuccessNotification(ResManager.loadKDString("更新成功。", "AccountGroupRecordList_2", "fi-cal-formplugin", new Object[0]));
            } else if ("bar_update".equals(key)) {
                // The upgrade runs as an asynchronous scheduled job, so the notification below
                // only says the job was dispatched, not that it finished.
                JobInfo job = new JobInfo();
                job.setName(ResManager.loadKDString("升级账簿级成组关系", "AccountGroupRecordList_3", "fi-cal-formplugin", new Object[0]));
                job.setTaskDefineId("2TEEIEMLTG4X");
                // The job type comes from a database parameter and is upper-cased before being
                // looked up by name.
                job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null).toUpperCase()));
                job.setAppId("cal");
                job.setRunByLang(Lang.get());
                // The scheduler creates the job's worker from this fully qualified class name, so
                // the string must match the task class exactly.
                job.setTaskClassname("kd.fi.cal.formplugin.calculate.out.AccountGroupRecordUpdateTask");
                JobClient.dispatch(job);
                this.getView().showSuccessNotification(ResManager.loadKDString("请进入“系统管理>运行日志”查询“升级账簿级成组关系”查看升级任务运行状态。", "AccountGroupRecordList_5", "fi-cal-formplugin", new Object[0]));
            } else if ("bar_updatebiz".equals(key)) {
                JobInfo job = new JobInfo();
                job.setName(ResManager.loadKDString("升级业务成组关系", "AccountGroupRecordList_6", "fi-cal-formplugin", new Object[0]));
                job.setJobType(JobType.getJobType(CalDbParamServiceHelper.getString(CalDbParamConstant.CAL_TASK_TYPE, null).toUpperCase()));
                job.setAppId("cal");
                // The business-group upgrade names its worker class the same way but sets no task
                // definition id, unlike the account-book upgrade above.
                job.setTaskClassname("kd.fi.cal.business.calculate.bizbillgroup.BizGroupRecordUpdateTask");
                job.setRunByLang(Lang.get());
                JobClient.dispatch(job);
                this.getView().showSuccessNotification(ResManager.loadKDString("请进入系统管理--运行日志--查询“升级业务成组关系”查看升级任务运行状态。", "AccountGroupRecordList_7", "fi-cal-formplugin", new Object[0]));
            }
        }
    }

    /** Runs the work in a new transaction of its own, rolled back when the work throws. */
    private static void inNewTransaction(Runnable work) {
        // TX.requiresNew starts a transaction separate from any current one, and
        // try-with-resources closes the handle whether the work succeeds or fails.
        try (TXHandle handler = TX.requiresNew()) {
            try {
                work.run();
            } catch (Throwable ex) {
                // The transaction is marked for rollback before the handle closes, then the same
                // exception is rethrown so the caller sees the failure.
                handler.markRollback();
                throw ex;
            }
        }
    }
}
