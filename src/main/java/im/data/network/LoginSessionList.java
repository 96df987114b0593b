/*
 * Immutable holder for a list of login sessions plus a phoneMute flag, with value equality over
 * both fields.
 */
package im.data.network;

import im.core.model.LoginSession;

import java.util.ArrayList;

/** 登录会话列表。 */
public final class LoginSessionList {
    public final ArrayList<LoginSession> items;
    public final boolean phoneMute;

    /**
     * The list is kept by reference, so later changes to it show up in equals, hashCode and
     * toString.
     */
    public LoginSessionList(ArrayList<LoginSession> items, boolean phoneMute) {
        this.items = items;
        this.phoneMute = phoneMute;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LoginSessionList)) {
            return false;
        }
        LoginSessionList loginSessionList = (LoginSessionList) other;
        // ArrayList equality is element by element and order-sensitive, so the same sessions in
        // another order compare unequal.
        return this.items.equals(loginSessionList.items) && this.phoneMute == loginSessionList.phoneMute;
    }

    @Override
    public final int hashCode() {
        // Result is items.hashCode()*31 plus the Boolean hash; an empty list (hash 1) with
        // phoneMute false gives 31 + 1237 = 1268.
        return Boolean.hashCode(this.phoneMute) + this.items.hashCode() * 31;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("LoginSessionList(items=");
        sb.append(this.items);
        sb.append(", phoneMute=");
        sb.append(this.phoneMute);
        sb.append(")");
        return sb.toString();
    }
}
