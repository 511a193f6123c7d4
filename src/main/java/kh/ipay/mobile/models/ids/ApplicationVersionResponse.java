/*
 * Carries application version details as seven strings: status, type, version, effective date,
 * last major release version, release note and release type. With no constructor declared, Java
 * supplies the no-argument one, so every field starts null and is filled only through the setters.
 */
package kh.ipay.mobile.models.ids;

public class ApplicationVersionResponse {
    private String applicationStatus;
    private String applicationType;
    private String applicationVersion;
    private String effectiveDate;
    /**
     * Kept as text with no parsing, so comparing it with applicationVersion needs the caller's own
     * version comparison. Plain string comparison would put "10" before "9".
     */
    private String lastMajorReleaseVersion;
    private String releaseNote;
    private String releaseType;




    public String getApplicationStatus() {
        return applicationStatus;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getEffectiveDate() {
        return effectiveDate;
    }

    public String getLastMajorReleaseVersion() {
        return lastMajorReleaseVersion;
    }

    public String getReleaseNote() {
        return releaseNote;
    }

    public String getReleaseType() {
        return releaseType;
    }

    public void setApplicationStatus(String applicationStatus) {
        this.applicationStatus = applicationStatus;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setLastMajorReleaseVersion(String lastMajorReleaseVersion) {
        this.lastMajorReleaseVersion = lastMajorReleaseVersion;
    }

    public void setReleaseNote(String releaseNote) {
        this.releaseNote = releaseNote;
    }

    public void setReleaseType(String releaseType) {
        this.releaseType = releaseType;
    }
}
