/*
 * Mutable holder for one notification's fields. The notification id is fixed at construction;
 * every other field is filled through its setter and read back through its getter.
 */
package tech.fenmeria.comm.push.platform.ah;

public class PushNotification {
    private String title;
    private String body;
    private String channelId;
    private String aggType;
    private String payload;
    /**
     * image and smallImageUrl are package-private, unlike the other fields, so classes in this
     * package can read or write them without the accessors.
     */
    String image;
    String smallImageUrl;

    /**
     * Final and set only in the constructor; InKePushLoader passes the next value of its message
     * counter here.
     */
    private final int notificationId;

    public PushNotification(int notificationId) {
        this.notificationId = notificationId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getSmallImageUrl() {
        return smallImageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getImage() {
        return image;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setSmallImageUrl(String smallImageUrl) {
        this.smallImageUrl = smallImageUrl;
    }

    public String getAggType() {
        return aggType;
    }

    // 不保存 aggType
    public void setAggType(String aggType) {
    }

}
