/*
 * Wraps a single long time value, which stays 0 until setExpiaryTime is called.
 */
package kh.ipay.mobile.models.bank;

public class ExpireResponse {
    private long expiaryTime;


    public long getExpiaryTime(){
        return this.expiaryTime;
    }

    public void setExpiaryTime(long expiaryTime) {
        this.expiaryTime = expiaryTime;
    }
}
