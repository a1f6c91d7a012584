/*
 * Scheduled task that settles or unsettles one cost account and always tells the requesting user
 * the outcome. The job parameters carry "param", a JSON SimpleSettleAccountParam; "isSettle",
 * which picks the direction; and "backgroundInvoke", which is passed to the facade. A distributed
 * lock keyed by the cost account id stops two runs on the same account from overlapping; if it
 * cannot be taken, no work is done and the message says the account is busy. The message is
 * prepared up front with the completion text, replaced when the account is busy or the run fails,
 * and sent in the finally block.
 */
package kd.fi.cal.formplugin.account;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.message.api.MessageChannels;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.business.account.SettleAccountFacade;
import kd.fi.cal.common.model.SimpleSettleAccountParam;

public class SettleAccountTask extends AbstractTask {
    /**
     * Prefix of the lock key; the cost account id is appended, so each account has its own lock.
     */
    private String DLOCK_KEY = "settleaccount_cal";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> jobParams) throws KDException {
        String paramStr = (String) jobParams.get("param");
        SimpleSettleAccountParam param = null;
        try {
            // Invalid JSON becomes a KDBizException before the message exists, so no notice is
            // sent in that case.
            param = (SimpleSettleAccountParam)JSONUtils.cast(paramStr, SimpleSettleAccountParam.class);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
        // true selects settle and false unsettle; the flag also picks the label used in the title
        // and content.
        boolean isSettle = (Boolean) jobParams.get("isSettle");
        boolean isBackgroundInvoke = (Boolean) jobParams.get("backgroundInvoke");
        String settleName = ResManager.loadKDString("结账", "SettleAccountTask_0", "fi-cal-formplugin");
        if (!isSettle) {
            settleName = ResManager.loadKDString("反结账", "SettleAccountTask_1", "fi-cal-formplugin");
        }
        MessageInfo msgInfo = new MessageInfo();// 消息对象
        List<Long> userList = new ArrayList<>();

        userList.add(Long.valueOf(RequestContext.get().getUserId()));
        msgInfo.setUserIds(userList);
        msgInfo.setNotifyType(MessageChannels.MC.getNumber());
        // The quoted account name is joined to the action label, and the result is placed into the
        // completion template.
        String costAccountName = String.format(ResManager.loadKDString("成本账簿“%1$s”", "CalculateInCostTask_11", "fi-cal-formplugin"),
                new Object[] { param.getCostAccountName() });

        // 消息内容
        String content  = String.format(ResManager.loadKDString("%1$s完成", "SettleAccountTask_4", "fi-cal-formplugin"),
                            new Object[] { costAccountName+settleName });
        msgInfo.setContent(content);
        msgInfo.setTitle(settleName);
        long costAccountId = param.getCostAccountId();

        // Example: cost account id 42 gives the key "settleaccount_cal42".
        String key = DLOCK_KEY + costAccountId;
        // try-with-resources releases the lock on every exit, including the early return.
        try (DLock lock = DLock.create(key, "fi-cal-settleaccount-dlock")) {
            // tryLock does not wait; false means another settle or unsettle run holds this
            // account.
            boolean isLocked  = lock.tryLock();
            if (!isLocked) {
                content = String.format(ResManager.loadKDString("%1$s正在结账或反结账，请稍后再试。", "SettleAccountTask_5", "fi-cal-formplugin"),
                        costAccountName);
                msgInfo.setContent(content);
                // Returning here still runs finally, which sends the busy message.
                return;
            }
            SettleAccountFacade settleAccountFacade = new SettleAccountFacade();
            settleAccountFacade.setBackgroundInvoke(isBackgroundInvoke);
            if (isSettle) {
                settleAccountFacade.doSettleAccount(new SimpleSettleAccountParam[] { param });
            } else {
                settleAccountFacade.doUnSettleAccount(new SimpleSettleAccountParam[] { param });
            }
        } catch (RuntimeException e) {
            // The failure reason replaces the completion text, and the exception is rethrown so
            // the scheduler sees the run fail; finally still sends the message.
            msgInfo.setContent(costAccountName + settleName + "：" + e.getMessage());
            throw e;
        }
        finally {
            // Reached on success, busy and failure alike, so the user gets exactly one notice per
            // run that got past parsing.
            MessageCenterServiceHelper.sendMessage(msgInfo);
        }
    }
}
