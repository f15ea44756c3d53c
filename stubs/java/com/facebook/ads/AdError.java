// Stand-in for Facebook Audience Network: an ad load error.
package com.facebook.ads;

/**
 * Unlike the SDK, this stub lacks predefined errors such as NO_FILL.
 */
public class AdError {
    public static final int LOAD_TOO_FREQUENTLY_ERROR_CODE = 1002;

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
