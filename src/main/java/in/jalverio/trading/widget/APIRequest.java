/*
 * Wraps one JSON call to the server so callers only supply the method, URL, body map and the two
 * Volley callbacks. The constructors just store these values. generateAPIRequest builds a
 * JsonObjectRequest whose headers are assembled from shared preferences. It tags the request with
 * the cache key, cancels any queued request under that key, and then adds it to the shared queue.
 */
package in.jalverio.trading.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class APIRequest {
    /**
     * Each entry becomes a JSON array under its key in the request body; a null map sends no body.
     */
    private final Map<String, JSONArray> params;
    private final String url;
    private int method;
    private final Response.Listener<JSONObject> listener;
    private final Response.ErrorListener errorListener;

    public APIRequest(String url, Map<String, JSONArray> params,
                      Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        // Defaults to GET when no method is given.
        this.method = Request.Method.GET;
        this.listener = responseListener;
        this.errorListener = errorListener;
        this.params = params;
        this.url = url;
    }

    public APIRequest(int method, String url, Map<String, JSONArray> params,
                      Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        this.method = method;
        this.listener = responseListener;
        this.errorListener = errorListener;
        this.params = params;
        this.url = url;
    }

    public void generateAPIRequest(final Context mContext, String cacheKey) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest
                (method, url, params == null ? null : new JSONObject(params), listener, errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Preferences are read each time Volley asks for headers rather than when
                        // the request is built, so a token or registration flag saved in between
                        // is still picked up.
                        SharedPreferences sharedPref = mContext.getSharedPreferences(WidgetConstants.SHARED_PREF_NAME, Context.MODE_PRIVATE);
                        String accessToken = sharedPref.getString(WidgetConstants.SHARED_PREF_ACCESS_TOKEN, "");
                        boolean isRegistered = sharedPref.getBoolean(WidgetConstants.SHARED_PREF_IS_REGISTERED_USER, false);

                        JSONObject info = new JSONObject();
                        JSONObject requestInfo = new JSONObject();

                        try {
                            info.put("cVerName", "2.0.85");
                            info.put("cVerId", String.valueOf(140));
                            info.put("os", "Android");
                            info.put("osVer", String.valueOf(Build.VERSION.SDK_INT));
                            // Registered users are marked R and everyone else G.
                            info.put("userType", isRegistered ? "R" : "G");
                            // The request id is a fixed prefix plus the current time in
                            // milliseconds, so two calls made in the same millisecond get the same
                            // id.
                            requestInfo.put("rit", "TGUEST_USER" + System.currentTimeMillis());
                            requestInfo.put("cver", "1.0v");
                            requestInfo.put("ch", "Mobile");
                            requestInfo.put("info", info);
                            requestInfo.put("reqts", "");
                            requestInfo.put("payload", new JSONArray());
                        } catch (Exception e) {
                        }

                        Map<String, String> headers = new HashMap<>();

                        // Only registered users send a bearer token; guests send no Authorization
                        // header.
                        if (isRegistered) {
                            headers.put("Authorization", "Bearer " + accessToken);
                        }

                        headers.put("Content-Type", "application/json");
                        // The whole request-info object, including the nested info block, travels
                        // as one JSON string in a single header.
                        headers.put("request-info", requestInfo.toString());
                        return headers;
                    }
                };

        // The tag is what lets the cancel step below find earlier requests made under the same
        // key.
        jsonObjectRequest.setTag(cacheKey);
        // Sets a 30-second timeout with one retry and the default backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // remove previous cached unprocessed(duplicate) APIs if any
        APIRequestQueue.getInstance(mContext).cancelAllRequest(cacheKey);

        // Add a request to RequestQueue.
        APIRequestQueue.getInstance(mContext).addToRequestQueue(jsonObjectRequest);
    }
}
