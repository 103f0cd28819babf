/*
 * A holder with no logic: each setter stores its argument unchanged and each getter returns it, so
 * unset fields read as null, or 0 for the login type.
 */
package com.ixnora.ttsnote.engine.login;

import java.util.Date;

/** The logged-in user as the session keeps it. */
public class User {

    private String username;
    private String fullName;
    private Date sessionExpiryDate;
    private int loginType;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Date getSessionExpiryDate() {
        return sessionExpiryDate;
    }

    /**
     * Keeps the caller's Date object itself, so later changes to that object also change this
     * expiry.
     */
    public void setSessionExpiryDate(Date sessionExpiryDate) {
        this.sessionExpiryDate = sessionExpiryDate;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }
}
