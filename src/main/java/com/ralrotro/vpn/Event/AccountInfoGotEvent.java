/*
 * Immutable holder of an integer status and an optional AccountInfo, both set only through its
 * constructors.
 */
package com.ralrotro.vpn.Event;

import com.ralrotro.vpn.Model.AccountInfo;

public class AccountInfoGotEvent {
    int status;
    AccountInfo accountInfo;
    public AccountInfoGotEvent(AccountInfo accountInfo,int status){
        this.status=status;
        this.accountInfo=accountInfo;
    }

    /**
     * Status-only form; accountInfo stays null, so getAccountInfo then returns null.
     */
    public AccountInfoGotEvent(int status){
        this.status=status;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public int getStatus() {
        return status;
    }
}
