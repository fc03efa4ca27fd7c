/*
 * Drives the cloud screen inside the main activity against TestServer. A user stored locally with
 * id "7" makes the screen post getUserInfo and getThumbVRItems, and their replies fill the header
 * and the grid. Because the replies come back asynchronously, checks poll the main looper through
 * TestServer.waitFor. The later tests share loggedIn, which also records the tag of every request
 * the app's queue finishes, so they can wait for a count of answered requests rather than for a
 * view state.
 */
package app.camera.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.app.Application;
import android.widget.TextView;

import app.camera.preview.LocalVrDatabase;
import app.camera.preview.SessionManager;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;
import com.talremex.asta360.activity.Asta360MainActivity;
import com.talremex.asta360.activity.ViewingCloudVrActivity;
import com.talremex.asta360.app.AppController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cloud header (name, views, used/capacity) and the user's items; a tap opens the cloud viewer. */
@RunWith(RobolectricTestRunner.class)
public class CloudFragmentTest {

    @Rule
    public TestServer server = new TestServer();

    @Test
    public void headerAndGridFromServerAndTapOpensCloudViewer() {
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(true);
        // The second field, "7", is the id the screen is expected to send both as userID and as
        // user_id.
        new LocalVrDatabase(RuntimeEnvironment.getApplication()).addUser("1", "7", "Amy", "u7", "", "20", "20");
        server.reply("getUserInfo", "{\"success\":1,\"user\":{\"view_cnt\":\"31\",\"user_capacity\":\"20\","
                + "\"remaining\":\"18\",\"name\":\"Amy\",\"headshot\":\"\"}}");
        server.reply("getThumbVRItems", "{\"all_items\":[" + HotShareFragmentTest.item("1", "u7/a") + ","
                + HotShareFragmentTest.item("2", "u7/b") + "]}");
        final Asta360MainActivity activity = Robolectric.buildActivity(Asta360MainActivity.class).setup().get();
        final CloudFragment fragment = new CloudFragment();
        activity.showFragment(fragment);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Amy", ((TextView) activity.findViewById(R.id.IvCloudUserName)).getText().toString());
        assertEquals("7", server.request("getUserInfo").get("userID"));
        assertEquals("7", server.request("getThumbVRItems").get("user_id"));
        // The expected "2/20" fits both the two returned items and capacity 20 minus remaining 18,
        // so this check alone does not tell the two apart.
        TestServer.waitFor(() -> "2/20 物件".equals(fragment.capacityText.getText().toString()));
        assertEquals("31", ((TextView) activity.findViewById(R.id.TvCloudUserViews)).getText().toString());
        TestServer.waitFor(() -> fragment.gridView.getAdapter() != null && fragment.gridView.getAdapter().getCount() == 2);

        // Position 1 is the second item, built with id "2", so its folder and vr_id end in 2,
        // while vr_nums is the builder's fixed "16".
        fragment.gridView.performItemClick(null, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewingCloudVrActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("f2", next.getStringExtra("vr_folder"));
        assertEquals("u7/b", next.getStringExtra("vr_path"));
        assertEquals("16", next.getStringExtra("vr_nums"));
        assertEquals("v2", next.getStringExtra("vr_id"));
        // The item JSON carries user_id "9", so the "7" here shows the intent takes the logged-in
        // user's id, not the item's.
        assertEquals("7", next.getStringExtra("user_id"));
    }

    /**
     * Holds the tags of finished requests, appended by the listener that loggedIn registers. JUnit
     * makes a new instance for each test method, so every test starts with an empty list.
     */
    List<Object> finished = new ArrayList<>();

    Asta360MainActivity loggedIn() {
        Application app = RuntimeEnvironment.getApplication();
        new SessionManager(app).setLogin(true);
        new LocalVrDatabase(app).addUser("1", "7", "Amy", "u7", "", "20", "20");
        // Registered before the activity is built, so requests fired during setup are counted too.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> finished.add(request.getTag()));
        return Robolectric.buildActivity(Asta360MainActivity.class).setup().get();
    }

    @Test
    public void anItemLackingAFieldClearsTheGrid() {
        server.reply("getThumbVRItems", "{\"all_items\":[" + HotShareFragmentTest.item("1", "u7/a") + "]}");
        CloudFragment fragment = new CloudFragment();
        loggedIn().showFragment(fragment);
        // Counting finished requests makes sure the loads started by the first display have been
        // answered before the grid is read.
        TestServer.waitFor(() -> Collections.frequency(finished, "user_vr_item") == 2);
        assertEquals(1, fragment.gridView.getAdapter().getCount());
        server.reply("getThumbVRItems", "{\"all_items\":[{\"id\":\"2\"}]}");
        // Reloads with a reply whose single item has nothing but an id; that should leave the grid
        // with no adapter at all.
        fragment.loadItems("7");
        TestServer.waitFor(() -> Collections.frequency(finished, "user_vr_item") == 3);
        assertNull(fragment.gridView.getAdapter());
    }

    @Test
    public void leavingBeforeTheUserInfoArrives() {
        // A failing user-info reply is enough, because the test only needs the request to finish
        // after the screen is gone.
        server.reply("getUserInfo", "{\"success\":0,\"error_msg\":\"No user\"}");
        Asta360MainActivity activity = loggedIn();
        activity.showFragment(new CloudFragment());
        activity.getFragmentManager().executePendingTransactions();
        // The home screen replaces the cloud screen before the user-info request finishes, so its
        // response lands on a detached fragment. The test passes if that happens without an
        // exception.
        activity.showFragment(new HomeFragment());
        activity.getFragmentManager().executePendingTransactions();
        TestServer.waitFor(() -> finished.contains("req_user_info"));
    }
}
