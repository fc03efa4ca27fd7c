/*
 * Shows one cloud-hosted VR item: it reads the item's fields from intent extras, loads a web
 * player page into a WebView and starts it with a JavaScript call. Title, description and like
 * count come from Volley POST requests whose callbacks write both fields and views on the UI
 * thread. The toolbar menu downloads every frame into app storage, shares a link, opens the editor
 * or deletes the item on the server. A download starts one ImageSaveTask per frame; the tasks
 * share the downloadFailed flag and the progress bar, and the task with the last index either
 * records the folder in LocalVrDatabase or removes it.
 */
package com.talremex.asta360.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewingCloudVrActivity extends Activity {
    private static final String TAG = "view cloud vr activity";
    public WebView webView = null;
    /**
     * Built inside the posted runnable and loaded by onPageFinished after every page that
     * finishes, so the player is started again on each finished page load.
     */
    public String scriptUrl;

    public String vrTitle;
    public String vrDesc;
    public String vrCreate;
    public String userId;
    public String vrFolder;
    public String vrPath;
    public String vrViews;
    public String vrId;
    /**
     * Frame count as a decimal string; parsed for the progress maximum, the startVR argument and
     * the download loop, and compared as text with Integer.toString(i) in onImageSaved, so it must
     * be a plain number such as "24" with no leading zeros or sign.
     */
    public String vrNums;
    /**
     * Stays null until the likes response arrives.
     */
    public String totalLikes;

    public Toolbar toolbar;
    public TextView viewsText;
    public TextView heartText;
    public TextView dateText;
    public TextView descriptionText;

    public ProgressDialog progressDialog;
    public FrameLayout downloadHolder;
    public ProgressBar downloadProgress;

    public LocalVrDatabase vrDatabase;
    /**
     * Shared by every ImageSaveTask of one download: reset when the download starts, set by any
     * frame whose task returns null, and read when the task with the last index finishes.
     */
    public boolean downloadFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_viewing_cloud_vr);

        // Every extra is read as a String, including counts such as vr_nums and vr_views.
        Intent i = getIntent();
        vrFolder = i.getStringExtra("vr_folder");
        vrPath = i.getStringExtra("vr_path");
        vrViews = i.getStringExtra("vr_views");
        vrNums = i.getStringExtra("vr_nums");
        userId = i.getStringExtra("user_id");
        vrTitle = i.getStringExtra("vr_title");
        vrId = i.getStringExtra("vr_id");
        vrDesc = i.getStringExtra("vr_desc");
        vrCreate = i.getStringExtra("vr_create");

        toolbar = (Toolbar) findViewById(R.id.cloud_vr_toolbar);
        setActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(menuItemListener);

        // Indeterminate and not cancelable; onPageFinished dismisses it and
        // shouldOverrideUrlLoading shows it again when the page navigates.
        progressDialog = ProgressDialog.show(this, "Loading", "Please wait...", true);
        progressDialog.setCancelable(false);

        downloadHolder = (FrameLayout)findViewById(R.id.PbCloudHolder);
        downloadProgress = (ProgressBar)findViewById(R.id.PbDownloadVrItem);
        // parseInt throws NumberFormatException for a null or non-numeric vr_nums, which ends
        // onCreate; the bar counts frames, so its maximum equals the frame count.
        downloadProgress.setMax(Integer.parseInt(vrNums));
        downloadProgress.setProgress(0);

        viewsText = (TextView)findViewById(R.id.CloudTvVrViews);
        heartText = (TextView)findViewById(R.id.CloudTvVrHeart);
        dateText = (TextView)findViewById(R.id.CloudTvVrDate);
        descriptionText = (TextView)findViewById(R.id.TvCloudVrDescription);

        viewsText.setText(vrViews);
        dateText.setText(vrCreate);

        // Likes are fetched once here, while the item details are fetched on every onResume.
        loadTotalLikes(vrId);

        webView = (WebView)findViewById(R.id.CloudVrWebView);
        webView.setInitialScale(computeInitialScale());
        // post queues the runnable on the UI thread, so the WebView is configured and loaded only
        // after onCreate has returned.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Same 640 as image_size in computeInitialScale, so the scale computed there fits
                // a square frame of this size to the view.
                int vrWidth = 640;
                // With vrNums "24" this becomes javascript:startVR(640, 640, "<images
                // url><vrPath>/",  24, true ), the third argument being a quoted JS string.
                scriptUrl = "javascript:startVR(" + vrWidth + ", " + vrWidth + ", "
                        + jsStringLiteral(ApiConfig.URL_VR_IMAGES + vrPath + "/") + ",  "
                        + Integer.parseInt(vrNums) + ", true )";

                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Every navigation is kept inside this WebView and shows the dialog until
                        // onPageFinished hides it.
                        progressDialog.show();
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        progressDialog.dismiss();
                        // The script runs only after the player page has loaded, because startVR
                        // is defined by that page.
                        webView.loadUrl(scriptUrl);

                    }
                });

                webView.loadUrl(ApiConfig.URL_VR_PLAYER);
            }
        });

    }

    /**
     * JSONObject.quote wraps the value in double quotes and escapes quotes and backslashes;
     * percent signs become %25 because a javascript: URL is percent-decoded before it runs, so
     * "a%20b" reaches the script as "a%20b" rather than "a b".
     */
    private static String jsStringLiteral(String value) {
        return JSONObject.quote(value).replace("%", "%25");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cloud_vr_actionbar, menu);
        return true;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Runs on every resume, including return from the editor, so the title and description
        // reflect the server's current values.
        loadVrItem(vrId);
    }

    @Override
    public void onPause(){
        super.onPause();

        // Closes any open toolbar popup menu when the activity leaves the foreground.
        toolbar.dismissPopupMenus();
    }
    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's own dimension by name; getIdentifier returns 0 when it does not
        // exist, and the height then stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getNavigationBarHeight(){
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height","dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }


    /**
     * Returns a WebView initial scale in percent that fits a 640-pixel square into the smaller
     * screen side: a 1080x1920 portrait screen gives min 1080, 1080 / 640 = 1.6875, so 168.
     */
    public final int computeInitialScale() {
        // Available view space
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screen_width = display.getWidth();
        int screen_height = display.getHeight();
        // Only in landscape are the status and navigation bar heights subtracted from the height;
        // for 1920x1080 with bars of 60 and 120 the height becomes 900, giving 900 / 640 * 100 =
        // 140.625, so 140.
        if( screen_width > screen_height) {
            int botom_bar = getStatusBarHeight() + getNavigationBarHeight();
            screen_height = screen_height - botom_bar;
        }
        int view_size = Integer.min(screen_width, screen_height);

        // Image size of webView
        int image_size = 640;

        // Scale to fit
        Double scale_ratio = new Double(view_size) / new Double(image_size);
        scale_ratio = Double.valueOf(100.0) * scale_ratio;
        // intValue truncates toward zero rather than rounding.
        return Double.valueOf(scale_ratio).intValue();
    }

    /**
     * Posts type getOneVRItems for the given id and, on success, updates the stored title and
     * description along with the toolbar title and description text.
     */
    public void loadVrItem (final String vr_id) {
        final String tag_string_req = "req_vr_item";


        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.URL_VR_ITEMS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "VR Item Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);

                    // getString throws JSONException when a key is missing, which skips every
                    // update after it and shows a toast instead.
                    vrTitle = jObj.getString("vr_title");
                    vrDesc = jObj.getString("vr_desc");


                    // getActionBar refers to the toolbar installed with setActionBar in onCreate.
                    getActionBar().setTitle(vrTitle);
                    descriptionText.setText(vrDesc);

                    // Shows whatever totalLikes holds now; the likes callback also sets this text
                    // itself, so the two responses may arrive in either order.
                    heartText.setText(totalLikes);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error1: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("type","getOneVRItems");
                params.put("vr_id", vr_id);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

    /**
     * Posts type GetTotalLikes for the given id and stores the returned "totallikes" string in
     * totalLikes before showing it.
     */
    public void loadTotalLikes(final String vr_id) {

        final String tag_string_req = "req_vr_like";


        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.URL_LIKES, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Likes Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);

                    totalLikes = jObj.getString("totallikes");

                    heartText.setText(totalLikes);

                } catch (JSONException e) {
                    // A malformed likes response is only logged; the heart text keeps its previous
                    // value.
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("type","GetTotalLikes");
                params.put("vr_id", vr_id);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

    /**
     * Builds a plain-text ACTION_SEND intent and wraps it in a system chooser; a missing target
     * shows a short toast instead of throwing.
     */
    public void shareVr(String shareBody){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "SpinView");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        Intent chooserIntent = Intent.createChooser(sharingIntent, "Select app to share");
        if (chooserIntent == null) {
            return;
        }
        try {
            startActivity(chooserIntent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Can't find share component to share", Toast.LENGTH_SHORT).show();
        }
    }

    public void downloadVr(){

        // Frames go under the app-specific external files directory, in a folder named by
        // vrFolder.
        File root = getExternalFilesDir(null);
        File vr_file_img_path = new File(root , vrFolder);

        // An existing folder counts as already downloaded; a download with a missing frame
        // removes its folder again.
        if (vr_file_img_path.exists()) {
            Toast.makeText(getApplicationContext(), "Item existed", Toast.LENGTH_SHORT).show();

        }else {
            // The folder is created before any task starts, so each task can write its frame file
            // straight into it.
            vr_file_img_path.mkdirs();
            // Cleared here so a failure from an earlier download does not mark this one as failed.
            downloadFailed = false;
            Log.d(TAG, "Create a new folder:" + vr_file_img_path.getAbsolutePath());
            downloadHolder.setVisibility(View.VISIBLE);
            // Progress starts at 1 so the bar shows movement before the first frame finishes.
            downloadProgress.setProgress(1);
            for (int i = 1; i <= Integer.parseInt(vrNums); i++) {

                // Frame names are zero-padded to two digits: 3 becomes "03", 12 stays "12", and
                // 100 gives "100".
                String vr_img = String.format("%02d", i);

                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inPreferredConfig= Bitmap.Config.ARGB_8888;

                ImageSaveTask imageLoadTask = new ImageSaveTask();
                // Arguments are image URL, target file path and frame index; execute runs the
                // tasks one after another on AsyncTask's default serial executor, so the task with
                // the last index finishes last.
                imageLoadTask.execute(ApiConfig.URL_VR_IMAGES + vrPath + "/" + vr_img + ".jpg",
                        vr_file_img_path.getAbsolutePath() + "/" + vr_img + ".jpg",
                        Integer.toString(i));
            }
        }
    }

    /**
     * Passes the item's fields with vr_place set to "cloud" so the editor knows the item comes
     * from the server.
     */
    public final void openEditor(){
        Intent i = new Intent();
        i.setClass(this, EditingVrActivity.class);

        i.putExtra("vr_place","cloud");
        i.putExtra("vr_id",vrId);
        i.putExtra("vr_path",vrPath);
        i.putExtra("vr_title",vrTitle);
        i.putExtra("vr_desc",vrDesc);
        i.putExtra("vr_create", vrCreate);
        i.putExtra("user_id",userId);
        i.putExtra("vr_folder",vrFolder);

        startActivity(i);
    }

    /**
     * Posts type deleteVRItem with the user, item and folder; only a "success" value of exactly
     * "1" closes this screen.
     */
    public void deleteVr(final String user_id, final String vr_id, final String vr_folder) {

        final String tag_string_req = "req_remove_cloud";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.URL_VR_ITEMS, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Remove Cloud Response: " + response.toString());

                try {
                    JSONObject jObj = new JSONObject(response);
                    String success = jObj.getString("success");
                    if ("1".equals(success)) {
                        // The toast uses the application context, so it still shows after finish.
                        finish();
                        Toast.makeText(getApplicationContext(), "OK!", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(getApplicationContext(), "Fail!", Toast.LENGTH_SHORT).show();


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error 3: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "deleteVRItem");
                params.put("user_id", user_id);
                params.put("vr_id", vr_id);
                params.put("del_folder", vr_folder);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);


    }

    /**
     * Returns true for every item, including ids that match no case, so each click counts as
     * handled.
     */
    public Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {

            switch (item.getItemId()) {
                case R.id.mode_download:
                    downloadVr();

                    break;
                case R.id.mode_share:
                    shareVr("https://vr-share.example/spin/" + vrId);

                    break;
                case R.id.mode_cloud_edit:
                    openEditor();
                    break;

                case R.id.mode_cloud_delete:
                    deleteVr(userId, vrId, vrFolder);
                    break;

            }
            return true;
        }
    };

    /**
     * Downloads one frame on a background thread, writes it to a file, then reports the result on
     * the UI thread.
     */
    public class ImageSaveTask extends AsyncTask <String,   String,  Bitmap> {
        public String imageUrl;
        public File outputFile;
        public String imageIndex;
        @Override
        public void onPostExecute(Bitmap loadedBitmap) {
            // Runs on the UI thread; a null result marks the whole download as failed but still
            // goes on to update the progress.
            if (loadedBitmap == null) downloadFailed = true;
            onImageSaved();
        }

        @Override
        public Bitmap doInBackground(String... params) {
            // Fields are kept so onImageSaved, which runs later on the UI thread, knows which file
            // and index this task handled.
            imageUrl = params[0];
            outputFile = new File(params[1]);
            imageIndex = params[2];

            Bitmap loadedBitmap = downloadBitmap(imageUrl);

            // A null bitmap means the download or decode failed; no file is written, but
            // onPostExecute still advances the progress. A failed write also returns null.
            if (loadedBitmap != null) {

                try {
                    outputFile.createNewFile();
                    // The second argument false truncates any existing file rather than appending
                    // to it.
                    FileOutputStream fOut = new FileOutputStream(outputFile, false);
                    // The decoded bitmap is re-encoded as JPEG at quality 100, not copied byte for
                    // byte.
                    loadedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    System.out.println("FileNotFoundException");
                    loadedBitmap = null;
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("IOException");
                    loadedBitmap = null;
                }
            }
            return loadedBitmap;
        }

        public void onImageSaved() {
            if (isCancelled()) {

            }

            // Both strings are decimal text, so the last frame is found by equal text, for example
            // "24" against "24".
            if(imageIndex.equals(vrNums)) {
                // The database row is written only once every frame is saved; otherwise the
                // folder is removed so the item can be downloaded again.
                if (downloadFailed) {
                    File folder = outputFile.getParentFile();
                    // Frame files are deleted first because File.delete does not remove a
                    // directory that still has entries.
                    for (File frame : folder.listFiles()) frame.delete();
                    folder.delete();
                    Toast.makeText(getApplicationContext(), "Download failed", Toast.LENGTH_SHORT).show();
                } else {
                    // The saved path is the frame folder, taken from the parent of the last
                    // written file.
                    vrDatabase = new LocalVrDatabase(getApplicationContext());
                    vrDatabase.addVr(vrFolder, outputFile.getParent(),
                            userId, Integer.parseInt(vrNums), vrTitle, vrDesc, vrCreate);
                    Toast.makeText(getApplicationContext(), "Item saved", Toast.LENGTH_SHORT).show();
                }
                // After the last frame the bar is hidden and reset, whether the download succeeded
                // or not.
                downloadHolder.setVisibility(View.GONE);
                downloadProgress.setProgress(0);
            }else{
                // Frames finish in order, so the index of the finished frame is also the number of
                // frames done so far.
                downloadProgress.setProgress(Integer.parseInt(imageIndex));
            }
        }

        /**
         * Download image from url
         *
         * @param imageUrl address of the image
         * @return the decoded Bitmap, or null on failure
         */
        public final Bitmap downloadBitmap(String imageUrl) {
            // Returns null when the URL is malformed, the connection or read throws an
            // IOException, or BitmapFactory cannot decode the stream.
            Bitmap bm = null;
            HttpURLConnection conn = null;
            try {
                URL aURL = new URL(imageUrl);
                conn = (HttpURLConnection) aURL.openConnection();
                conn.setDoInput(true);
                conn.connect();
                // try-with-resources closes the stream, and the finally block disconnects the
                // connection on every path.
                try (InputStream is = conn.getInputStream()) {
                    bm = BitmapFactory.decodeStream(is);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) conn.disconnect();
            }

            return bm;
        }
    }



}
