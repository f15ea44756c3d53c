/*
 * Holds a status code and an optional AccountInfo, fixed at construction, in the same shape as
 * AccountInfoGotEvent.
 */
package com.ralrotro.vpn.Event;

import com.ralrotro.vpn.Model.AccountInfo;

public class CheckInEvent {
    int status;
    AccountInfo accountInfo;
    public CheckInEvent(AccountInfo accountInfo,int status){
        this.status=status;
        this.accountInfo=accountInfo;
    }

    /**
     * Status-only form; getAccountInfo then returns null.
     */
    public CheckInEvent(int status){
        this.status=status;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public int getStatus() {
        return status;
    }
}
