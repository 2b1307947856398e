package com.velvabex.wechathelper;

import com.velvabex.gametools.storage.GTStorage;
import com.velvabex.gametools.uitls.UIUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

import static android.os.Looper.getMainLooper;
import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_AUTH_DENIED;
import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_OK;
import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends HostTest {
    /**
     * Suffixes of the four credentials the login stores.
     */
    private static final String[] KEYS = {"OpenId", "UnionId", "AccessToken", "RefreshToken"};

    private static String stored(String key) {
        return GTStorage.getStorage("StorageKeyWeChat" + key, "");
    }

    /** WeChat authorizes the login that is under way. */
    private void authorize(String code) {
        // Hands back the state WeChatHelper saved when the login began, so the answer matches the
        // login under way.
        answer(ERR_OK, code, WeChatHelper.authState);
    }

    /** A first login that WeChat authorizes with code, up to the callback. */
    private void loginWithCode(String code) throws InterruptedException {
        login();
        authorize(code);
        // The code exchange runs over HTTP on a background thread, so the callback only arrives
        // after await pumps the looper.
        await(() -> success != null);
    }

    private void answer(int errCode, String code, String state) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.state = state;
        reply(WXEntryActivity.class, resp);
    }

    @Test
    public void firstLoginTradesTheCodeAndReportsTheProfile() throws Exception {
        loginWithCode("abc");
        assertTrue(success);
        assertEquals("o_abc", result.openid);
        assertEquals("u_abc", result.unionid);
        assertEquals("nick_abc", result.nickname);
        assertEquals("https://img.example/abc.png", result.avatar);
        assertEquals(36, stored("RefreshToken").length());
    }

    @Test
    public void loginAgainRefreshesTheStoredToken() throws Exception {
        loginWithCode("abc");
        String firstRefreshToken = stored("RefreshToken");
        // No authorize here: the second login must succeed from the stored refresh token alone,
        // which the null authState checks.
        login();
        await(() -> success != null);
        assertTrue(success);
        assertEquals("o_abc", result.openid);
        assertEquals("nick_abc", result.nickname);
        assertNull(WeChatHelper.authState);
        assertNotEquals(firstRefreshToken, stored("RefreshToken"));
        assertEquals(36, stored("RefreshToken").length());
    }

    @Test
    public void refusedRefreshStartsANewAuthorization() throws Exception {
        // Cleared so the await below sees the new authorization start.
        WeChatHelper.authState = null;
        for (String key : KEYS)
            GTStorage.setStorage("StorageKeyWeChat" + key, "old");
        login();
        await(() -> WeChatHelper.authState != null);
        for (String key : KEYS)
            assertEquals("", stored(key));
        // The callback stays unset: after a refused refresh the login waits for the new
        // authorization.
        assertNull(success);
    }

    @Test
    public void mismatchedStateCancelAndDenyEndTheLogin() {
        login();
        // The dialog is shown so the test can see the mismatched answer hide it.
        UIUtils.showLoading("");
        answer(ERR_OK, "abc", "other");
        shadowOf(getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(WeChatHelper.authState);
        // A state other than the saved one ends the login without calling back.
        assertNull(success);

        // Cancel and deny carry no code or state, and each shows its own toast.
        answer(ERR_USER_CANCEL, null, null);
        assertEquals("取消登录", ShadowToast.getTextOfLatestToast());
        answer(ERR_AUTH_DENIED, null, null);
        assertEquals("拒绝登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverFailuresFailTheLogin() throws Exception {
        loginWithCode("");
        assertFalse(success);
        assertEquals("获取OpenId失败(40029)", result.msg);

        login();
        // With the server stopped the code exchange fails on the connection; finally restarts the
        // server so later tests have one.
        ServerStandIn.stop();
        try {
            authorize("abc");
            await(() -> success != null);
        } finally {
            ServerStandIn.start();
        }
        assertFalse(success);
        assertEquals("接口访问失败(Code2Openid)", result.msg);
        // The failure message is shown as a toast as well as returned.
        assertEquals("接口访问失败(Code2Openid)", ShadowToast.getTextOfLatestToast());
    }
}
