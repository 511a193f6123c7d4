package kh.ipay.mobile.models.profile.Registration;

/**
 * A country the user can register with: its dialling code and the regex a local mobile number must
 * match.
 */
public class CountriesDetails {

    private String code;
    private String regex;

    public String getCode() {
        return code;
    }

    public String getRegex() {
        return regex;
    }
}
