/*
 * Shows one locally stored VR item, a folder of numbered JPEG images, in a WebView viewer page,
 * and offers delete, edit, GIF export and upload from the toolbar menu. onCreate reads the item's
 * record from LocalVrDatabase, then a posted runnable loads the viewer page and, when it finishes,
 * runs startVR with the folder and image count. Upload is a chain of Volley callbacks:
 * checkRemainingSpace, then checkDuplicate, then uploadImage once per image, each next request
 * sent only from the previous success, and finally uploadVrItem. The chain shares uploadCount and
 * the progress overlay, so only one upload should run at a time.
 */
package com.talremex.asta360.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.talremex.asta360.R;
import com.talremex.asta360.app.AppController;
import com.talremex.asta360.config.ApiConfig;
import com.talremex.asta360.helper.GifEncoder;
import app.camera.preview.LocalVrDatabase;
import app.camera.preview.MultipartUploadRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity expects a "vr_id" intent extra that names an existing row in LocalVrDatabase; its
 * details are copied into the String fields once in onCreate and reused by every menu action.
 */
public class ViewingLocalVrActivity extends Activity {

    public WebView webView = null;
    public TextView dateView = null;
    public TextView descriptionView = null;

    public Toolbar toolbar;
    public HashMap<String,String> userInfo;
    /**
     * Row read by getVrDetails; the keys vr_folder, vr_number, vr_title, vr_description and
     * vr_create_at are copied into the fields below.
     */
    public HashMap<String,String> vrInfo;

    public String vrId;
    public String vrFolder;
    /**
     * Image count kept as text; it is parsed with Integer.parseInt both for the progress maximum
     * and for the upload stop test, so it must hold a plain integer.
     */
    public String vrNumber;
    public String vrTitle;
    public String vrDescription;
    public String vrCreateAt;

    /**
     * JavaScript call built in the posted runnable and run each time a page finishes loading, once
     * the viewer script is present.
     */
    public String currentUrl;
    /**
     * One-based number of the image currently being uploaded; it is 0 whenever no upload chain is
     * in progress.
     */
    public int uploadCount;

