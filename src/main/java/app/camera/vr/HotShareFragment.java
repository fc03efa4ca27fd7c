/*
 * Fetches a list of shared VR items from the server, shows their thumbnails in a grid and opens a
 * tapped item in the viewer with all its details. loadItems posts a form request through the app's
 * Volley queue; on success it fills eleven parallel arrays indexed by grid position and installs a
 * new HotShareAdapter. The adapter shows cached thumbnails or a placeholder and downloads images
 * only while the grid is at rest, cancelling downloads when scrolling starts and when the fragment
 * stops or is destroyed. The toolbar menu picks an ordering mode and reloads the list.
 */
package app.camera.vr;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.talremex.asta360.config.ApiConfig;

import com.talremex.asta360.R;
import com.talremex.asta360.activity.ViewingVrActivity;
import com.talremex.asta360.app.AppController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class HotShareFragment extends Fragment {

    /**
     * Number of items in the last parsed response; each array below is allocated with this length.
     */
    public int itemCount;

    /**
     * Parallel arrays filled in loadItems; index i of each describes the same item, which is shown
     * at grid position i.
     */
    public String [] views;
    public String [] thumbUrls;
    public String [] vrPaths;
    public String [] vrNums;
    public String [] createdDates;
    public String [] titles;
    public String [] vrIds;
    public String [] descriptions;
    public String [] userHeadshots;
    public String [] dbIds;
    public String [] userIds;

    public GridView gridView;
    /**
     * Null until the first successful response; menuListener uses this to skip reloads before
     * then.
     */
    public HotShareAdapter adapter;

    public static String TAG = "hot share fragment";
    public static String getLogTag() {
        return TAG;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hot_share, container, false);

        setHasOptionsMenu(true);

        // Get the drawer layout, toolbar, action bar toggle
        DrawerLayout drawer = getActivity().findViewById(R.id.drawer_layout);
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        getActivity().setActionBar(toolbar);
        toolbar.setOnMenuItemClickListener(menuListener);

        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(
                getActivity(),  drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawer.setDrawerListener(drawerToggle);
        drawerToggle.syncState();


        gridView = view.findViewById(R.id.hot_share_gridview);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ViewingVrActivity.class);
                intent.putExtra("vr_path", vrPaths[position]);
                intent.putExtra("vr_views", views[position]);
                intent.putExtra("vr_nums", vrNums[position]);
                intent.putExtra("vr_title", titles[position]);
                intent.putExtra("vr_id", vrIds[position]);
                intent.putExtra("vr_desc", descriptions[position]);
                intent.putExtra("dbId", dbIds[position]);
                intent.putExtra("vr_create", createdDates[position]);
                intent.putExtra("user_id", userIds[position]);
                intent.putExtra("user_headshot", userHeadshots[position]);
                startActivity(intent);
            }
        });

        // Mode "0" is the same value menuListener sends for the hottest ordering.
        loadItems("0");

        return view;
    }

    /**
     * Keeps a memory cache of thumbnails keyed by URL and a set of running downloads. Each cell's
     * ImageView is tagged with its URL, so a finished download finds its cell by tag and draws
     * only if some view still carries that URL.
     */
    public class HotShareAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

        public String[] imageUrls;
        public int itemCount;
        public GridView gridView;
        /**
         * Downloads still running; loadVisibleImages adds each task before starting it, and the
         * task removes itself when it finishes or is cancelled.
         */
        public Set<ImageLoadTask> loadTasks;
        public Context context;
        public LayoutInflater inflater = null;
        public int firstVisible;
        public int visibleCount;
        /**
         * Lets the first onScroll call that reports visible cells start downloads, since no idle
         * scroll state arrives until the user actually scrolls.
         */
        public boolean firstLoad = true;
        public LruCache<String, Bitmap> bitmapCache;

        public HotShareAdapter(Context mainActivity, String[] menu_text, String[] menu_image, int numOfHotShare, GridView gridView ) {
            context = mainActivity;
            imageUrls = menu_image;
            itemCount = numOfHotShare;
            this.gridView = gridView;
            loadTasks = new HashSet<>();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Use 1/8th of the available memory for this memory cache.
            final int memoryClass = (int) Runtime.getRuntime().maxMemory();
            // maxMemory is in bytes and sizeOf below counts bytes, so the limit is a byte budget:
            // with a 256 MB heap limit the cache holds up to 32 MB, about 32 bitmaps of 512 by 512
            // pixels at 4 bytes per pixel.
            final int cacheSize = memoryClass / 8;
            bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return getBitmapSize(bitmap);
                }
                private int getBitmapSize(Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

            // The adapter registers itself as the grid's scroll listener, so each new adapter
            // replaces the previous one's listener.
            this.gridView.setOnScrollListener(this);
        }

        /**
         * A cancelled task runs onCancelled instead of onPostExecute, which removes the task from
         * the set.
         */
        public void cancelTasks() {
            if (loadTasks != null) {
                for (ImageLoadTask task : loadTasks) {
                    // Passing true allows interrupting a download that is already running.
                    task.cancel(true);
                }
            }
        }

        public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
            public String url;

            @Override
            public Bitmap doInBackground(String... params) {
                url = params[0];
                Bitmap bitmap = downloadBitmap(url);
                if (bitmap != null) {
                    // Cached from the background thread; LruCache methods are synchronized, so
                    // this can run alongside reads on the main thread.
                    cacheBitmap(params[0], bitmap);
                }
                return bitmap;
            }

            @Override
            public void onPostExecute(Bitmap bitmap) {
                // A task cancelled after its download finished still has its bitmap dropped here,
                // so it is not drawn.
                if (isCancelled()) {
                    bitmap = null;
                }
                // The cell is looked up by URL tag when the task finishes, not held from the
                // start, because grid cells are recycled while the download runs.
                ImageView imageView = (ImageView) gridView.findViewWithTag(url);
                if (imageView != null && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                loadTasks.remove(this);
            }

            @Override
            public void onCancelled(Bitmap bitmap) {
                loadTasks.remove(this);
            }

            public Bitmap downloadBitmap(String url) {
                HttpURLConnection connection = null;
                try {
                    URL imageUrl = new URL(url);
                    connection = (HttpURLConnection) imageUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode; the caller then neither
                    // caches nor draws anything.
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    return bitmap;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    // Disconnecting in finally releases the connection on both success and error.
                    if (connection != null) connection.disconnect();
                }
            }
        }

        /**
         * Starts no download; it shows the cached bitmap or the system gallery icon, and
         * loadVisibleImages later fills in the missing ones.
         */
        public void loadImageInto(String url, ImageView imageView) {
            // If bitmap cached, load
            Bitmap bitmap = getCachedBitmap(url);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageResource(android.R.drawable.ic_menu_gallery);
            }
        }

        public void cacheBitmap(String key, Bitmap value) {
            // Keeps the first bitmap stored for a URL, so a second download of the same URL does
            // not replace it.
            if (getCachedBitmap(key) == null) {
                bitmapCache.put(key, value);
            }
        }

        public Bitmap getCachedBitmap(String key) {
            return bitmapCache.get(key);
        }

        public void loadVisibleImages(int firstVisible, int visibleCount) {
            // Example: firstVisible 6 and visibleCount 9 visit positions 6 to 14.
            for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
                // Any failure, such as a position past the end of imageUrls, stops the rest of the
                // range instead of skipping just that item.
                try {
                    String url = imageUrls[i];
                    Bitmap bitmap = getCachedBitmap(url);
                    // If bitmap not cached, download it, else load
                    if (bitmap == null) {
                        ImageLoadTask loadTask = new ImageLoadTask();
                        loadTasks.add(loadTask);
                        loadTask.execute(url);
                    } else {
                        // A cached bitmap is drawn at once, but only if a cell with that tag is
                        // currently on screen.
                        ImageView imageView = (ImageView) gridView.findViewWithTag(url);
                        if (imageView != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                } catch (Exception e){e.printStackTrace();break;}
            }
        }



        /**
         * Equals the number of parsed items, which is also the length of every array the click
         * handler reads.
         */
        public int getCount() {
            return itemCount;
        }

        /**
         * The position serves as both item and id; the adapter stores nothing else per item.
         */
        public Object getItem(int arg0) {
            return arg0;
        }

        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Downloads start only once the grid comes to rest, using the range last reported by
            // onScroll; any other scroll state, touch scrolling or fling, cancels the running
            // downloads.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                loadVisibleImages(firstVisible, visibleCount);
            } else {
                cancelTasks();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Recorded on every call so onScrollStateChanged knows what is visible when scrolling
            // stops.
            firstVisible=firstVisibleItem;
            visibleCount=visibleItemCount;
            if (firstLoad) {
                if (visibleItemCount > 0) {
                    loadVisibleImages(firstVisible, visibleCount);
                    firstLoad = false;
                }
            }
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated with no parent, so the view is not attached here; the grid adds the
                // returned view itself.
                convertView = inflater.inflate(R.layout.item_objvr_grid, null); //setting layout
                holder = new ViewHolder();

                holder.image = (ImageView) convertView.findViewById(R.id.objvr_grid_item_image);
                holder.label = (TextView) convertView.findViewById(R.id.objvr_grid_item_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The label is always blank; only the image is shown.
            holder.label.setText("");
            if (holder.image != null) {
                // The tag is set before loading so a download for this URL that finishes later can
                // find this cell, and a recycled cell drops the tag of the URL it showed before.
                holder.image.setTag(imageUrls[position]);
                loadImageInto(imageUrls[position], holder.image);
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView label;
            public ImageView image;
        }
    }

    /**
     * mode is sent as a form field, with "0", "1" or "2" chosen by menuListener. Volley calls the
     * listeners on the main thread, so the arrays and the adapter are replaced there.
     */
    private void loadItems(final String mode) {
        // Tag of the request
        String tag_string_req = "req_hot_share";

        String urlJsonObj = ApiConfig.API_URL;

        // The parameters come from getParams() below and are sent
        // form-encoded.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                urlJsonObj, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jObj = new JSONObject(response);

                    JSONArray jArr = jObj.getJSONArray("all_items");

                    // The arrays are allocated anew for each response rather than reused.
                    itemCount = jArr.length();

                    views = new String[itemCount];
                    thumbUrls = new String[itemCount];
                    descriptions = new String[itemCount];
                    vrPaths = new String[itemCount];
                    vrNums = new String[itemCount];
                    createdDates = new String[itemCount];
                    titles = new String[itemCount];
                    vrIds = new String[itemCount];
                    userHeadshots = new String[itemCount];
                    dbIds = new String[itemCount];
                    userIds = new String[itemCount];

                    for (int i = 0; i <  itemCount; i++) {

                        // Each element is read as text and parsed again as an object.
                        JSONObject objVr = new JSONObject(jArr.getString(i));

                        // getString throws if a key is absent, which sends control to the catch
                        // below.
                        dbIds[i] = objVr.getString("id");
                        vrPaths[i] = objVr.getString("vr_path");
                        views[i] = objVr.getString("view_cnt");
                        vrNums[i] = objVr.getString("vr_nums");
                        createdDates[i] = objVr.getString("created_at");
                        titles[i] = objVr.getString("vr_title");
                        vrIds[i] = objVr.getString("vr_id");
                        descriptions[i] = objVr.getString("vr_desc");
                        userIds[i] = objVr.getString("user_id");
                        userHeadshots[i] = objVr.getString("user_headshot");

                        // Example: a vr_path of abc gives VR_BASE_URL followed by abc/01.jpg.
                        thumbUrls[i] = ApiConfig.VR_BASE_URL + objVr.getString("vr_path") + "/01.jpg";
                    }

                    // The adapter does not keep the first array it is given, so labels stay blank.
                    adapter = new HotShareAdapter(getActivity().getBaseContext(), views, thumbUrls, itemCount, gridView);
                    gridView.setAdapter(adapter);


                } catch (Exception e) {
                    // JSON error: the arrays are partly filled, so the grid is cleared
                    Log.e(TAG, "Items error: " + e.getMessage(), e);
                    gridView.setAdapter(null);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error only a log line is written, and the grid keeps
                // whatever adapter it had.
                Log.e(TAG, error.getMessage(), error);
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sent as form fields, since getBodyContentType declares form encoding.
                params.put("type", "getTopVRItems");
                params.put("mode", mode);

                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");

                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    public Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Any other item keeps mode "0", the hottest ordering.
            String mode = "0";
            switch (item.getItemId()) {
                case R.id.mode_hottest:
                    mode = "0";
                    break;
                case R.id.mode_newest:
                    mode = "1";
                    break;
                case R.id.mode_random:
                    mode = "2";
                    break;
                default:
                    break;
            }

            // Before the first successful load there is no adapter, so menu choices are ignored
            // then; otherwise the current list's downloads are cancelled before the new request.
            if (adapter != null) {
                adapter.cancelTasks();
                loadItems(mode);
            }
            // Reported as handled for every item.
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.hot_share_actionbar, menu);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops downloads while the screen is not visible.
        if (adapter != null) {
            adapter.cancelTasks();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling again is harmless, because cancel on a finished or already cancelled
        // AsyncTask just returns false.
        if (adapter != null) {
            adapter.cancelTasks();
        }
    }

}
