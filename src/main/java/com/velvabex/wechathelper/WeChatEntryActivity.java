/*
 * Receives WeChat SDK callbacks and turns login and pay results into app actions. onCreate and
 * onNewIntent hand the launch intent to the shared WeChatHelper.api, which calls back into onReq
 * or onResp, and onResp ends by finishing the activity. An auth success whose state matches
 * WeChatHelper.authState goes to exchangeCodeForOpenId, which trades the code for tokens, stores
 * them in GTStorage, fetches user info through WeChatHelper and reports through
 * WeChatHelper.loginAdapter.callback. The static api and loginAdapter are both set in
 * WeChatLoginAdapter.init, so that must run before any callback arrives.
 */
package com.velvabex.wechathelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvabex.gametools.iap.IAPManager;
import com.velvabex.gametools.login.LoginResult;
import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.HTTPUtils;
import com.velvabex.gametools.uitls.Logger;
import com.velvabex.gametools.uitls.UIUtils;
import com.velvabex.gametools.uitls.Utils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class WeChatEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Each listener path below hides the loading indicator shown here and reports one LoginResult
     * through loginAdapter.callback.
     */
    private void exchangeCodeForOpenId(String code) {
        UIUtils.showLoading("");

        String url = "https://game.example/default/login/authorize?code=" + code;
        HTTPUtils.httpGetWithAppid(url, new HTTPUtils.HttpListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // All four keys are read before anything is stored, so a response missing any
                    // of them throws to the errcode branch and leaves storage untouched.
                    String openId = jsonObject.getString("openid");
                    String unionId = jsonObject.getString("unionid");
                    String accessToken = jsonObject.getString("access_token");
                    String refreshToken = jsonObject.getString("refresh_token");
                    // save token and openid
                    GTStorage.setStorage("StorageKeyWeChatOpenId", openId);
                    GTStorage.setStorage("StorageKeyWeChatUnionId", unionId);
                    GTStorage.setStorage("StorageKeyWeChatAccessToken", accessToken);
                    GTStorage.setStorage("StorageKeyWeChatRefreshToken", refreshToken);
                    // request userinfo.
                    WeChatHelper.fetchUserInfo((success, userinfo) -> {
                        LoginResult result = new LoginResult();
                        try {
                            // success is true only when the user info response had an openid; a
                            // body missing unionid, nickname or headimgurl still throws here.
                            result.openid = userinfo.getString("openid");
                            result.unionid = userinfo.getString("unionid");
                            result.nickname = userinfo.getString("nickname");
                            result.avatar = userinfo.getString("headimgurl");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.d("WeChatEntry", "获取用户信息失败：%s", userinfo.toString());
                            result.msg = "获取用户信息失败";
                            // Reassigning the lambda parameter turns the result into a failure
                            // before the finally block reports it.
                            success = false;
                        } finally {
                            Logger.d("WeChatEntry", "登录结果:%s", Utils.toJson(result));
                            WeChatHelper.loginAdapter.callback.onResult(success, result);
                            UIUtils.hideLoading();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.d("WeChatEntry", "Code2OpenId失败:%s", Utils.toJson(jsonObject));
                    LoginResult result = new LoginResult();
                    try {
                        String errcode = jsonObject.getString("errcode");
                        result.msg = String.format(Locale.CHINA, "获取OpenId失败(%s)", errcode);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        result.msg = "获取OpenId失败";
                    }
                    WeChatHelper.loginAdapter.callback.onResult(false, result);
                    UIUtils.hideLoading();
                }
            }

            @Override
            public void onFail(JSONObject jsonObject) {
                UIUtils.showToast("接口访问失败(Code2Openid)");
                LoginResult result = new LoginResult();
                result.msg = "接口访问失败(Code2Openid)";
                WeChatHelper.loginAdapter.callback.onResult(false, result);
                UIUtils.hideLoading();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            // Exceptions here are printed and swallowed rather than passed on.
            WeChatHelper.api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        WeChatHelper.api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests coming from WeChat aren't processed; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Logger.d("WeChatEntry", "on resp with type %d", baseResp.getType());
        // Response types not listed below fall through to finish without other action.
        switch (baseResp.getType()) {
            case ConstantsAPI.COMMAND_OPEN_CUSTOMER_SERVICE_CHAT:
                // Only ERR_UNSUPPORT gets a message; other results of this type are ignored.
                if (baseResp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT)
                    UIUtils.showToast("不支持此功能");
                break;
            case ConstantsAPI.COMMAND_PAY_BY_WX: // 支付结果
                Logger.d("WeChatEntry", "onPayFinish,errCode=" + baseResp.errCode);
                switch (baseResp.errCode) {
                    // Only ERR_OK is passed to IAPManager; the other codes below only show a
                    // toast.
                    case BaseResp.ErrCode.ERR_OK:
                        IAPManager.onPayResult(2, true, "");
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        UIUtils.showToast("支付已取消", 1500);
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        UIUtils.showToast("支付已被拒绝", 1500);
                        break;
                    default:
                        UIUtils.showToast("支付失败", 1500);
                        break;
                }
                break;
            case ConstantsAPI.COMMAND_SENDAUTH: // 登录授权结果
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        // COMMAND_SENDAUTH is taken to be an auth response; this cast relies on it.
                        SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                        // The expected state is read and then cleared, so each state is accepted
                        // at most once; a second response for the same request finds null and is
                        // dropped.
                        String expectedState = WeChatHelper.authState;
                        WeChatHelper.authState = null;
                        // On a missing or mismatched state the code is discarded, loading is
                        // hidden and no login result is reported.
                        if (expectedState == null || !expectedState.equals(resp.state)) {
                            Logger.d("WeChatEntry", "授权state不匹配");
                            UIUtils.hideLoading();
                            break;
                        }
                        Logger.d("WeChatEntry", "微信Code:%s", resp.code);
                        exchangeCodeForOpenId(resp.code);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        UIUtils.showToast("取消登录", 1500);
                        UIUtils.hideLoading();
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        UIUtils.showToast("拒绝登录", 1500);
                        UIUtils.hideLoading();
                        break;
                    // Other error codes hide loading without a toast or a login callback.
                    default:
                        UIUtils.hideLoading();
                        break;
                }
                break;
        }
        // Every response ends here, so the activity always closes after handling one.
        finish();
    }
}
