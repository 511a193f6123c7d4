/*
 * Groups contacts into three lists of ContactInServer, named new, existing and all. Nothing here
 * checks how the three lists overlap.
 */
package kh.ipay.mobile.models.share;

import java.util.List;

public class ContactResponse {

    /**
     * These fields are package-private and not initialised, so each list is null until it is set.
     * The getters hand back the stored list itself.
     */
    List<ContactInServer> newMobileNumbers;
    List<ContactInServer> existingMobileNumbers;
    List<ContactInServer> allMobileNumbers;

    public List<ContactInServer> getNewMobileNumbers() {
        return newMobileNumbers;
    }

    public void setNewMobileNumbers(List<ContactInServer> newMobileNumbers) {
        this.newMobileNumbers = newMobileNumbers;
    }

    public List<ContactInServer> getExistingMobileNumbers() {
        return existingMobileNumbers;
    }

    public void setExistingMobileNumbers(List<ContactInServer> existingMobileNumbers) {
        this.existingMobileNumbers = existingMobileNumbers;
    }

    public List<ContactInServer> getAllMobileNumbers() {
        return allMobileNumbers;
    }

    public void setAllMobileNumbers(List<ContactInServer> allMobileNumbers) {
        this.allMobileNumbers = allMobileNumbers;
    }
}
