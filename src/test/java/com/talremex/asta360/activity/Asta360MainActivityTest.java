/*
 * Walks the main activity's navigation drawer. The toolbar's toggle opens and closes the left
 * drawer, and each drawer entry replaces the content frame with its screen and closes the drawer.
 * The account entry is the exception: it starts AccountMainActivity instead. The user, session,
 * location permission and server replies are prepared first, so every screen opened along the way
 * has what it loads.
 */
package com.talremex.asta360.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toolbar;

import app.camera.preview.LocalVrDatabase;
import app.camera.preview.SessionManager;
import app.camera.vr.AdvancedFragment;
import app.camera.vr.BluetoothFragment;
import app.camera.vr.CloudFragment;
import app.camera.vr.HomeFragment;
import app.camera.vr.HotShareFragment;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The toolbar's drawer toggle and each drawer entry. */
@RunWith(RobolectricTestRunner.class)
public class Asta360MainActivityTest {

    @Rule
    public TestServer server = new TestServer();

    static Class<?> shown(Asta360MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the class of the fragment now in the content frame, after idling the looper so
        // pending transactions commit.
        return activity.getFragmentManager().findFragmentById(R.id.content_frame).getClass();
    }

    @Test
    public void drawerToggleOpensAndClosesAndEachEntryOpensItsScreen() {
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(true);
        new LocalVrDatabase(RuntimeEnvironment.getApplication()).addUser("email", "7", "Amy", "u7", "h.jpg", "20", "18");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Empty item lists and a user reply let the hot share and cloud screens load without
        // server errors.
        server.reply("getTopVRItems", "{\"all_items\":[]}");
        server.reply("getThumbVRItems", "{\"all_items\":[]}");
        server.reply("getUserInfo", "{\"success\":1,\"user\":{\"view_cnt\":\"3\",\"user_capacity\":\"20\",\"remaining\":\"18\","
                + "\"name\":\"Amy\",\"headshot\":\"h.jpg\"}}");
        Asta360MainActivity activity = Robolectric.buildActivity(Asta360MainActivity.class).setup().get();
        assertEquals(HomeFragment.class, shown(activity));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        View toggle = null;
        // The toggle is taken to be the last ImageButton among the toolbar's children.
        for (int index = 0; index < toolbar.getChildCount(); index++) {
            if (toolbar.getChildAt(index) instanceof ImageButton) toggle = toolbar.getChildAt(index);
        }
        View drawer = activity.findViewById(R.id.left_drawer);
        assertFalse(drawer.isShown());
        toggle.performClick();
        assertTrue(drawer.isShown());
        toggle.performClick();
        assertFalse(drawer.isShown());

        int[] entries = {R.id.nav_hot_share, R.id.nav_cloud, R.id.nav_bluetooth, R.id.nav_advanced, R.id.nav_home};
        Class<?>[] screens = {HotShareFragment.class, CloudFragment.class, BluetoothFragment.class, AdvancedFragment.class,
                HomeFragment.class};
        // Each entry is reached by opening the drawer first. Home comes last, so the loop ends on
        // the screen the activity started with.
        for (int index = 0; index < entries.length; index++) {
            toggle.performClick();
            activity.findViewById(entries[index]).performClick();
            assertEquals(screens[index], shown(activity));
            assertFalse(drawer.isShown());
        }
        // Opening hot share and cloud in the loop left their posts recorded: the default mode "0"
        // and the stored user's id "7".
        assertEquals("0", server.request("getTopVRItems").get("mode"));
        assertEquals("7", server.request("getThumbVRItems").get("user_id"));
        toggle.performClick();
        // The account entry starts an activity instead of changing the fragment.
        activity.findViewById(R.id.nav_account).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountMainActivity.class.getName(), next.getComponent().getClassName());
    }
}
