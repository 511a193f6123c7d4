/*
 * Holds one text value, isNewDevice, read and written through a plain getter and setter.
 */
package kh.ipay.mobile.models.profile.newDeviceVerification;

public class NewDeviceCheck {
    private String isNewDevice;

    public String getIsNewDevice() {
        return isNewDevice;
    }

    public void setIsNewDevice(String isNewDevice) {
        this.isNewDevice = isNewDevice;
    }
}
