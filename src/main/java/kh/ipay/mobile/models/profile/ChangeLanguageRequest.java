package kh.ipay.mobile.models.profile;

/**
 * Sets the language the server uses for the user's messages.
 */
public class ChangeLanguageRequest {

    private String language;

    public void setLanguage(String language) {
        this.language = language;
    }
}
