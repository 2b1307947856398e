/*
 * Static state shared by the login adapter and the entry activity: app ID, SDK api, active login
 * adapter and pending auth state. setAppId must be called before init, which creates and registers
 * the api with that ID and registers WeChatPayAdapter with IAPManager. openCustomerServiceChat and
 * fetchUserInfo both rely on the api or on tokens stored by the login flow.
 */
package com.velvabex.wechathelper;

import android.app.Activity;

import com.velvabex.gametools.iap.IAPManager;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.HTTPUtils;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.velvabex.gametools.uitls.Utils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WeChatHelper {
    protected static String appId;
    protected static IWXAPI api = null;

    protected static WeChatLoginAdapter loginAdapter = null;

    /**
     * Set by WeChatLoginAdapter when it starts an authorization; read and cleared by
     * WeChatEntryActivity when the auth response arrives.
     */
    protected static String authState = null;

    protected static void init(Activity activity) {
        // appId is read here, so it has to be set through setAppId before init runs.
        api = WXAPIFactory.createWXAPI(activity, appId, true);
        api.registerApp(appId);
        Logger.d("WeChatHelper", "init with appid " + appId);
        // init wechat iap adapter
        IAPManager.registAdapter(new WeChatPayAdapter());
    }

    public static void setAppId(String appId) {
        WeChatHelper.appId = appId;
    }

    public static void openCustomerServiceChat(String corpId, String url) {
        // If the installed WeChat reports an API level below the one this request needs, a toast
        // is shown and nothing is sent.
        int wxAppSupportAPI = api.getWXAppSupportAPI();
        if (wxAppSupportAPI >= Build.SUPPORT_OPEN_CUSTOMER_SERVICE_CHAT) { // 支持该API的最低版本号
            WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
            req.corpId = corpId;
            req.url = url;
            api.sendReq(req);
        } else {
            UIUtils.showToast("不支持此功能");
        }
    }

    protected static void fetchUserInfo(Utils.JSONCallback callback) {
        // Both values come from the last token exchange or refresh; with nothing stored they
        // default to empty and the request goes out with empty parameters.
        String openId = GTStorage.getStorage("StorageKeyWeChatOpenId", "");
        String accessToken = GTStorage.getStorage("StorageKeyWeChatAccessToken", "");
        String url = String.format("https://api.weixin.qq.com/sns/userinfo?access_token=%s&openid=%s", accessToken, openId);
        HTTPUtils.httpGet(url, new HTTPUtils.HttpListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A response without openid counts as failure, but its body is still passed so
                // callers can log it.
                callback.onResult(jsonObject.has("openid"), jsonObject);
            }

            @Override
            public void onFail(JSONObject jsonObject) {
                callback.onResult(false, jsonObject);
            }
        });
    }
}
