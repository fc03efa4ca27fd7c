/*
 * Application subclass that keeps a static reference to itself and lazily creates one Volley
 * RequestQueue, shared by every caller of addToRequestQueue.
 */
package com.talremex.asta360.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley queue every screen's server calls go through.
 */
public class AppController extends Application {

    public static AppController instance;
    public RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned only here, so getInstance returns null until the platform has created the
        // application.
        instance = this;
    }

    public static synchronized AppController getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Created on first use and reused afterwards, so every request shares one queue and
            // its worker threads.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The tag lets a caller cancel matching requests with RequestQueue.cancelAll.
        request.setTag(tag);
        getRequestQueue().add(request);
    }
}
