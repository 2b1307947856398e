package com.velvabex.wechathelper;

import com.velvabex.gametools.iap.IAPAdapter;
import com.velvabex.gametools.iap.IAPManager;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WeChat Pay (pay type 2). WeChat answers at the entry activity, which reports to IAPManager.
 */
public class WeChatPayAdapter extends IAPAdapter {
    @Override
    public int getPayType() {
        return 2;
    }

    /**
     * order holds the fields of WeChat's app-pay order; a missing one fails the payment.
     */
    @Override
    public void pay(JSONObject order) {
        PayReq req = new PayReq();
        try {
            req.appId = order.getString("appid");
            req.partnerId = order.getString("partnerid");
            req.prepayId = order.getString("prepayid");
            req.packageValue = order.getString("package");
            req.nonceStr = order.getString("noncestr");
            req.timeStamp = order.getString("timestamp");
            req.sign = order.getString("sign");
        } catch (JSONException e) {
            IAPManager.onPayResult(getPayType(), false, e.getMessage());
            return;
        }
        WeChatHelper.api.sendReq(req);
    }
}
