/*
 * Covers the viewer for an item stored on the server. setUp queues the like count and the item
 * details before opening the screen, because both are requested during startup; the extras carry
 * the item's path "u7/1700000000", its frame count 3 and its owner "7". The menu helper calls the
 * activity's listener directly with a RoboMenuItem, so no menu has to be inflated. The tests check
 * the fetched title, description and likes, downloading the frames into a local item with a retry
 * after a missing frame, the share and edit intents, and a delete that finishes the screen only on
 * success "1".
 */
package com.talremex.asta360.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** A cloud item's viewer (likes, title, description) and its menu: download, share, edit, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewingCloudVrActivityTest {

    @Rule
    public TestServer server = new TestServer();

    private ViewingCloudVrActivity activity;

    @Before
    public void setUp() {
        // Both replies must be queued before buildActivity, since the screen requests them while
        // it starts.
        server.reply("GetTotalLikes", "{\"totallikes\":5}");
        server.reply("getOneVRItems", "{\"success\":1,\"vr_title\":\"Vase 2\",\"vr_desc\":\"Blue vase, renamed\"}");
        Intent intent = new Intent().putExtra("vr_folder", "1700000000").putExtra("vr_path", "u7/1700000000")
                .putExtra("vr_views", "12").putExtra("vr_nums", "3").putExtra("user_id", "7").putExtra("vr_title", "Vase")
                .putExtra("vr_id", "v1").putExtra("vr_desc", "Blue vase").putExtra("vr_create", "2024-05-01");
        activity = Robolectric.buildActivity(ViewingCloudVrActivity.class, intent).setup().get();
    }

    private void menu(int id) {
        // Calling the listener directly runs the same branch a tap on that menu entry would.
        activity.menuItemListener.onMenuItemClick(new RoboMenuItem(id));
    }

    @Test
    public void showsServerItemAndDownloadsAllFramesToALocalItem() {
        assertEquals("v1", server.request("GetTotalLikes").get("vr_id"));
        assertEquals("v1", server.request("getOneVRItems").get("vr_id"));
        // The server's details replace the extras: the description and the action bar title "Vase
        // 2" replace the intent's "Blue vase" and "Vase".
        TestServer.waitFor(() -> "Blue vase, renamed".equals(((TextView) activity.findViewById(R.id.TvCloudVrDescription)).getText().toString()));
        assertEquals("Vase 2", activity.getActionBar().getTitle().toString());
        TestServer.waitFor(() -> "5".equals(((TextView) activity.findViewById(R.id.CloudTvVrHeart)).getText().toString()));

        // Frames are served under /images/ plus the vr_path, named 01.jpg to 03.jpg to match
        // vr_nums "3".
        for (int i = 1; i <= 3; i++) {
            server.files.put(String.format("/images/u7/1700000000/%02d.jpg", i), PreviewVrActivityTest.jpeg(640, 0xFF00FF00));
        }
        menu(R.id.mode_download);
        TestServer.waitFor(() -> "Item saved".equals(ShadowToast.getTextOfLatestToast()));
        File folder = new File(activity.getExternalFilesDir(null), "1700000000");
        for (String name : new String[]{"01.jpg", "02.jpg", "03.jpg"}) {
            assertEquals(640, BitmapFactory.decodeFile(new File(folder, name).getPath()).getWidth());
        }
        // The new row is keyed by the folder name and stores the absolute folder path, the frame
        // count "3" and the title fetched from the server.
        HashMap<String, String> item = new LocalVrDatabase(RuntimeEnvironment.getApplication()).getVrDetails("1700000000");
        assertEquals(folder.getAbsolutePath(), item.get("vr_folder"));
        assertEquals("3", item.get("vr_number"));
        assertEquals("Vase 2", item.get("vr_title"));

        // Downloading the same folder again is refused at once with "Item existed" and adds no
        // second row.
        menu(R.id.mode_download);
        assertEquals("Item existed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new LocalVrDatabase(RuntimeEnvironment.getApplication()).getAllRecords().size());
    }

    @Test
    public void aMissingFrameSavesNoItemAndARetryDownloadsIt() {
        // 02.jpg is left out, so the download must fail as a whole and store no row even though
        // two frames exist.
        server.files.put("/images/u7/1700000000/01.jpg", PreviewVrActivityTest.jpeg(64, 0xFF00FF00));
        server.files.put("/images/u7/1700000000/03.jpg", PreviewVrActivityTest.jpeg(64, 0xFF00FF00));
        menu(R.id.mode_download);
        TestServer.waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        LocalVrDatabase db = new LocalVrDatabase(RuntimeEnvironment.getApplication());
        assertTrue(db.getAllRecords().isEmpty());
        // Once 02.jpg is served, the same menu action completes; the earlier failure leaves
        // nothing that blocks a retry.
        server.files.put("/images/u7/1700000000/02.jpg", PreviewVrActivityTest.jpeg(64, 0xFF00FF00));
        menu(R.id.mode_download);
        TestServer.waitFor(() -> "Item saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, db.getAllRecords().size());
    }

    @Test
    public void shareAndEditStartTheirScreens() {
        menu(R.id.mode_share);
        // Sharing goes through a chooser whose wrapped send intent carries text ending in the item
        // id "v1".
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("v1"));

        // Editing opens the editor in cloud mode with the item id, folder and owner the update
        // needs.
        menu(R.id.mode_cloud_edit);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditingVrActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("cloud", edit.getStringExtra("vr_place"));
        assertEquals("v1", edit.getStringExtra("vr_id"));
        assertEquals("1700000000", edit.getStringExtra("vr_folder"));
        assertEquals("7", edit.getStringExtra("user_id"));
    }

    @Test
    public void deleteFinishesOnlyOnSuccessOne() {
        // success arrives as the string "0"; the screen shows "Fail!" and stays open.
        server.reply("deleteVRItem", "{\"success\":\"0\"}");
        menu(R.id.mode_cloud_delete);
        // The delete request names the owner, the item id and the folder to remove.
        Map<String, String> sent = server.request("deleteVRItem");
        assertEquals("7", sent.get("user_id"));
        assertEquals("v1", sent.get("vr_id"));
        assertEquals("1700000000", sent.get("del_folder"));
        TestServer.waitFor(() -> "Fail!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        // Only the reply "1" finishes the screen.
        server.reply("deleteVRItem", "{\"success\":\"1\"}");
        menu(R.id.mode_cloud_delete);
        TestServer.waitFor(activity::isFinishing);
    }
}
