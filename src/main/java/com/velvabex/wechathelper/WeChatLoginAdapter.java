/*
 * Logs a user in through WeChat, first trying a silent re-login with a stored refresh token. login
 * stores the caller's callback, refreshes the access token, fetches user info and reports the
 * result. If there is no refresh token or the refresh fails, it starts a new WeChat authorization
 * instead; that result comes back through WeChatEntryActivity, which reports through the same
 * callback via WeChatHelper.loginAdapter. init must run first, since it sets up the shared api and
 * registers this adapter as the one the entry activity uses.
 */
package com.velvabex.wechathelper;

import android.app.Activity;

import com.velvabex.gametools.login.LoginAdapter;
import com.velvabex.gametools.login.LoginResult;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.HTTPUtils;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.velvabex.gametools.uitls.Utils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

public class WeChatLoginAdapter extends LoginAdapter {
    /**
     * Shared by both login paths; each call to login replaces it, so only the latest caller is
     * notified.
     */
    protected Callback callback;


    private void startAuthorization() {
        Logger.d("微信登录", "发起授权...");
        // Clearing the stored tokens means the next login won't try a silent refresh unless this
        // authorization completes and stores new ones.
        GTStorage.remove("StorageKeyWeChatOpenId");
        GTStorage.remove("StorageKeyWeChatUnionId");
        GTStorage.remove("StorageKeyWeChatAccessToken");
        GTStorage.remove("StorageKeyWeChatRefreshToken");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The random state is kept on WeChatHelper and sent with the request; WeChatEntryActivity
        // accepts only a response carrying the same value.
        String state = newAuthState();
        WeChatHelper.authState = state;
        req.state = state;
        WeChatHelper.api.sendReq(req);
    }

    private static String newAuthState() {
        // Sixteen random bytes, each written as two lowercase hex digits, give a 32-character
        // string; for example, a byte of -1 becomes "ff" and a byte of 10 becomes "0a".
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @Override
    public void login(Callback callback) {
        Logger.d("微信登录", "开始登录...");
        this.callback = callback;
        // 使用refreshToken自动登录
        String refreshToken = GTStorage.getStorage("StorageKeyWeChatRefreshToken", "");
        // An empty stored token means none is saved, so this path goes straight to authorization.
        if (refreshToken.length() > 0) {
            Logger.d("微信登录", "刷新token...");
            UIUtils.showLoading("");
            refreshAccessToken(result -> {
                if (result) {
                    Logger.d("微信登录", "获取信息...");
                    WeChatHelper.fetchUserInfo((success, userinfo) -> {
                        LoginResult loginResult = new LoginResult();
                        try {
                            loginResult.openid = userinfo.getString("openid");
                            loginResult.unionid = userinfo.getString("unionid");
                            loginResult.nickname = userinfo.getString("nickname");
                            loginResult.avatar = userinfo.getString("headimgurl");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.d("微信登录", "获取用户信息失败：%s", userinfo.toString());
                            loginResult.msg = "获取用户信息失败";
                            // Reassigning the parameter turns a parse failure into a failed result
                            // before it is reported.
                            success = false;
                        } finally {
                            UIUtils.hideLoading();
                            Logger.d("微信登录", "登录结果:%s", Utils.toJson(loginResult));
                            this.callback.onResult(success, loginResult);
                        }
                    });
                } else {
                    // The refresh's loading indicator is hidden before the authorization starts;
                    // that login result arrives later through WeChatEntryActivity.
                    UIUtils.hideLoading();
                    // token刷新失败 发起一次新授权
                    startAuthorization();
                }
            });
        } else {
            // 发起授权
            startAuthorization();
        }
    }

    @Override
    public void init(Activity activity) {
        WeChatHelper.init(activity);
        // Registering this adapter lets WeChatEntryActivity reach the callback that login stores.
        WeChatHelper.loginAdapter = this;
    }

    private interface RefreshCallback {
        void onResult(boolean success);
    }

    private void refreshAccessToken(RefreshCallback callback) {
        String refreshToken = GTStorage.getStorage("StorageKeyWeChatRefreshToken", "");
        String url = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", WeChatHelper.appId, refreshToken);
        HTTPUtils.httpGet(url, new HTTPUtils.HttpListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A body without openid, such as an error response, counts as failure; all three
                // keys are read before anything is saved, so a partial body stores nothing.
                if (jsonObject.has("openid")) {
                    try {
                        String openId = jsonObject.getString("openid");
                        String accessToken = jsonObject.getString("access_token");
                        String refreshToken = jsonObject.getString("refresh_token");
                        // save token and openid
                        GTStorage.setStorage("StorageKeyWeChatOpenId", openId);
                        GTStorage.setStorage("StorageKeyWeChatAccessToken", accessToken);
                        GTStorage.setStorage("StorageKeyWeChatRefreshToken", refreshToken);
                        callback.onResult(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onResult(false);
                    }
                } else {
                    callback.onResult(false);
                }
            }

            @Override
            public void onFail(JSONObject jsonObject) {
                // A network failure also reports false, which leads login to start a new
                // authorization.
                callback.onResult(false);
            }
        });
    }
}
