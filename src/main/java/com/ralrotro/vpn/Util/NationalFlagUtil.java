/*
 * Maps a server country code to its flag drawable resource, using the US flag for any code that is
 * not listed.
 */
package com.ralrotro.vpn.Util;

import com.ralrotro.vpn.R;

public class NationalFlagUtil {
	public static int getFlagResId(String serverCountry) {
		int flagResId = R.drawable.country_flag_us;

		// A switch on a String needs non-null input, so a null serverCountry throws
		// NullPointerException. Matching is case-sensitive: "hk" falls to the default and gets the
		// US flag.
		switch (serverCountry) {
			case "HK":
				flagResId = R.drawable.country_flag_hk;
				break;
			case "BR":
				flagResId = R.drawable.country_flag_br;
				break;
			case "IE":
				flagResId = R.drawable.country_flag_ie;
				break;
			case "JP":
				flagResId = R.drawable.country_flag_jp;
				break;
			case "NL":
				flagResId = R.drawable.country_flag_nl;
				break;
			case "SG":
				flagResId = R.drawable.country_flag_sg;
				break;
			case "EU":
				flagResId = R.drawable.country_flag_eu;
				break;
			default:
				break;
		}

		return flagResId;
	}
}
