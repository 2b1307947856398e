package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat app: builds the Intent with which WeChat calls the host's entry activity
 * with a reply or a request. It makes none up; the caller hands in what WeChat says.
 */
public class WeChatAppStandIn {
    public static Intent reply(Context context, Class<?> entryActivity, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        return intent(context, entryActivity, extras, resp.getType());
    }

    public static Intent request(Context context, Class<?> entryActivity, BaseReq req) {
        Bundle extras = new Bundle();
        req.toBundle(extras);
        return intent(context, entryActivity, extras, req.getType());
    }

    private static Intent intent(Context context, Class<?> entryActivity, Bundle extras, int type) {
        String content = "weixin://" + context.getPackageName();
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token");
        extras.putString("_mmessage_content", content);
        extras.putInt("_mmessage_sdkVersion", Build.SDK_INT);
        extras.putString("_mmessage_appPackage", "com.tencent.mm");
        extras.putByteArray("_mmessage_checksum",
                com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, "com.tencent.mm"));
        extras.putInt("_wxapi_command_type", type);
        return new Intent(context, entryActivity).putExtras(extras);
    }
}
