/*
 * Shows one loading dialog and timed toasts on the Activity from GameTools.init, with each call
 * moved to the UI thread so callers may be on any thread.
 */
package com.velvabex.gametools.uitls;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.velvabex.gametools.GameTools;

/**
 * Loading dialog and toasts on the host Activity; every call runs on the UI thread.
 */
public class UIUtils {
    private static ProgressDialog loading;

    public static void showLoading(String msg) {
        GameTools.activity.runOnUiThread(() -> {
            // At most one dialog: a second showLoading while one is up is ignored, and its message
            // is not shown.
            if (loading == null)
                loading = ProgressDialog.show(GameTools.activity, null, msg, true, false);
        });
    }

    public static void hideLoading() {
        GameTools.activity.runOnUiThread(() -> {
            if (loading != null)
                loading.dismiss();
            // Cleared even when nothing was shown, so the next showLoading builds a new dialog.
            loading = null;
        });
    }

    public static void showToast(String msg) {
        showToast(msg, 2000);
    }

    /**
     * Shows the toast for ms milliseconds.
     */
    public static void showToast(String msg, int ms) {
        GameTools.activity.runOnUiThread(() -> {
            // Toast has only two lengths (short about 2 s, long about 3.5 s); ms only picks one:
            // 2000 gives short, 2001 gives long.
            Toast toast = Toast.makeText(GameTools.activity, msg, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            toast.show();
            // Cancelling after ms cuts the toast short, e.g. 1000 ms hides a short toast after one
            // second; a ms past the length has no effect.
            new Handler(Looper.getMainLooper()).postDelayed(toast::cancel, ms);
        });
    }
}
