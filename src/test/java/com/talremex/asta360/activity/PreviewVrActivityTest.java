/*
 * Covers the preview screen shown for a freshly captured set of frames. setUp writes two solid 640
 * x 640 JPEG frames into a folder under the app's external files directory and opens the preview
 * with that folder name, the frame count "2" and a date. One test leaves, where a confirm dialog
 * decides whether the folder is deleted; the other continues to the finish form, which saves a
 * database row, after which both frames must still decode at 640 x 640. jpeg and writeFrames are
 * static so the viewer tests can reuse them.
 */
package com.talremex.asta360.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Preview a fresh set, leave it (confirm deletes) or finish it (crop, save to the database). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewVrActivityTest {

    private File folder;
    private PreviewVrActivity activity;

    /** A solid size x size JPEG. */
    public static byte[] jpeg(int size, int color) {
        // eraseColor fills every pixel with the one ARGB colour, so a reader can tell frames apart
        // by sampling any single pixel.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Writes frames 01..colors.length as solid JPEGs. */
    static void writeFrames(File folder, int size, int... colors) throws Exception {
        // mkdirs must come first because Files.write does not create missing parent folders; for
        // two colours the names are 01.jpg and 02.jpg, padded to two digits so name order and
        // frame order agree up to 99 frames.
        folder.mkdirs();
        for (int i = 0; i < colors.length; i++) {
            Files.write(new File(folder, String.format("%02d.jpg", i + 1)).toPath(), jpeg(size, colors[i]));
        }
    }

    @Before
    public void setUp() throws Exception {
        // The folder name matches the "vr_folder" extra, and the leave test relies on the activity
        // deleting exactly this folder.
        folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1700000000");
        writeFrames(folder, 640, 0xFFFF0000, 0xFF00FF00);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewVrActivity.class)
                .putExtra("vr_folder", "1700000000").putExtra("vr_number", "2").putExtra("create_at", "2024-05-01 10:00");
        activity = Robolectric.buildActivity(PreviewVrActivity.class, intent).setup().get();
    }

    @Test
    public void leaveAsksFirstThenDeletesTheSet() {
        assertEquals("2024-05-01 10:00", ((TextView) activity.findViewById(R.id.TvVrPreviewDate)).getText().toString());
        activity.findViewById(R.id.BtLeavePreview).performClick();
        // The negative button must keep both the folder and the screen; idle runs the work the
        // click posted to the main looper before anything is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(folder.exists());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.BtLeavePreview).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button deletes the whole folder and closes the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(folder.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void continueAndSaveCropsFramesAndStoresTheItem() {
        activity.findViewById(R.id.BtContinuePreview).performClick();
        assertEquals("2024-05-01 10:00", ((TextView) activity.findViewById(R.id.TvVrFinishDate)).getText().toString());
        ((EditText) activity.findViewById(R.id.EtVrFinishTitle)).setText("Vase");
        ((EditText) activity.findViewById(R.id.EtVrFinishDescription)).setText("Blue vase");
        activity.findViewById(R.id.BtContinueVrFinish).performClick();
        // Saving completes after the click returns, so finishing is waited for before the database
        // is read.
        TestServer.waitFor(activity::isFinishing);

        // get(0) works because this row is the only one the test has stored.
        HashMap<String, String> item = new LocalVrDatabase(RuntimeEnvironment.getApplication()).getAllRecords().get(0);
        assertEquals("1700000000", item.get("vr_id"));
        assertEquals("Vase", item.get("vr_title"));
        assertEquals("Blue vase", item.get("vr_description"));
        assertEquals("2", item.get("vr_number"));
        // vr_folder holds the absolute path, not the bare folder name passed in the intent.
        assertEquals(folder.getAbsolutePath(), item.get("vr_folder"));
        // Both frames must still decode at their full 640 x 640 size after the save.
        for (String name : new String[]{"01.jpg", "02.jpg"}) {
            Bitmap frame = BitmapFactory.decodeFile(new File(folder, name).getPath());
            assertEquals(640, frame.getWidth());
            assertEquals(640, frame.getHeight());
        }
    }
}