    // Activity Progress Dialog
    public ProgressDialog progressDialog;
    public ProgressBar uploadProgressBar;
    public FrameLayout progressBarHolder;
    // Creating Local Vr Database Object
    public LocalVrDatabase dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_viewing_local_vr);

        vrId = getIntent().getStringExtra("vr_id");
        dbHelper = new LocalVrDatabase(getApplicationContext());
        userInfo = dbHelper.getUserDetails();
        // vrId must be set first, because it selects which database row supplies every value shown
        // and used below.
        vrInfo = dbHelper.getVrDetails(vrId);
        vrFolder = vrInfo.get("vr_folder");
        vrNumber = vrInfo.get("vr_number");
        vrTitle = vrInfo.get("vr_title");
        vrDescription = vrInfo.get("vr_description");
        vrCreateAt = vrInfo.get("vr_create_at");

        toolbar = (Toolbar)findViewById(R.id.local_vr_toolbar);
        setActionBar(toolbar);
        getActionBar().setTitle(vrTitle);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);

        // The dialog is non-cancelable and stays up until onPageFinished dismisses it, which
        // blocks input while the viewer page loads.
        progressDialog = ProgressDialog.show(this, "Loading", "Please wait...", true);
        progressDialog.setCancelable(false);

        progressBarHolder = (FrameLayout)findViewById(R.id.progressBarHolder);
        uploadProgressBar = (ProgressBar)findViewById(R.id.PbUploadVrItem);
        // The bar's maximum is the image count, so setProgress(uploadCount) fills it one image at
        // a time; for 12 images, uploading image 3 shows 3 of 12.
        uploadProgressBar.setMax(Integer.parseInt(vrNumber));
        uploadProgressBar.setProgress(0);

        dateView = (TextView) findViewById(R.id.TvLocalVrDate);
        dateView.setText(vrCreateAt);

        descriptionView = (TextView) findViewById(R.id.TvLocalVrDescription);
        descriptionView.setText(vrDescription);

        webView =  (WebView) findViewById(R.id.LocalVrWebView);
        // Scale is given as a percentage, so the 640-pixel viewer fills the shorter usable screen
        // side; see getInitialScale.
        webView.setInitialScale(getInitialScale());
        // Posting defers WebView setup and the first load until after the view has been attached
        // and laid out.
        webView.post(new Runnable() {
            @Override
            public void run() {
                int vr_width = 640;
                // Example with folder "/x/vr1" and 12 images: javascript:startVR(640, 640,
                // '/x/vr1/', 12, true ). The trailing slash lets the script append image names
                // directly.
                currentUrl = "javascript:startVR("+vr_width+", "+vr_width+", '"+vrFolder+"/',  "+vrNumber+", true )";
                webView.setWebChromeClient(new WebChromeClient());
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setDomStorageEnabled(true);

                // Loads the viewer page, then hands the script the image folder once the page is
                // ready; a startVR call made before the page finished would have nothing to act
                // on.
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Links are loaded inside this WebView rather than passed to another app,
                        // with the dialog shown again until the new page finishes.
                        progressDialog.show();
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        progressDialog.dismiss();
                        webView.loadUrl(currentUrl);
                    }
                });
                webView.loadUrl(ApiConfig.viewerUrl);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflates the delete, edit, GIF and upload items whose ids menuItemClickListener handles.
        inflater.inflate(R.menu.loacal_vr_actionbar, menu);
        return true;
    }

    @Override
    public void onPause(){
        super.onPause();
        // The toolbar's popup menus are dismissed whenever the activity is paused.
        this.toolbar.dismissPopupMenus();
    }

    /**
     * Looks up the platform dimension by name; getIdentifier returns 0 when no such resource
     * exists, so the height falls back to 0.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Same lookup as getStatusBarHeight for the navigation bar, also 0 when the resource is
     * absent.
     */
    public int getNavigationBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns the WebView zoom percentage that makes a 640-pixel-wide viewer fill the shorter
     * usable side of the screen.
     */
    public final int getInitialScale(){

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // check if we're in landscape mode
        if (width > height ){
            // In landscape the bars are taken from the height only. Example: 1920x1080 with a
            // 63-pixel status bar and 126-pixel navigation bar gives height 891.
            height -= (getStatusBarHeight() + getNavigationBarHeight());
        }
        // Continuing the example, min(1920, 891) = 891, then 891 / 640 = 1.392, so the scale is
        // 139. A 1080x1920 portrait screen gives 1080 / 640 = 1.6875, which is 168 after intValue
        // truncates.
        int view_size = Integer.min(width,height);
        Double view_scale = new Double(view_size)  / new  Double(640.0);
        Double view_percent = view_scale * 100;
        return view_percent.intValue();
    }

    /**
     * First step of the upload chain. The menu passes the local vr id as vr_folder, so the item
     * keeps its local id as its folder name on the server.
     */
    public final void checkRemainingSpace(final String user_id, final String vr_folder){
        String tag_string_req = "req_vr_remaining";

        // Use the current time in seconds as the vr id
        final String vr_id = Long.toString(System.currentTimeMillis() / 1000L);

        Log.d("Viewing local vr", "Request post | user_id: "+user_id+"  | vr_folder: "+vr_folder+"  | vr_id: "+vr_id);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.apiUrl , new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d("Viewing local vr", "CheckRemaining Response: " + response.toString());
                try {
                    // json handler
                    JSONObject jsonObj = new JSONObject(response);

                    int remaining = Integer.parseInt(jsonObj.getString("remaining"));

                    // Checking response server
                    if(remaining > 0){
                        checkDuplicate(user_id, vr_id, vr_folder);
                    }else{
                        Toast.makeText(getApplicationContext(), "There's no remaining space", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error 3: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Viewing local vr", "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            /**
             * Passing some request parameters
             * */
            @Override
            public Map<String, String> getParams() {
                // Only the request type and user id are sent; the server is expected to answer
                // with a JSON "remaining" field.
                Map<String, String> params = new HashMap<String, String>();
                params.put("type","checkSpace");
                params.put("user_id",user_id);
                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Second step of the chain: asks the server whether this folder was already uploaded, and
     * starts the per-image upload only when it was not.
     */
    public final void checkDuplicate(final String user_id,  final String vr_id, final String vr_folder) {
        String tag_string_req = "req_vr_duplicate";

        // post object data to server
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                Log.d("Viewing local vr", "CheckDuplicate Response: " + response.toString());
                try {
                    // json handler
                    JSONObject jsonObj = new JSONObject(response);

                    // Checking response server
                    int success = jsonObj.getInt("success");

                    // A success value of 0 means no uploaded copy was found, so the upload starts
                    // at image 1, "01.jpg".
                    if(success == 0){
                        uploadCount = 1;
                        String vrImageName = String.format("%02d", uploadCount) + ".jpg";
                        // The file is read from the local folder field vrFolder, while the
                        // vr_folder argument is the name used on the server.
                        String vrImagePath = vrFolder+"/"+vrImageName;

                        uploadImage(user_id, vr_folder, vr_id, vrImagePath, vrImageName);
                    }else{
                        Toast.makeText(getApplicationContext(), "This item has existed", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error 4: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Viewing local vr", "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            /**
             * Passing some request parameters
             * */
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type","checkVRUploaded");
                params.put("user_id",user_id);
                params.put("vr_id",vr_id);
                params.put("vr_folder",vr_folder);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Decodes the image file into a full-colour bitmap and re-encodes it as JPEG at quality 100,
     * returning the bytes that are sent as the multipart body.
     */
    public static byte[] readImageBytes(String path){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(path,options);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] image = baos.toByteArray();
        return image;
    }

    /**
     * Uploads a single image, and its success callback sends the next one. The images go strictly
     * one after another in name order, 01.jpg up to the count in vrNumber.
     */
    public final void uploadImage(final String user_id, final String vr_folder, final String vr_id, final String imagePath, final String imageName){
        String tag_string_req = "req_image_upload";

        // Shows the overlay holding the progress bar; the failure branches, and later
        // uploadVrItem, hide it again.
        progressBarHolder.setVisibility(View.VISIBLE);

        uploadProgressBar.setProgress(uploadCount );
        MultipartUploadRequest multipartRequest = new MultipartUploadRequest(Request.Method.POST,
                 ApiConfig.uploadUrl,new Response.Listener<NetworkResponse>() {

            @Override
            public void onResponse(NetworkResponse response) {
                String resultResponse = new String(response.data);
                Log.d("Viewing local vr", "Upload Image Response: " + resultResponse);
                try {
                    // json handler
                    JSONObject jsonObj = new JSONObject(resultResponse);

                    // Checking response server
                    String success_flag = jsonObj.getString("value");
                    // The upload response must be a JSON object whose "value" is exactly
                    // "success"; any other value stops the chain.
                    if (success_flag.equals("success")){
                        // If current image isn't last image then upload next image
                        if(uploadCount < Integer.parseInt(vrNumber)){
                            uploadCount++;
                            // "%02d" pads to two digits, so image 9 is "09.jpg" while 10 is
                            // "10.jpg"; local files must follow this naming.
                            String next_image_name = String.format("%02d", uploadCount) + ".jpg";
                            String next_image_path = vrFolder+"/"+next_image_name;
                            // Upload next item
                            uploadImage(user_id,vr_folder, vr_id, next_image_path, next_image_name);
                        }else{
                            // Reset the upload counter
                            uploadCount = 0;
                            // All images uploaded, add the vr item
                            uploadVrItem(user_id, vr_folder, vr_id, vrTitle, vrDescription, vrNumber);
                        }
                    }else{
                        // A failed image ends the chain: hide the overlay and reset the counter.
                        progressBarHolder.setVisibility(View.GONE);
                        // Resetting here lets a later upload from the menu start over at image 1.
                        uploadCount = 0;
                        Toast.makeText(getApplicationContext(), "Upload failed for"+imagePath, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    progressBarHolder.setVisibility(View.GONE);
                    uploadCount = 0;
                    Toast.makeText(getApplicationContext(), "Json error 1: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Viewing local vr", "Upload Error: " + error.getMessage());
                progressBarHolder.setVisibility(View.GONE);
                // A network or HTTP error also stops the chain, in the same way as a rejected
                // image.
                uploadCount = 0;
                Toast.makeText(getApplicationContext(),error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // The same four fields are sent both as HTTP headers and as form parameters.
                Map<String, String> params = new HashMap<String, String>();
                params.put("type","vr_image");
                params.put("user_folder",userInfo.get("folder"));
                params.put("vr_folder_name",vr_folder);
                params.put("uploaded_file", imagePath);
                return params;
            }
            /**
             * Passing some request parameters
             * */
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type","vr_image");
                params.put("user_folder",userInfo.get("folder"));
                params.put("vr_folder_name",vr_folder);
                params.put("uploaded_file", imagePath);

                return params;
            }

            @Override
            public Map<String, DataPart> getDataParts() {
                Map<String, DataPart> params = new HashMap<>();
                // The file bytes are read here, when the request body is built, and not when
                // uploadImage is called.
                params.put("uploaded_file", new DataPart(imageName, readImageBytes(imagePath), "image/jpeg"));

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(multipartRequest, tag_string_req);
    }

    /**
     * Last step of the chain, called only after every image was accepted; it posts the item's
     * metadata so the server can register the uploaded folder.
     */
    public final void uploadVrItem(final String user_id, final String vr_folder, final String vr_id, final String vr_title, final String vr_desc, final String vr_nums) {
        String tag_string_req = "req_vr_upload";

        // Hides the overlay and empties the bar before the metadata request is sent, so the
        // overlay is already gone if this request fails.
        progressBarHolder.setVisibility(View.GONE);
        uploadProgressBar.setProgress(0);

        // post object data to server
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.apiUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d("Viewing local vr", "UploadVrItem Response: " + response.toString());
                try {
                    // json handler
                    JSONObject jsonObj = new JSONObject(response);

                    // Checking response server
                    int uploadValue = jsonObj.getInt("success");

                    // Only a success value of 1 counts as a completed upload.
                    if(uploadValue == 1){
                        Toast.makeText(getApplicationContext(), "Upload success!", Toast.LENGTH_LONG).show();

                    }else{
                        Toast.makeText(getApplicationContext(), "Upload failed for unknown reason", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error 2: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Viewing local vr", "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            /**
             * Passing some request parameters
             * */
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type","addVRItem");
                params.put("user_id",user_id);
                params.put("vr_folder",vr_folder);
                params.put("vr_id",vr_id);
                params.put("vr_nums",vr_nums);
                params.put("vr_title",vr_title);
                params.put("vr_desc",vr_desc);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Writes an animated GIF named <vr_id>.gif into the public Downloads folder, built from the
     * JPEG files in the item's folder.
     */
    public final void exportGif(String path, String vr_id) {
        GifEncoder encoder = new GifEncoder();
        try {
            // Open download folder
            File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String download_folder = download.getPath();
            String gif = download_folder + "/" + vr_id + ".gif";
            OutputStream os = new FileOutputStream(gif);

            encoder.start(os);
            // Fixed delay between frames, passed to GifEncoder, so every frame shows for the same
            // time.
            encoder.setDelay(200);

            File folder = new File(path);
            File[] listOfFiles = folder.listFiles();
            // File sorts by path name, so zero-padded names like 01.jpg and 02.jpg come out in
            // numeric order.
            java.util.Arrays.sort(listOfFiles);

            // Walks the sorted listing backwards two entries at a time, so only every other file
            // is a candidate frame.
            for (int i = (listOfFiles.length - 1); i >= 0 ; i = i-2) {
                if (listOfFiles[i].isFile()) {
                    String filename = listOfFiles[i].getPath();
                    //只取jpg格式圖片，再壓縮成GIF
                    if (filename.indexOf(".jpg") != -1) {
                        Bitmap bitmap = BitmapFactory.decodeFile(filename);
                        encoder.addFrame(bitmap);
                    }
                }
            }
            // finish completes the GIF before the stream is closed; closing first would leave the
            // file incomplete.
            encoder.finish();
            os.close();
            Toast.makeText(getApplicationContext(), "匯出GIF完成!", Toast.LENGTH_LONG).show();
        } catch (Exception e){
            // Any failure, including a folder that cannot be listed or decoded, ends with this
            // toast.
            Toast.makeText(getApplicationContext(), "GIF export failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the editor with the item's current values; "vr_place" set to "local" marks it as a
     * locally stored item rather than a server one.
     */
    public final void openEditActivity(String vr_id){
        Intent intent = new Intent();
        intent.setClass(ViewingLocalVrActivity.this,EditingVrActivity.class);
        intent.putExtra("vr_place","local");
        intent.putExtra("vr_id", vr_id);
        intent.putExtra("vr_path",vrFolder);
        intent.putExtra("vr_title",vrTitle);
        intent.putExtra("vr_desc",vrDescription);
        intent.putExtra("vr_create",vrCreateAt);
        startActivity(intent);
    }

    /**
     * Deletes depth-first because File.delete fails on a directory that still has entries; a path
     * that is already gone is skipped.
     */
    public final void deleteRecursively(File path) {
        if(!path.exists()) return;
        if(path.isFile()) {
            path.delete();
            return;
        }

        final File[] files = path.listFiles();
        for(int i=0;i<files.length;i++) {
            deleteRecursively(files[i]);
        }
        path.delete();
    }

    /**
     * The database row is removed before the files, and the activity then closes because the item
     * it shows no longer exists.
     */
    public final void deleteVr(String vr_id,String vr_folder){
        File vr_file_img_path = new File(vr_folder);
        //Drop this id row from database
        dbHelper.deleteVrItem(vr_id);
        //Delete folder recursively
        deleteRecursively(vr_file_img_path);
        finish();
    }

    /**
     * Built as a field initializer, so it already exists when onCreate registers it with the
     * toolbar.
     */
    public Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.mode_delete:
                    deleteVr(vrId,vrFolder);
                    break;
                case R.id.mode_edit:
                    openEditActivity(vrId);
                    break;
                case R.id.mode_gif:
                    exportGif(vrFolder, vrId);
                    break;
                case R.id.mode_upload:
                    // Get user id from database
                    String user_id =  userInfo.get("uid");
                    // Starts the asynchronous upload chain; the user id comes from the "uid" key
                    // in the stored user details.
                    checkRemainingSpace(user_id,vrId);
                    break;
            }
            // Returns true for every item, including ids not listed above, so every click counts
            // as handled.
            return true;
        }
    };

}
