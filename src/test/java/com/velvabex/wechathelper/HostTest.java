package com.velvabex.wechathelper;

import android.app.Activity;

import com.velvabex.gametools.GameTools;
import com.velvabex.gametools.login.LoginResult;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import standin.ServerStandIn;
import standin.WeChatAppStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: its Activity, the start, the WeChat login adapter and its wxapi activities.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {
    /**
     * Subclasses so the tests have concrete entry activities to start for login and pay answers.
     */
    public static class WXEntryActivity extends WeChatEntryActivity {
    }

    public static class WXPayEntryActivity extends WeChatEntryActivity {
    }

    protected Activity host;
    protected WeChatLoginAdapter adapter;
    /**
     * Boxed so null means the login callback has not run yet, distinct from a false result.
     */
    protected Boolean success;
    protected LoginResult result;

    @Before
    public void startHost() throws Exception {
        // Returns at once if the server is already up, so each test's start reuses it.
        ServerStandIn.start();
        // setup takes the Activity through create, start and resume.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come before anything that reads GameTools.activity, such as GTStorage or UIUtils.
        GameTools.init(host);
        WeChatHelper.setAppId("wx0123456789abcdef");
        adapter = new WeChatLoginAdapter();
        adapter.init(host);
    }

    protected void login() {
        // Reset so that waiting on success != null waits for this login's callback, not an earlier
        // one.
        success = null;
        adapter.login((success, result) -> {
            this.success = success;
            this.result = result;
        });
    }

    /** WeChat answers at the given entry activity. */
    protected Activity reply(Class<? extends Activity> entryActivity, BaseResp resp) {
        // Only create is run, and tests check results right after it, so the entry activity must
        // handle the Intent in onCreate.
        return Robolectric.buildActivity(entryActivity, WeChatAppStandIn.reply(host, entryActivity, resp)).create().get();
    }

    protected Activity request(BaseReq req) {
        return Robolectric.buildActivity(WXEntryActivity.class, WeChatAppStandIn.request(host, WXEntryActivity.class, req)).create().get();
    }

    /** Runs the main looper until done holds, for at most five seconds. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the five-second limit; the sleep lets background HTTP threads
        // progress, and idle runs what they posted to the main thread.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // Fails the test if done still does not hold after the limit.
        assertTrue(done.getAsBoolean());
    }
}
