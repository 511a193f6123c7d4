/*
 * Wraps a single upid string, with no format check.
 */
package kh.ipay.mobile.models.profile;

public class UpidRequest {
    private String upid;

    public String getUpid() {
        return upid;
    }

    public void setUpid(String upid) {
        this.upid = upid;
    }
}
