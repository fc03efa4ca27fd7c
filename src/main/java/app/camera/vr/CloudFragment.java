/*
 * Shows the signed-in user's cloud page: name and avatar from local storage, view count and
 * capacity from the server, and a grid of the user's VR items. onCreateView reads the stored user
 * record and draws the avatar if its file decodes. It then sends loadUserInfo and loadItems
 * through the shared Volley queue in AppController, and onStart calls loadItems again, so the grid
 * is refreshed each time the fragment starts. loadItems fills parallel arrays indexed by grid
 * position, partly inherited from HotShareFragment. The click listener reads every array at the
 * tapped position to pass that item to ViewingCloudVrActivity, and onStop calls cancelTasks on the
 * current adapter.
 */
package app.camera.vr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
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
import com.talremex.asta360.activity.ViewingCloudVrActivity;
import com.talremex.asta360.app.AppController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudFragment extends HotShareFragment {

    /**
     * Parallel to the inherited item arrays; folders[i] belongs to grid position i.
     */
    public String[] folders;
    public TextView userNameText;
    public ImageView avatarView;
    public TextView viewsText;
    public TextView capacityText;
    /**
     * Stored user record from getUserDetails; the keys read are "capacity", "remaining", "uid" and
     * "name".
     */
    public HashMap<String, String> userInfo;
    public LocalVrDatabase settings;
    /**
     * View count string from the last user info response, shown exactly as received.
     */
    public String views2;
    public String headshot;
    public String userName;
    public String uid;

    public static String TAG2 = "Cloud fragment";
    /**
     * capacity and remaining come from the server; capacity minus remaining is the number of items
     * in use.
     */
    public int capacity;
    public int remaining;
    /**
     * Item count from the last successful items response; it sizes every array built in loadItems.
     */
    public int itemCount2;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cloud, container, false);

        settings = new LocalVrDatabase(getActivity().getApplicationContext());

        userInfo = settings.getUserDetails();

        // check if user avatar is downloaded already at device
        File mediaStorageDir = getActivity().getExternalFilesDir(null);
        // The avatar is looked up at ApiConfig.avatarFolder/ApiConfig.avatarFile under the app's
        // external files directory.
        File mediaFile = new File(mediaStorageDir, ApiConfig.avatarFolder + "/" + ApiConfig.avatarFile);

        gridView = (GridView) rootView.findViewById(R.id.cloud_gridview);

        avatarView = (ImageView) rootView.findViewById(R.id.IvCloudUserAvatar);
        userNameText = (TextView) rootView.findViewById(R.id.IvCloudUserName);
        viewsText = (TextView) rootView.findViewById(R.id.TvCloudUserViews);
        capacityText = (TextView) rootView.findViewById(R.id.TvCloudUserCapacity);

        // stored values are parsed but not kept; the server response fills them in
        Integer.parseInt(userInfo.get("capacity"));
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric stored value,
        // so both keys must hold integers for the view to be created.
        Integer.parseInt(userInfo.get("remaining"));

        // uid is the key for both server requests and is passed to the viewer as user_id.
        uid = userInfo.get("uid");

        userNameText.setText(userInfo.get("name"));

        // Falls back to default_user_avatar both when the file is absent and when decodeFile
        // returns null for a file it cannot decode.
        if (mediaFile.exists()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // 从文件中创建bitmap
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(mediaFile.getAbsolutePath(), o);

            if (bitmap != null) {
                avatarView.setImageBitmap(bitmap);
            } else {
                avatarView.setImageResource(R.drawable.default_user_avatar);
            }
        } else {
            avatarView.setImageResource(R.drawable.default_user_avatar);
        }

        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> grid, View view,
                                    int position, long id) {

                Intent i = new Intent();

                i.setClass(getActivity(), ViewingCloudVrActivity.class);

                // Every extra is read at the same position, so all arrays must come from the same
                // loadItems response; they are reassigned together before the adapter is set.
                i.putExtra("vr_folder", folders[position]);
                i.putExtra("vr_path", vrPaths[position]);
                i.putExtra("vr_views", views[position]);
                i.putExtra("vr_nums", vrNums[position]);
                i.putExtra("vr_title", titles[position]);
                i.putExtra("vr_id", vrIds[position]);
                i.putExtra("vr_desc", descriptions[position]);
                i.putExtra("vr_create", createdDates[position]);
                i.putExtra("user_id", uid);


                startActivity(i);
            }
        });


        // Both requests are asynchronous; the views they fill keep their layout contents until the
        // responses arrive.
        loadUserInfo(uid);
        loadItems(uid);

        return rootView;
    }

    @Override
    public void onStart(){
        super.onStart();

        loadItems(uid);
    }

    @Override
    public void onStop(){
        super.onStop();

        // adapter stays null until an items response succeeds, hence the check.
        if (adapter != null) {
            adapter.cancelTasks();
        }
    }


    /**
     * Posts getThumbVRItems for user_id and, on success, rebuilds every item array from
     * "all_items" and installs a new HotShareAdapter on the grid. Each item's thumbnail URL is
     * thumbBaseUrl + vr_path + "/01.jpg"; for example, vr_path "a1" gives thumbBaseUrl +
     * "a1/01.jpg". A network error is only logged, so the current grid stays as it was.
     */
    public void loadItems(final String user_id){

        // Tag used to cancel the request
        String tag_string_req = "user_vr_item";
        String url = ApiConfig.vrItemsUrl;

        StringRequest jsObjRequest = new StringRequest(Request.Method.POST, url,

                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        JSONObject jObjectType = null;
                        try {
                            jObjectType = new JSONObject(response);
                            JSONArray jArray = jObjectType.getJSONArray("all_items");

                            // An empty "all_items" array gives zero-length arrays and an empty
                            // grid.
                            itemCount2 = jArray.length();

                            dbIds = new String[itemCount2];
                            descriptions = new String[itemCount2];
                            folders = new String[itemCount2];
                            vrPaths = new String[itemCount2];
                            views = new String[itemCount2];
                            vrNums = new String[itemCount2];
                            createdDates = new String[itemCount2];
                            titles = new String[itemCount2];
                            vrIds = new String[itemCount2];
                            thumbUrls = new String[itemCount2];


                            for (int i=0; i < jArray.length(); i++)
                            {
                                // A missing field throws JSONException. The arrays are then
                                // left partly filled, so the catch below clears the grid.
                                JSONObject oneObject = new JSONObject(jArray.getString(i));
                                // Each entry is re-parsed from its string form; getString also
                                // turns numeric fields such as view_cnt into strings.
                                dbIds[i] = oneObject.getString("id");
                                folders[i] = oneObject.getString("vr_folder");
                                vrPaths[i] = oneObject.getString("vr_path");
                                views[i] = oneObject.getString("view_cnt");
                                vrNums[i] = oneObject.getString("vr_nums");
                                createdDates[i] = oneObject.getString("created_at");
                                titles[i] = oneObject.getString("vr_title");
                                vrIds[i] = oneObject.getString("vr_id");
                                descriptions[i] = oneObject.getString("vr_desc");
                                thumbUrls[i] = ApiConfig.thumbBaseUrl + oneObject.getString("vr_path") + "/01.jpg";
                            }

                            // The adapter receives views and thumbUrls with the count; the
                            // remaining arrays are read only by the click listener.
                            adapter = new HotShareAdapter(getActivity().getBaseContext(), views, thumbUrls, itemCount2, gridView);
                            gridView.setAdapter(adapter);


                        }catch (Exception e){
                            Log.e(TAG2, "Items error: " + e.getMessage(), e);
                            gridView.setAdapter(null);
                        }



                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG2, error.getMessage(), error);
            }
        }) {
            // Volley sends these pairs form-encoded in the POST body, using the content type from
            // getBodyContentType.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "getThumbVRItems");
                params.put("user_id", user_id);

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public Map<String, String> getHeaders() {

                HashMap<String, String> headerList = new HashMap<String, String>();
                headerList.put("Content-Type", "application/x-www-form-urlencoded");
                return headerList;
            }

        };


        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsObjRequest, tag_string_req);


    }

    /**
     * Posts getUserInfo with userID. When "success" is 1 it shows the view count and the
     * used/total capacity; otherwise it toasts the server's error_msg. Both listeners return early
     * if the fragment is no longer attached to an activity.
     */
    public final void loadUserInfo(final String user_id) {
        // Tag used to cancel the request
        String tag_string_req = "req_user_info";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.userInfoUrl, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The screen may have been left while the request was pending.
                if (getActivity() == null) return;
                Log.d(TAG2, "Login Response: " + response.toString());

                JSONObject jObj = null;
                String errorMsg;

                try {
                    jObj = new JSONObject(response);
                    int success = jObj.getInt("success");

                    // Check for error node in json
                    if (success == 1) {
                        JSONObject user = jObj.getJSONObject("user");

                        // fetch viewing info and storage capacity
                        views2 = user.getString("view_cnt");
                        // capacity and remaining arrive as strings and are parsed to ints to work
                        // out the used count.
                        capacity = Integer.parseInt(user.getString("user_capacity"));
                        remaining = Integer.parseInt(user.getString("remaining"));
                        userName = user.getString("name");
                        headshot = user.getString("headshot");

                        Log.d(TAG2, "Views: " + views2 + "  Capacity: " + Integer.toString(capacity-remaining) + "/" + Integer.toString(capacity) + " 物件");
                        viewsText.setText(views2);
                        // Shows used/total; for example, user_capacity 50 and remaining 12 give
                        // "38/50 物件".
                        capacityText.setText(Integer.toString(capacity-remaining) + "/" + Integer.toString(capacity) + " 物件");

                    }
                    else {
                        // Get the error message
                        errorMsg = jObj.getString("error_msg");
                        Toast.makeText(getActivity().getApplicationContext(),
                                errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // Malformed JSON or a missing field ends here with a toast; no view has been
                    // changed, because both setText calls come after all parsing.
                    Toast.makeText(getActivity().getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();

                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Log.e(TAG2, "Login Error: " + error.getMessage());
                Toast.makeText(getActivity().getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Posting parameters to user info url
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "getUserInfo");
                params.put("userID", user_id);

                return params;
            }

        };


        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }

}
