/*
 * Runs the close-account operation for a batch of owner parameters and then notifies the
 * requesting user through the message center. close() hands the parameter array to
 * CloseAccountFacade, which returns failed owner ids mapped to failure reasons, and sendSysMsg
 * turns that map into an all-succeeded notice or a success/failure count notice. The request
 * context supplies the recipient's user id. queryOwners loads org rows by id so getErrorMessage
 * can print each failed owner's name beside its reason.
 */
package kd.fi.cal.formplugin.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.cal.business.account.CloseAccountFacade;
import kd.fi.cal.common.model.CloseAccountParam;

public class CloseAccountHelper {

	private static Log logger = LogFactory.getLog(CloseAccountHelper.class);

	private RequestContext ctx;
	/**
	 * One entry per owner to close; its length is taken as the number of owners attempted when
	 * counting results.
	 */
	private CloseAccountParam[] params;

	public CloseAccountHelper(RequestContext ctx, CloseAccountParam[] params) {
		this.ctx = ctx;
		this.params = params;
	}

	public void close() {
		CloseAccountFacade closeAccountFacade = new CloseAccountFacade();
		// The facade's result maps owner id to failure reason; a null or empty map is reported as
		// every owner succeeding.
		Map<Long, String> failMap = closeAccountFacade.doCloseAccount(params);
		sendSysMsg(failMap);
	}

	private void sendSysMsg(Map<Long, String> failMap){
		// 任务执行完成，发送通知消息
		MessageInfo msgInfo = new MessageInfo(); // 消息对象
		// 消息类型，MC：通知消息
		msgInfo.setNotifyType(MessageChannels.MC.getNumber());
		msgInfo.setEntityNumber("cal_closeaccount");// 定义该消息对应的消息实体号
		List<Long> userList = new ArrayList<>();// 消息接收人
		userList.add(Long.valueOf(ctx.getUserId()));
		msgInfo.setUserIds(userList);
		// The count starts at the full batch size and only changes when failures are reported.
		int successCount = params.length, errorCount = 0;
		String title = ResManager.loadKDString("关账", "CloseAccountHelper_4", "fi-cal-formplugin");
		msgInfo.setTitle(title);
		String content = "";
		if(null == failMap || failMap.isEmpty()) {
			content = ResManager.loadKDString("%1$s个货主关账成功。请到“关账”页面查看详细日志",
					"CloseAccountHelper_3", "fi-cal-formplugin", successCount);
			msgInfo.setContent(content);
		} else {
			// Example: 5 params and a failMap with 2 entries give 3 succeeded and 2 failed in the
			// message.
			successCount = params.length - failMap.size();
			errorCount = failMap.size();
			content = ResManager.loadKDString("关账完成。%1$s个货主关账成功，%2$s个货主关账失败。请到“关账”页面查看详细日志",
					"CloseAccountHelper_2", "fi-cal-formplugin", successCount, errorCount);
			msgInfo.setContent(content);
		}

		// 发送消息
		MessageCenterServiceHelper.sendMessage(msgInfo);
	}

	/**
	 * Builds one line per failed owner with the owner label, the org name, the reason label and
	 * the reason, ending each with "</br>" for HTML display. All names come from a single query
	 * rather than one lookup per owner.
	 */
	private String getErrorMessage(Map<Long, String> failMap) {
		StringBuilder errorMsg = new StringBuilder(500);
		Map<Long, DynamicObject> failOwnerDysMapping = queryOwners(failMap.keySet());

		String ownerFormat = ResManager.loadKDString("货主", "CloseAccountHelper_0", "fi-cal-formplugin");
		String errorFormat = ResManager.loadKDString("失败原因", "CloseAccountHelper_1", "fi-cal-formplugin");
		for (Map.Entry<Long, String> errEntry : failMap.entrySet()) {
			errorMsg.append(ownerFormat).append("：").append(failOwnerDysMapping.get(errEntry.getKey()).getString("name"))
					.append(";").append(errorFormat).append("：").append(errEntry.getValue()).append("</br>");
		}
		return errorMsg.toString();
	}
	private Map<Long, DynamicObject> queryOwners(Set<Long> ownerIds) {
		// Fetches only id, name and number from bos_org for all requested ids in one query.
		DynamicObjectCollection ownerDys = QueryServiceHelper.query("bos_org", "id,name,number",
                new QFilter[] { new QFilter("id", "in", ownerIds) });
		// Indexes the rows by id so each failure entry can find its owner in constant time.
		Map<Long, DynamicObject> ownerDysMapping = new HashMap<>(ownerDys.size());
		for (DynamicObject ownerDy : ownerDys) {
			ownerDysMapping.put(ownerDy.getLong("id"), ownerDy);
		}
		return ownerDysMapping;
	}
}
