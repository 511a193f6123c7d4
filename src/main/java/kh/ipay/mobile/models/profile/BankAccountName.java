package kh.ipay.mobile.models.profile;

public class BankAccountName {
    /**
     * Package-private, so code in the same package can bypass the setter.
     */
    String nickname;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
