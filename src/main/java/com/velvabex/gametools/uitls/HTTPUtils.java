/*
 * Runs a GET request on a new thread, parses the whole 2xx body as one JSON object, and hands it
 * to the listener on the main thread. Any failure (connection, status, empty or non-JSON body)
 * becomes a JSON object with an "error" field passed to onFail. httpGetWithAppid adds the host's
 * package name before calling httpGet.
 */
package com.velvabex.gametools.uitls;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.velvabex.gametools.GameTools;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

/**
 * GET requests on a background thread; the listener is called on the main thread.
 */
public class HTTPUtils {
    public interface HttpListener {
        void onSuccess(JSONObject jsonObject);

        /**
         * jsonObject's "error" says why the request failed.
         */
        void onFail(JSONObject jsonObject);
    }

    public static void httpGet(String url, HttpListener listener) {
        new Thread(() -> {
            JSONObject json;
            boolean success = false;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                // Integer division keeps only the status class: 200 or 204 gives 2 and passes, 404
                // gives 4 and fails.
                if (code / 100 != 2)
                    throw new IOException("HTTP " + code);
                try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                    // The "\A" delimiter makes the entire stream one token; an empty body makes
                    // next() throw, and that lands in the catch below like any parse error.
                    json = new JSONObject(scanner.useDelimiter("\\A").next());
                }
                success = true;
            } catch (Exception e) {
                // The message is the exception's toString, for example "java.io.IOException: HTTP
                // 404" for the check above.
                json = new JSONObject(Collections.singletonMap("error", e.toString()));
            }
            // Effectively final copies, because the lambda below cannot capture json and success,
            // which are assigned more than once.
            JSONObject result = json;
            boolean ok = success;
            // Posting to the main looper is what puts the listener on the main thread; until that
            // looper runs, the listener is not called.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (ok)
                    listener.onSuccess(result);
                else
                    listener.onFail(result);
            });
        }).start();
    }

    /**
     * httpGet with the host's package name as the query parameter appid.
     */
    public static void httpGetWithAppid(String url, HttpListener listener) {
        // appendQueryParameter keeps any query the URL already has and encodes the package name.
        String withAppid = Uri.parse(url).buildUpon()
                .appendQueryParameter("appid", GameTools.activity.getPackageName()).build().toString();
        httpGet(withAppid, listener);
    }
}
