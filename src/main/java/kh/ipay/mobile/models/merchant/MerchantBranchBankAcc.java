/*
 * Describes one bank account of a merchant branch: an id, a nickname, an upid and a default flag.
 * The flag is a string, so picking the default account means comparing its text, and id reads 0
 * until set.
 */
package kh.ipay.mobile.models.merchant;

public class MerchantBranchBankAcc {
    private int id;
    private String isDefault;
    private String nickname;
    private String upid;

    public int getId() {
        return id;
    }

    public String getIsDefault() {
        return isDefault;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUpid() {
        return upid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUpid(String upid) {
        this.upid = upid;
    }
}
