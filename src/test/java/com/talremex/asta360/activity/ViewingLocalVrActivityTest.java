/*
 * Covers the viewer for an item stored on the device. setUp writes six 64 x 64 frames of distinct
 * colours, adds a user row with folder "u7" and an item row pointing at the frames' folder, then
 * opens the viewer by item id. Menu actions go through the activity's listener. The tests check
 * deletion, the editor intent, the frame order in the exported GIF, and the upload sequence: a
 * space check, an already-uploaded check, one image post per frame and a final item post, with the
 * progress overlay hidden whenever an image post fails.
 */
package com.talremex.asta360.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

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

/** A local item's viewer and its menu: delete, edit, GIF export, upload. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewingLocalVrActivityTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * Each channel of every colour is either 0 or 255, so after JPEG and GIF loss a sampled pixel
     * still falls clearly on one side of 127 and its colour can be recovered.
     */
    private static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF};
    private File folder;
    private LocalVrDatabase db;
    private ViewingLocalVrActivity activity;

    @Before
    public void setUp() throws Exception {
        folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1700000000");
        PreviewVrActivityTest.writeFrames(folder, 64, COLORS);
        db = new LocalVrDatabase(RuntimeEnvironment.getApplication());
        // The user row's folder "u7" is expected in every image post below.
        db.addUser("1", "7", "Amy", "u7", "h.jpg", "20", "18");
        // The frame count 6 matches the six frames written above.
        db.addVr("1700000000", folder.getAbsolutePath(), "7", 6, "Vase", "Blue vase", "2024-05-01 10:00");
        activity = Robolectric.buildActivity(ViewingLocalVrActivity.class,
                new Intent().putExtra("vr_id", "1700000000")).setup().get();
    }

    private void menu(int id) {
        activity.menuItemClickListener.onMenuItemClick(new RoboMenuItem(id));
    }

    @Test
    public void showsItemAndDeleteRemovesRowAndFolder() {
        assertEquals("2024-05-01 10:00", ((TextView) activity.findViewById(R.id.TvLocalVrDate)).getText().toString());
        assertEquals("Blue vase", ((TextView) activity.findViewById(R.id.TvLocalVrDescription)).getText().toString());
        // Deleting removes the row and the folder before the menu call returns, so nothing is
        // waited for.
        menu(R.id.mode_delete);
        assertTrue(db.getAllRecords().isEmpty());
        assertFalse(folder.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editOpensEditorWithTheLocalItem() {
        menu(R.id.mode_edit);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditingVrActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("local", next.getStringExtra("vr_place"));
        assertEquals("1700000000", next.getStringExtra("vr_id"));
        assertEquals(folder.getAbsolutePath(), next.getStringExtra("vr_path"));
        assertEquals("Vase", next.getStringExtra("vr_title"));
        assertEquals("Blue vase", next.getStringExtra("vr_desc"));
    }

    @Test
    public void gifFramesFollowTheSortedListingBackwardsEveryOther() throws Exception {
        // listed out of name order, so an unsorted walk would scramble the frames
        File tmp = new File(folder, "tmp");
        // Each file is moved out to tmp and back, in the order given, so the folder is no longer
        // listed in name order.
        for (String name : new String[]{"04.jpg", "01.jpg", "06.jpg", "02.jpg", "05.jpg", "03.jpg"}) {
            new File(folder, name).renameTo(tmp);
            tmp.renameTo(new File(folder, name));
        }
        // The GIF is read from the public Downloads folder, which is created here so the export
        // has somewhere to write.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The export finishes within the menu call, since the file is opened straight afterwards
        // without a wait.
        menu(R.id.mode_gif);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        List<Integer> colors = new ArrayList<>();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(downloads, "1700000000.gif"))) {
            reader.setInput(in);
            for (int i = 0; i < reader.getNumImages(true); i++) {
                int c = reader.read(i).getRGB(32, 32);
                // Each channel of the pixel at (32, 32) is rounded to 0 or 255 at the 127
                // threshold; for example a sample of (250, 3, 10) becomes 0xFFFF0000, one of
                // COLORS.
                colors.add(0xFF000000 | ((c >> 16 & 0xFF) > 127 ? 0xFF0000 : 0) | ((c >> 8 & 0xFF) > 127 ? 0xFF00 : 0) | ((c & 0xFF) > 127 ? 0xFF : 0));
            }
        }
        // Going from the last sorted name back and taking every other frame gives 06, 04 and 02,
        // so six frames yield three.
        assertEquals(List.of(COLORS[5], COLORS[3], COLORS[1]), colors);
    }

    @Test
    public void uploadStopsWhenNoSpaceOrAlreadyUploaded() {
        // A remaining space of "0" ends the upload right after checkSpace, with the no-space
        // toast.
        server.reply("checkSpace", "{\"remaining\":\"0\"}");
        menu(R.id.mode_upload);
        assertEquals("7", server.request("checkSpace").get("user_id"));
        TestServer.waitFor(() -> "There's no remaining space".equals(ShadowToast.getTextOfLatestToast()));

        // With space left, the next step asks whether the folder was already uploaded; success 1
        // means it was, so no image is ever posted.
        server.reply("checkSpace", "{\"remaining\":\"3\"}");
        server.reply("checkVRUploaded", "{\"success\":1}");
        menu(R.id.mode_upload);
        assertEquals("1700000000", server.request("checkVRUploaded").get("vr_folder"));
        TestServer.waitFor(() -> "This item has existed".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.received.stream().noneMatch(f -> "vr_image".equals(f.get("type"))));
    }

    @Test
    public void uploadSendsImagesOneByOneThenTheItem() {
        server.reply("checkSpace", "{\"remaining\":\"3\"}");
        server.reply("checkVRUploaded", "{\"success\":0}");
        server.reply("vr_image", "{\"value\":\"success\"}");
        server.reply("addVRItem", "{\"success\":1}");
        menu(R.id.mode_upload);
        TestServer.waitFor(() -> "Upload success!".equals(ShadowToast.getTextOfLatestToast()));

        // Image posts are gathered in the order they arrived, which must be 01.jpg to 06.jpg, one
        // per frame.
        List<String> names = new ArrayList<>();
        for (Map<String, String> fields : server.received) {
            if (!"vr_image".equals(fields.get("type"))) continue;
            assertEquals("u7", fields.get("user_folder"));
            assertEquals("1700000000", fields.get("vr_folder_name"));
            names.add(fields.get("uploaded_file"));
        }
        assertEquals(List.of("file:01.jpg", "file:02.jpg", "file:03.jpg", "file:04.jpg", "file:05.jpg", "file:06.jpg"), names);
        // The final item post carries the owner, the frame count "6" and the title and description
        // from the local row.
        Map<String, String> item = server.request("addVRItem");
        assertEquals("7", item.get("user_id"));
        assertEquals("6", item.get("vr_nums"));
        assertEquals("Vase", item.get("vr_title"));
        assertEquals("Blue vase", item.get("vr_desc"));
    }

    @Test
    public void aRejectedMalformedOrFailedImageUploadHidesTheProgress() {
        server.reply("checkSpace", "{\"remaining\":\"3\"}");
        server.reply("checkVRUploaded", "{\"success\":0}");
        // Each of the three replies, including null, must end with a new toast and the overlay
        // gone.
        for (String reply : new String[]{"{\"value\":\"fail\"}", "{}", null}) {
            server.replies.put("vr_image", reply);
            // Counting toasts before the click lets the wait spot this round's toast even though
            // earlier rounds already showed some.
            int toasts = ShadowToast.shownToastCount();
            menu(R.id.mode_upload);
            TestServer.waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals(View.GONE, activity.findViewById(R.id.progressBarHolder).getVisibility());
        }
    }
}
