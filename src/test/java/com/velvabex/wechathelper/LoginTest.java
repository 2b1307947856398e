package com.velvabex.wechathelper;

import com.velvabex.gametools.storage.GTStorage;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginTest extends HostTest {
    private static String stored(String key) {
        return GTStorage.getStorage("StorageKeyWeChat" + key, "");
    }

    /** WeChat authorizes the login that is under way. */
    private void authorize(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        resp.state = WeChatHelper.authState;
        reply(WXEntryActivity.class, resp);
    }

    @Test
    public void firstLoginTradesTheCodeAndReportsTheProfile() throws Exception {
        login();
        authorize("abc");
        await(() -> success != null);
        assertTrue(success);
        assertEquals("o_abc", result.openid);
        assertEquals("u_abc", result.unionid);
        assertEquals("nick_abc", result.nickname);
        assertEquals("https://img.example/abc.png", result.avatar);
        assertEquals(36, stored("RefreshToken").length());
    }
}
