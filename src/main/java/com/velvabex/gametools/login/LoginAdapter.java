/*
 * Defines a login channel: the host calls init with its Activity, then login, and the outcome
 * arrives through Callback.
 */
package com.velvabex.gametools.login;

import android.app.Activity;

/**
 * A login channel.
 */
public abstract class LoginAdapter {
    public interface Callback {
        void onResult(boolean success, LoginResult result);
    }

    public abstract void init(Activity activity);

    public abstract void login(Callback callback);
}
