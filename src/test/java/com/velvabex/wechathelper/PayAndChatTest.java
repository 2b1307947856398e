/*
 * Tests WeChat Pay through IAPManager, the customer service chat on a WeChat that does not support
 * it, and that the WeChat entry activity finishes after a request or a reply. Payments are
 * answered by building the pay entry activity with a PayResp.
 */
package com.velvabex.wechathelper;

import com.velvabex.gametools.iap.IAPManager;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_OK;
import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_UNSUPPORT;
import static com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PayAndChatTest extends HostTest {
    /**
     * Null until the pay callback runs, so "not reported" differs from a failure.
     */
    private Boolean paid;

    private void pay(int payType, JSONObject order) {
        paid = null;
        // IAPManager keeps this callback until onPayResult runs.
        IAPManager.pay(payType, order, (success, msg) -> paid = success);
    }

    /** An order as the game's server prepares it for WeChat Pay. */
    private static JSONObject order() throws Exception {
        JSONObject order = new JSONObject();
        // Each value is the key plus "-1", e.g. "sign-1"; these are the seven keys
        // WeChatPayAdapter reads.
        for (String key : new String[]{"appid", "partnerid", "prepayid", "package", "noncestr", "timestamp", "sign"})
            order.put(key, key + "-1");
        return order;
    }

    private void answerPay(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        reply(WXPayEntryActivity.class, resp);
    }

    @Test
    public void paidOrderReachesThePayCallback() throws Exception {
        pay(2, order());
        // Nothing is reported until WeChat answers.
        assertNull(paid);
        answerPay(ERR_OK);
        // No await: the answer is handled during the entry activity's create, on this thread.
        assertTrue(paid);
    }

    @Test
    public void cancelledIncompleteAndUnservedPaymentsFail() throws Exception {
        pay(2, order());
        answerPay(ERR_USER_CANCEL);
        assertEquals("支付已取消", ShadowToast.getTextOfLatestToast());
        // A cancel only shows a toast; the pay callback is not run.
        assertNull(paid);

        JSONObject order = order();
        // Without "sign" WeChatPayAdapter fails the payment from its JSONException before anything
        // is sent.
        order.remove("sign");
        pay(2, order);
        assertFalse(paid);

        // Type 3 fails at once, as IAPManager does for a pay type with no adapter.
        pay(3, order());
        assertFalse(paid);
    }

    @Test
    public void customerServiceChatNeedsAWeChatThatSupportsIt() {
        // The first toast comes from the call itself, before any reply.
        WeChatHelper.openCustomerServiceChat("ww0123456789", "https://work.example/kf");
        assertEquals("不支持此功能", ShadowToast.getTextOfLatestToast());
        WXOpenCustomerServiceChat.Resp resp = new WXOpenCustomerServiceChat.Resp();
        resp.errCode = ERR_UNSUPPORT;
        reply(WXEntryActivity.class, resp);
        // Two toasts in all: one from the call and one from the ERR_UNSUPPORT reply.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("不支持此功能", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestsAndRepliesCloseTheEntryActivity() {
        // Both activities are finishing right after create, for a request and for a reply the test
        // gives no other meaning.
        assertTrue(request(new LaunchFromWX.Req()).isFinishing());
        assertTrue(reply(WXEntryActivity.class, new SendMessageToWX.Resp()).isFinishing());
    }
}
