package in.jalverio.trading.widget;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the whole process, built on the application context so that it
 * outlives the receivers and activities that use it.
 */
public class APIRequestQueue {
    private static APIRequestQueue mInstance;
    private final RequestQueue mRequestQueue;

    private APIRequestQueue(Context mContext) {
        mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
    }

    public static synchronized APIRequestQueue getInstance(Context mContext) {
        if (mInstance == null) {
            mInstance = new APIRequestQueue(mContext);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    // Cancels every queued or running request carrying this tag
    public void cancelAllRequest(Object tag) {
        mRequestQueue.cancelAll(tag);
    }
}
