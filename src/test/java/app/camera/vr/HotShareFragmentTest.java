/*
 * Covers the hot share screen. It posts getTopVRItems with a sort mode, shows the returned items
 * through its adapter and fetches each thumbnail over HTTP into the adapter's cache. A tap starts
 * ViewingVrActivity with the item's fields. The static item builder gives the JSON of one complete
 * item and is reused by the cloud screen's tests. TestServer answers the posts and serves the
 * image bytes, and the tests wait on it because every reply is asynchronous.
 */
package app.camera.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import app.camera.preview.SessionManager;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;
import com.talremex.asta360.activity.Asta360MainActivity;
import com.talremex.asta360.activity.PreviewVrActivityTest;
import com.talremex.asta360.activity.ViewingVrActivity;
import com.talremex.asta360.app.AppController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** The hot share grid from the server, its sort menu, lazy thumbnails and the tap to the shared viewer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HotShareFragmentTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * Only id and path are free. Every other field is derived from the id or fixed: id "2" gives
     * vr_folder "f2", vr_title "T2", vr_id "v2" and vr_desc "D2". The view count, image count,
     * date, owner "9" and headshot URL are the same for every item.
     */
    static String item(String id, String path) {
        return "{\"id\":\"" + id + "\",\"vr_folder\":\"f" + id + "\",\"vr_path\":\"" + path + "\",\"view_cnt\":\"9\","
                + "\"vr_nums\":\"16\",\"created_at\":\"2024-05-01\",\"vr_title\":\"T" + id + "\",\"vr_id\":\"v" + id + "\","
                + "\"vr_desc\":\"D" + id + "\",\"user_id\":\"9\",\"user_headshot\":\"http://127.0.0.1:8080/images/u9/headshot/h.jpg\"}";
    }

    @Test
    public void gridShowsServerItemsSortsFromMenuLoadsThumbnailsAndOpensViewer() {
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(true);
        server.reply("getTopVRItems", "{\"all_items\":[" + item("1", "u9/a") + "," + item("2", "u9/b") + "]}");
        // Only the first item's thumbnail has bytes; a request for the second one gets
        // TestServer's 404.
        server.files.put("/images/u9/a/01.jpg", PreviewVrActivityTest.jpeg(32, 0xFF00FF00));
        Asta360MainActivity activity = Robolectric.buildActivity(Asta360MainActivity.class).setup().get();
        final HotShareFragment fragment = new HotShareFragment();
        activity.showFragment(fragment);
        shadowOf(Looper.getMainLooper()).idle();

        // Mode "0" is what the screen sends before any sort is chosen; the menu later gives "1"
        // for newest and "2" for random.
        assertEquals("0", server.request("getTopVRItems").get("mode"));
        TestServer.waitFor(() -> fragment.adapter != null && fragment.gridView.getAdapter() == fragment.adapter);
        assertEquals(2, fragment.adapter.getCount());
        assertSame(fragment.gridView, activity.findViewById(R.id.hot_share_gridview));

        // Expected as the image root, then the item's vr_path "u9/a", then "/01.jpg".
        String thumb = "http://127.0.0.1:8080/images/u9/a/01.jpg";
        Bitmap cached = TestServer.waitFor(() -> fragment.adapter.getCachedBitmap(thumb));
        assertEquals(32, cached.getWidth());
        ImageView cell = new ImageView(activity);
        // A URL already in the cache is set on the view straight from it: the very Bitmap object
        // that assertSame compares.
        fragment.adapter.loadImageInto(thumb, cell);
        assertSame(cached, ((BitmapDrawable) cell.getDrawable()).getBitmap());
        // The 404 leaves nothing cached for the second item's thumbnail.
        assertNull(fragment.adapter.getCachedBitmap("http://127.0.0.1:8080/images/u9/b/01.jpg"));

        fragment.menuListener.onMenuItemClick(new RoboMenuItem(R.id.mode_newest));
        TestServer.waitFor(() -> "1".equals(server.request("getTopVRItems").get("mode")));
        fragment.menuListener.onMenuItemClick(new RoboMenuItem(R.id.mode_random));
        TestServer.waitFor(() -> "2".equals(server.request("getTopVRItems").get("mode")));

        fragment.gridView.performItemClick(null, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewingVrActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u9/b", next.getStringExtra("vr_path"));
        assertEquals("T2", next.getStringExtra("vr_title"));
        assertEquals("v2", next.getStringExtra("vr_id"));
        // dbId carries the item's plain id "2", while vr_id carries "v2".
        assertEquals("2", next.getStringExtra("dbId"));
        assertEquals("9", next.getStringExtra("user_id"));
        assertEquals("http://127.0.0.1:8080/images/u9/headshot/h.jpg", next.getStringExtra("user_headshot"));
    }

    @Test
    public void anItemLackingAFieldClearsTheGrid() {
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(true);
        server.reply("getTopVRItems", "{\"all_items\":[" + item("1", "u9/a") + "]}");
        // Collects the tag of each request the app's shared queue finishes. It is registered
        // before the activity starts, so the first load is counted.
        List<Object> finished = new ArrayList<>();
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> finished.add(request.getTag()));
        Asta360MainActivity activity = Robolectric.buildActivity(Asta360MainActivity.class).setup().get();
        HotShareFragment fragment = new HotShareFragment();
        activity.showFragment(fragment);
        TestServer.waitFor(() -> fragment.gridView.getAdapter() != null);
        // The next reply's only item has nothing but an id.
        server.reply("getTopVRItems", "{\"all_items\":[{\"id\":\"2\"}]}");
        fragment.menuListener.onMenuItemClick(new RoboMenuItem(R.id.mode_newest));
        // Two finished requests means the reload triggered by the sort change has been answered,
        // so the emptied grid can be checked.
        TestServer.waitFor(() -> finished.size() == 2);
        assertNull(fragment.gridView.getAdapter());
    }
}
