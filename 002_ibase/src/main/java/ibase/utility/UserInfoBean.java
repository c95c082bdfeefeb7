/*
 * A mutable bean with two string properties, both null until a caller sets them.
 */
package ibase.utility;

/** The signed-in user's data; its caller fills it. */
public class UserInfoBean {

    private String transDB;
    private String loginUserId;

    public String getTransDB() {
        return transDB;
    }

    public void setTransDB(String transDB) {
        this.transDB = transDB;
    }

    public String getLoginUserId() {
        return loginUserId;
    }

    public void setLoginUserId(String loginUserId) {
        this.loginUserId = loginUserId;
    }
}
