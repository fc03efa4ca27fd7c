/*
 * Shows one VR item: the details come from the launching intent, the poster's headshot is
 * downloaded in the background, and the username and like total are requested from the server.
 * After onCreate returns, a WebView loads the viewer page, and each time a page finishes it runs a
 * startVR JavaScript call built from the item's path and count. The like button, the click handler
 * and the Volley callbacks share likeState, likePending and likeCount. A tap sends AddLikes or
 * DeleteLikes, and the reply updates the icon and adjusts the total held as a string.
 */
package com.talremex.asta360.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.talremex.asta360.config.ApiConfig;
import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;
import com.talremex.asta360.app.AppController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewingVrActivity extends Activity {
    public ImageView likeButton;
    public ProgressDialog loadingDialog;
    public TextView usernameText;
    public TextView dateText;
    public TextView viewsText;
    public TextView likesText;
    public TextView descriptionText;
    public ImageView userAvatar;

    /**
     * 1 means the logged-in user likes this item, and the click handler treats any other value as
     * not liked. It stays 0 until the GetTotalLikes reply or a like reply sets it.
     */
    public int likeState;
    /**
     * Set by the click handler and cleared by the success and error callbacks of addLike and
     * removeLike, so only one like request is in flight at a time.
     */
    public boolean likePending;

    public String vrTitle;
    public String vrPath;
    public String vrViews;
    public String userId;
    public String vrCreated;
    public String vrDescription;
    /**
     * Null until the GetTotalLikes reply arrives; the like handlers check for null before parsing
     * it.
     */
    public String likeCount;
    public String username;
    public String vrNums;
    public String dbId;
    public String loginUserId;
    public String userHeadshot;

    /**
     * Holds a JavaScript expression, not an address; onPageFinished evaluates it.
     */
    public String vrUrl;
    public WebView vrWebView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewing_vr);
        Intent intent = getIntent();

        // load vr details
        vrPath = intent.getStringExtra("vr_path");
        vrViews = intent.getStringExtra("vr_views");
        vrNums = intent.getStringExtra("vr_nums");
        userId = intent.getStringExtra("user_id");
        vrTitle = intent.getStringExtra("vr_title");
        intent.getStringExtra("vr_id");
        dbId = intent.getStringExtra("dbId");
        vrCreated = intent.getStringExtra("vr_create");
        vrDescription = intent.getStringExtra("vr_desc");
        userHeadshot = intent.getStringExtra("user_headshot");
        // The "uid" entry of the locally stored user details becomes the user_id of every like
        // request and of GetTotalLikes.
        loginUserId = new LocalVrDatabase(getApplicationContext()).getUserDetails().get("uid");

        //Set ActionBar background and title
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.background_dark)));
        getActionBar().setTitle(vrTitle);

        //init progress dialog
        loadingDialog = ProgressDialog.show(this, "Loading", "Please wait...", true);
        loadingDialog.setCancelable(false);

        //init widgets
        viewsText = (TextView) findViewById(R.id.TvVrViews);
        likesText = (TextView) findViewById(R.id.TvVrHeart);
        usernameText = (TextView) findViewById(R.id.TvVrUser);
        dateText = (TextView) findViewById(R.id.TvVrDate);
        likeButton = (ImageView) findViewById(R.id.IvVRlike);
        userAvatar = (ImageView) findViewById(R.id.IvVrUser);
        descriptionText = (TextView) findViewById(R.id.TvVrDescription);

        //Set widget content
        viewsText.setText(vrViews);
        dateText.setText(vrCreated);
        descriptionText.setText(vrDescription);

        //load user headshot
        Log.d("viewing vr activity", "headshot: " + userHeadshot);
        // The download runs off the main thread; onPostExecute sets the avatar or falls back to
        // the default image.
        ViewingVrActivity.HeadshotLoadTask imageLoadTask = new ViewingVrActivity.HeadshotLoadTask();
        imageLoadTask.execute(userHeadshot);

        //load user name
        fetchUsername(userId);

        //load like total
        fetchLikeCount(dbId);


        //set like button onClick
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // likeState is loaded with the like total and set to 1 or 0 when the server
                // replies; taps made while a like request is pending are ignored.
                if (likePending) return;
                likePending = true;
                // Any likeState other than 1 counts as not liked, so the tap adds a like.
                if (likeState == 1)
                {
                    removeLike(loginUserId, dbId);
                }
                else
                {
                    addLike(loginUserId, dbId);
                }
            }
        });

        //get views from widgets
        vrWebView = (WebView) findViewById(R.id.VrWebView); // get wv for vr panaroma

        // open webpage
        vrWebView.setInitialScale(computeInitialScale());
        // The Runnable goes onto the view's message queue, so the WebView setup and the first load
        // happen after onCreate has returned.
        vrWebView.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Produces startVR(640, 640, "<baseUrl + vrPath + />", Number("<vrNums>"), true);
                // JSONObject.quote turns each value into an escaped JavaScript string literal, so
                // a path "abc" becomes the base URL followed by "abc/".
                vrUrl = "startVR("+640+", "+640+", " +
                        JSONObject.quote(ApiConfig.baseUrl + vrPath + "/") + ", " +
                        " Number(" + JSONObject.quote(vrNums) + "), true )";

                // open webpage
                vrWebView.setWebChromeClient(new WebChromeClient());
                // JavaScript must be on for evaluateJavascript to run startVR, and DOM storage is
                // enabled for the viewer page's scripts.
                vrWebView.getSettings().setJavaScriptEnabled(true);
                vrWebView.getSettings().setDomStorageEnabled(true);
                vrWebView.setWebViewClient(new WebViewClient()
                {
                    // Loads every navigated link inside this WebView and shows the dialog again;
                    // returning true tells the WebView the app has handled the navigation.
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        loadingDialog.show();
                        view.loadUrl(url);
                        return true;
                    }
                    // Called for every finished page, including pages reached through the override
                    // above, so startVR is evaluated after each load.
                    public void onPageFinished(WebView view, String url)
                    {
                        loadingDialog.dismiss();
                        vrWebView.evaluateJavascript(vrUrl, null);
                    }
                });
                // The viewer page address comes from ApiConfig; the item itself is only passed
                // later through startVR.
                vrWebView.loadUrl(ApiConfig.vrViewerUrl);
            }
        });
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform defines no such dimension, and the method then
        // returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getNavigationBarHeight() {
        int result = 0;
        // Same lookup as getStatusBarHeight, for the navigation bar; 0 when the dimension is not
        // found.
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // scale (in percent) that fits the 640px viewer into the smaller screen side
    public final int computeInitialScale() {
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // Only in landscape (width greater than height) are both bars taken from the height. For
        // example, 1920x1080 with a 63 px status bar and a 126 px navigation bar gives a height of
        // 891.
        if (screenWidth > screenHeight) {
            screenHeight -= getStatusBarHeight() + getNavigationBarHeight();
        }
        int min = Integer.min(screenWidth, screenHeight);
        // Continuing the example: min is 891, and 891 / 640 = 1.392.
        Double scale = new Double(min) / new Double(640);
        // intValue truncates, so 139.2 becomes 139 and a 1080 px side gives 168 rather than 169.
        return Double.valueOf(scale * 100).intValue();
    }


    /**
     * An inner class, not a static one, so onPostExecute can reach the activity's userAvatar.
     */
    public class HeadshotLoadTask
            extends AsyncTask<String, Void, Bitmap> {

        public String imageUrl;

        @Override
        public Bitmap doInBackground(String... headshotUrl) {
            // params comes from the execute() call: params[0] is the url.
            imageUrl = headshotUrl[0];
            // Runs on the background thread; the caller passes exactly one argument, the headshot
            // address.
            return downloadBitmap(imageUrl);
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // A cancelled task's bitmap is treated as missing, so the default avatar is shown
            // instead.
            if (isCancelled()) {
                result = null;
            }

            if (result != null) {
                userAvatar.setImageBitmap(result);
            } else {
                userAvatar.setImageResource(R.drawable.default_avatar);
            }
        }

        /**
         * Returns null when an IOException occurs and passes through the null that BitmapFactory
         * returns for data it cannot decode. In both cases onPostExecute shows the default avatar.
         * The finally block disconnects whenever a connection was opened.
         */
        public final Bitmap downloadBitmap(String url) {
            HttpURLConnection conn = null;
            try {
                URL aURL = new URL(url);
                conn= (HttpURLConnection)aURL.openConnection();
                conn.setDoInput(true);
                conn.connect();
                try (InputStream is = conn.getInputStream()) {
                    return BitmapFactory.decodeStream(is);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
    }

    /**
     * Function to add like.
     *
     */
    public void addLike(final String user_id, final String vr_id) {
        String tag_string_req = "req_vr_addlike";

        // Its form fields come from getParams().
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.likeUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The response body is not read, so any successful reply counts as the like being
                // stored.
                updateLikeState();
            }

            public void updateLikeState() {
                // Clearing the flag first lets the user tap again once the icon changes.
                likePending = false;
                likeState = 1;
                likeButton.setImageResource(R.drawable.ic_vrview_like);
                // likeCount is only set once the total-likes reply arrives; until then the total,
                // which now counts this like, is asked for again.
                if (likeCount == null) { fetchLikeCount(vr_id); return; }
                // The total is counted locally, for example "5" becomes "6", instead of being
                // fetched again.
                likeCount = Integer.toString(Integer.parseInt(likeCount) + 1);
                likesText.setText(likeCount);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // likeState, the icon and the total stay as they were; only the pending flag is
                // cleared, so the user can retry.
                Log.e("viewing vr activity", "AddLikes Error: " + error.getMessage());
                likePending = false;
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<String, String>();
                // The same likeUrl endpoint serves AddLikes, DeleteLikes and GetTotalLikes; this
                // field selects the action.
                params.put("type", "AddLikes");
                params.put("user_id", user_id);
                params.put("vr_id", vr_id);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Function to remove like.
     *
     */
    public void removeLike(final String user_id, final String vr_id) {
        String tag_string_req = "req_vr_removelike";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.likeUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // As with adding, the body is ignored and any success marks the item as not liked.
                updateUnlikeState();
            }

            public void updateUnlikeState() {
                likePending = false;
                likeState = 0;
                likeButton.setImageResource(R.drawable.ic_vrview_heart);
                // Same rule as for adding: without a loaded likeCount the total is asked for again.
                if (likeCount == null) { fetchLikeCount(vr_id); return; }
                // Mirrors the add case: "6" becomes "5".
                likeCount = Integer.toString(Integer.parseInt(likeCount) - 1);
                likesText.setText(likeCount);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Leaves the like state untouched and only re-enables tapping.
                Log.e("viewing vr activity", "DeleteLikes Error: " + error.getMessage());
                likePending = false;
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<String, String>();
                // Same endpoint as adding; only the type value differs.
                params.put("type", "DeleteLikes");
                params.put("user_id", user_id);
                params.put("vr_id", vr_id);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Function to fetch username.
     *
     */
    public void fetchUsername(final String user_id) {
        String tag_string_req = "req_user_name";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.usernameUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("viewing vr activity", "Get Name Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getString throws JSONException when "username" is missing, and the catch
                    // below reports it in a toast.
                    username = jObj.getString("username");
                    usernameText.setText(username);
                    // Launching user vr list activity
                    usernameText.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            Intent intent = new Intent();
                            intent.setClass(ViewingVrActivity.this, UserVrListActivity.class);
                            intent.putExtra("user_id", user_id);
                            startActivity(intent);
                        }
                    });
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed name request only logs and shows a toast; the name view stays empty and
                // does not respond to clicks.
                Log.e("viewing vr activity", "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<String, String>();
                // Only the poster's id is sent; the reply is expected to carry a "username" field.
                params.put("type", "getUsername");
                params.put("user_id", user_id);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Function to fetch like count.
     *
     */
    public void fetchLikeCount(final String vr_id) {
        String tag_string_req = "req_vr_like";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.likeUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("viewing vr activity", "Login Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Stored as the string the server sent; the like handlers later parse it as an
                    // int. "liked" tells whether the logged-in user already likes the item.
                    likeCount = jObj.getString("totallikes");
                    likesText.setText(likeCount);
                    // optInt yields 0 when "liked" is absent or not numeric, which shows the
                    // unliked icon.
                    likeState = jObj.optInt("liked");
                    likeButton.setImageResource(likeState == 1 ? R.drawable.ic_vrview_like : R.drawable.ic_vrview_heart);
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("viewing vr activity", "Login Error: " + error.getMessage());
                // On failure likeCount stays null, so a later like reply asks for the total again
                // instead of counting locally.
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Posting params
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "GetTotalLikes");
                params.put("vr_id", vr_id);
                // The logged-in user's id lets the server report in "liked" whether this user has
                // already liked the item.
                params.put("user_id", loginUserId);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
