/*
 * Holds a data id, a notification id and a related notification id as Strings, and renders the
 * first two as JSON-style text through toString. It implements Serializable, so instances can be
 * written with Java serialization.
 */
package kh.ipay.mobile.models.notification;

import java.io.Serializable;

public class RequestPayment_FTAdditionalValue implements Serializable {
    private String dataId;
    private String notificationId;
    private String relationalNotificationId;

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public RequestPayment_FTAdditionalValue() {
        // Explicitly defined default constructor
    }

    /**
     * Converts both ints with String.valueOf; for example, dataId 42 and notificationId 7 are
     * stored as "42" and "7".
     */
    public RequestPayment_FTAdditionalValue(int dataId, int notificationId, String relationalNotificationId) {
        this.dataId = String.valueOf(dataId);
        this.notificationId = String.valueOf(notificationId);
        this.relationalNotificationId = relationalNotificationId;
    }

    public String getDataId() {
        return dataId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getRelationalNotificationId() {
        return relationalNotificationId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setRelationalNotificationId(String relationalNotificationId) {
        this.relationalNotificationId = relationalNotificationId;
    }

    @Override
    public String toString() {
        // Inserts the two values as they are, inside quotes: dataId "12" and notificationId "7"
        // give {"dataId":"12", "notificationId":"7"}. A null field appears as "null" inside
        // quotes, and relationalNotificationId is not included in the output.
        return "{" +
                "\"dataId\":" + "\"" + dataId +"\""+
                ", \"notificationId\":" + "\"" + notificationId + "\"" +
                '}';
    }
}
