// Stand-in of the platform's message to users: title, content, tag and receivers.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class MessageInfo {
    private List<Long> userIds;
    private String notifyType;
    private String entityNumber;
    private LocaleString messageTitle;
    private LocaleString messageContent;
    private LocaleString messageTag;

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

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setTitle(String title) {
        this.messageTitle = new LocaleString(title);
    }

    public String getTitle() {
        return messageTitle == null ? null : messageTitle.toString();
    }

    public void setContent(String content) {
        this.messageContent = new LocaleString(content);
    }

    public String getContent() {
        return messageContent == null ? null : messageContent.toString();
    }

    public LocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(LocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public LocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(LocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public LocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(LocaleString messageTag) {
        this.messageTag = messageTag;
    }
}
