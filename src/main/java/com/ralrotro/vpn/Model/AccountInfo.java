/*
 * Carries one account's status: pro flag, registration type, check-in count and today's check-in
 * flag, remaining and maximum data, expiry date and an error text. Only getters are defined, so no
 * method here changes the values.
 */
package com.ralrotro.vpn.Model;

public class AccountInfo {

	private int isPro;
	private int regType;
	private int checkInCount;
	private int isCheckedInToday;
	private long dataRemain;
	private long dataMaxLimit;
	private long expiredDate;
	private String error;

	/**
	 * Starts at 1, not 0, so these two flags report 1 when nothing else sets them.
	 */
	private int configDu = 1;
	private int configToolbox = 1;

	public int getIsPro() {
		return isPro;
	}

	public int getRegType() {
		return regType;
	}

	public long getDataRemain() {
		return dataRemain;
	}

    public long getDataMaxLimit() {
		return dataMaxLimit;
	}

	public long getExpiredDate() {
		return expiredDate;
	}

	public String getError() {
		return error;
	}

	public int getCheckInCount() {
		return checkInCount;
	}

	public int getIsCheckedInToday() {
		return isCheckedInToday;
	}

	public int getConfigDu() {
		return configDu;
	}

	public int getConfigToolbox() {
		return configToolbox;
	}


}
