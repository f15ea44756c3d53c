/*
 * Wraps an array of speed test entries, stored and returned as given.
 */
package com.ralrotro.vpn.Model;

public class SpeedTestResult {
	private SpeedTestInfo[] results ;

	public SpeedTestResult(SpeedTestInfo[] info) {
		this.results = info;
	}

	public SpeedTestInfo[] getResults() {
		return results;
	}
	
}
