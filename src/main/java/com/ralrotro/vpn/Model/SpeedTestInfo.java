/*
 * Holds one server's speed test outcome: its name and country code with an average time and a fail
 * rate. All four values are fixed at construction.
 */
package com.ralrotro.vpn.Model;

public class SpeedTestInfo {

	float averageTime;
	float failRate;

   	String serverName;
	String countryCode;

	public SpeedTestInfo(String name, String countryCode, float averageTime, float failRate) {
		super();
		// The name parameter is stored as serverName.
		this.serverName = name;
		this.countryCode = countryCode;
		this.averageTime = averageTime;
		this.failRate = failRate;
	}

	public float getAverageTime() {
		return averageTime;
	}

	public float getFailRate() {
		return failRate;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getServerName() {
		return serverName;
	}
}
