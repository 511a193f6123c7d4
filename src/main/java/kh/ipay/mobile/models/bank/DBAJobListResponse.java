/*
 * Holds three lists of DBAJobData, for business types, occupations and introducer types, in one
 * serializable response.
 */
package kh.ipay.mobile.models.bank;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialization writes each list element too, so writing an instance fails with
 * NotSerializableException if an element's class is not Serializable.
 */
public class DBAJobListResponse implements Serializable {
    private ArrayList<DBAJobData> dbaBussinessTypes;
    private ArrayList<DBAJobData> dbaOccupations;
    private ArrayList<DBAJobData> dbaIntroducerTypes;

    /**
     * Each getter returns the stored list itself, so callers that modify it change this response.
     */
    public ArrayList<DBAJobData> getDbaBussinessTypes() {
        return dbaBussinessTypes;
    }

    public ArrayList<DBAJobData> getDbaIntroducerTypes() {
        return dbaIntroducerTypes;
    }

    public ArrayList<DBAJobData> getDbaOccupations() {
        return dbaOccupations;
    }

    public void setDbaBussinessTypes(ArrayList<DBAJobData> dbaBussinessTypes) {
        this.dbaBussinessTypes = dbaBussinessTypes;
    }

    public void setDbaIntroducerTypes(ArrayList<DBAJobData> dbaIntroducerTypes) {
        this.dbaIntroducerTypes = dbaIntroducerTypes;
    }

    public void setDbaOccupations(ArrayList<DBAJobData> dbaOccupations) {
        this.dbaOccupations = dbaOccupations;
    }
}
