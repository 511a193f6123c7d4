package kh.ipay.mobile.models.history;

/**
 * A favourite of the customer, by nickname, offered as a history filter.
 */
public class CustomerFavourite {
    private String nickName;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
