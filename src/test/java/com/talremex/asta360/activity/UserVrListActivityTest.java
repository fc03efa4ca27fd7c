/*
 * Checks the grid of one user's cloud items and the extras a tap passes to the shared viewer.
 * item(n) builds one JSON entry whose fields all come from n, so the extras expected for a tapped
 * position can be read straight off it.
 */
package com.talremex.asta360.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One user's items, and a tap opens the shared viewer with that item. */
@RunWith(RobolectricTestRunner.class)
public class UserVrListActivityTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * For n = 2 it gives id "2", vr_path "u9/f2", view_cnt "20", created_at "2024-02", vr_title
     * "T2", vr_id "v2" and vr_desc "D2", while vr_nums is always "16"; created_at only keeps this
     * form for single-digit n.
     */
    static String item(int n) {
        return "{\"id\":\"" + n + "\",\"vr_folder\":\"f" + n + "\",\"vr_path\":\"u9/f" + n + "\",\"view_cnt\":\"" + (10 * n)
                + "\",\"vr_nums\":\"16\",\"created_at\":\"2024-0" + n + "\",\"vr_title\":\"T" + n + "\",\"vr_id\":\"v" + n
                + "\",\"vr_desc\":\"D" + n + "\"}";
    }

    @Test
    public void listsUserItemsAndTapOpensViewer() {
        server.reply("getThumbVRItems", "{\"all_items\":[" + item(1) + "," + item(2) + "]}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserVrListActivity.class).putExtra("user_id", "9");
        final UserVrListActivity activity = Robolectric.buildActivity(UserVrListActivity.class, intent).setup().get();
        // The user id from the intent is posted with the list request.
        assertEquals("9", server.request("getThumbVRItems").get("user_id"));
        final GridView grid = activity.findViewById(R.id.user_vr_list_gridview);
        // The list fills in after the reply arrives, so the grid is waited on until its adapter
        // holds both items.
        TestServer.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);

        // Position 1 is the second item, so every extra must come from item(2): dbId takes the
        // JSON "id", vr_views takes "view_cnt" and vr_create takes "created_at", while user_id
        // comes from this screen's intent.
        grid.performItemClick(null, 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewingVrActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("u9/f2", next.getStringExtra("vr_path"));
        assertEquals("v2", next.getStringExtra("vr_id"));
        assertEquals("T2", next.getStringExtra("vr_title"));
        assertEquals("20", next.getStringExtra("vr_views"));
        assertEquals("16", next.getStringExtra("vr_nums"));
        assertEquals("2", next.getStringExtra("dbId"));
        assertEquals("2024-02", next.getStringExtra("vr_create"));
        assertEquals("9", next.getStringExtra("user_id"));
    }
}
