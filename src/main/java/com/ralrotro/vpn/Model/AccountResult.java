/*
 * Pairs an account info payload with an integer status.
 */
package com.ralrotro.vpn.Model;

public class AccountResult {

	AccountInfo data;
	int status;

	public AccountInfo getData() {
		return data;
	}

	public int getStatus() {
		return status;
	}
}
