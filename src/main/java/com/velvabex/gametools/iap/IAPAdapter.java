package com.velvabex.gametools.iap;

import org.json.JSONObject;

/**
 * A pay channel. It reports the outcome through IAPManager.onPayResult.
 */
public abstract class IAPAdapter {
    public abstract int getPayType();

    public abstract void pay(JSONObject order);
}
