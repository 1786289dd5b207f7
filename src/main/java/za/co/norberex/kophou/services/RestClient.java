/*
 * Sends every server request through one shared AsyncHttpClient, configured once when the class
 * loads. Each method prefixes a relative path with the server base address and returns at once,
 * with the result delivered later to the handler passed in. isConnected lets callers skip requests
 * when the device has no network.
 */
package za.co.norberex.kophou.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.HttpVersion;

import za.co.norberex.kophou.KopHouApplication;

/**
 * Handles the REST calls made to the game server.
 */
public class RestClient {

    private static final String BASE_URL = "https://api.cardgame.example";
    private static String USER_AGENT = "KopHou Android";
    /**
     * Shared by all callers, so the settings in the static block apply to every request.
     */
    private static AsyncHttpClient aSyncClient = new AsyncHttpClient();

    static {
        aSyncClient.setUserAgent(USER_AGENT);
        aSyncClient.getHttpClient().getParams().setParameter("http.protocol.allow-circular-redirects",false);
        // Redirects are not followed, so a redirect response goes to the handler instead of the
        // target address.
        aSyncClient.getHttpClient().getParams().setParameter("http.protocol.handle-redirects",false);
        aSyncClient.getHttpClient().getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
    }

    public static boolean isConnected() {
        boolean isConnected = false;
        ConnectivityManager cm = (ConnectivityManager) KopHouApplication.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Reports true only when there is an active network and it is connected; no active network
        // gives false.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            isConnected = true;
        }
        return isConnected;
    }

    public static void get(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        aSyncClient.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        aSyncClient.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void put(String url, JsonHttpResponseHandler responseHandler) {
        // Sends no body, though the content type says JSON.
        aSyncClient.put(null, getAbsoluteUrl(url), null, "application/json", responseHandler);
    }

    public static void delete(String url, JsonHttpResponseHandler responseHandler) {
        aSyncClient.delete(null, getAbsoluteUrl(url), responseHandler);
    }

    public static void download(String url, RequestParams params, BinaryHttpResponseHandler responseHandler)  {
        // A plain GET like get, but with a handler that receives the raw response bytes.
        aSyncClient.get(null,getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * The system property "kophou.server" points the client at another server, such as the
     * stand-in on this machine.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        // When the "kophou.server" system property is set it replaces the base address. The
        // relative path is appended as is, so it must start with "/", as in "/deck/manifest".
        return System.getProperty("kophou.server", BASE_URL) + relativeUrl;
    }

}
