package com.ralrotro.vpn.Util;

import com.google.gson.Gson;

public class GsonTool {
    /**
     * Parses JSON into an instance of cls and returns null instead of throwing when parsing fails,
     * so every caller has to be ready for null.
     */
    public static <T> T getResult(String responseString, Class<T> cls) {
        T result = null;

        try {
            result = new Gson().fromJson(responseString, cls);
        } catch (Exception e) {
        }

        return result;
    }
}
