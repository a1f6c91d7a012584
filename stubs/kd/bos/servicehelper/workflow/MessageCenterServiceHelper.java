// Stand-in of the platform's message center: a sent message is kept in the store as wf_msg_message
// (title, content, tag, receivers), where a user's message list would read it.
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.impl.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    public static Long sendMessage(MessageInfo info) {
        DynamicObject msg = Store.newObject("wf_msg_message");
        long id = DB.genLongId("wf_msg_message");
        msg.set("id", id);
        msg.set("title", info.getTitle());
        msg.set("content", info.getContent());
        msg.set("tag", info.getMessageTag() == null ? null : info.getMessageTag().toString());
        msg.set("receivers", String.valueOf(info.getUserIds()));
        Store.save(msg);
        return id;
    }
}
