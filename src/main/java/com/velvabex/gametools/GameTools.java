package com.velvabex.gametools;

import android.app.Activity;

/**
 * The start of the SDK: the host calls init once, before anything else, with its Activity.
 */
public class GameTools {
    /**
     * Read by GTStorage, UIUtils and HTTPUtils.
     */
    public static Activity activity;

    public static void init(Activity activity) {
        GameTools.activity = activity;
    }
}
