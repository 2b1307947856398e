package com.velvabex.gametools.iap;

import com.velvabex.gametools.uitls.Logger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a payment to the adapter of its pay type and the result back to the payer.
 */
public class IAPManager {
    public interface PayCallback {
        void onResult(boolean success, String msg);
    }

    private static final Map<Integer, IAPAdapter> adapters = new HashMap<>();
    private static PayCallback payCallback;

    public static void registAdapter(IAPAdapter adapter) {
        adapters.put(adapter.getPayType(), adapter);
    }

    /**
     * order is what the host's server prepared for this pay type.
     */
    public static void pay(int payType, JSONObject order, PayCallback callback) {
        IAPAdapter adapter = adapters.get(payType);
        if (adapter == null) {
            callback.onResult(false, "不支持的支付方式");
            return;
        }
        payCallback = callback;
        adapter.pay(order);
    }

    public static void onPayResult(int payType, boolean success, String msg) {
        Logger.d("IAPManager", "pay type %d: %b %s", payType, success, msg);
        if (payCallback != null)
            payCallback.onResult(success, msg);
        payCallback = null;
    }
}
