// Stand-in of the platform's message centre: sent messages are kept in order for their receivers to read.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static synchronized Long sendMessage(MessageInfo message) {
        SENT.add(message);
        return (long) SENT.size();
    }

    public static synchronized List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }
}
