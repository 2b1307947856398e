/*
 * Holds a JSON result callback type and turns any object into a JSON string with Gson.
 */
package com.velvabex.gametools.uitls;

import com.google.gson.Gson;

import org.json.JSONObject;

public class Utils {
    public interface JSONCallback {
        void onResult(boolean success, JSONObject json);
    }

    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }
}
