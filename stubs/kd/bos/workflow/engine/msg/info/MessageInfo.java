// Stand-in of the platform's message-centre message: its receivers, channel, title and content.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {
    private List<Long> userIds;
    private String notifyType;
    private String title;
    private String content;

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
