/*
 * Drives the title-and-description editor through its save button for both storage places and
 * checks where each edit lands. editAndSave opens the screen from intent extras, overwrites both
 * fields and presses save, so the two tests differ only in the "vr_place" extra and in what they
 * inspect afterwards: the rows in the local database, or the form fields posted to the test
 * server.
 */
package com.talremex.asta360.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Edit an item's title and description, local or cloud. */
@RunWith(RobolectricTestRunner.class)
public class EditingVrActivityTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * Opens the editor for id "v1" with an old title and description, confirms the title field was
     * filled from the "vr_title" extra rather than left blank, then replaces both fields and
     * presses save; the caller decides what the save should have done.
     */
    static EditingVrActivity editAndSave(String place) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditingVrActivity.class).putExtra("vr_place", place)
                .putExtra("vr_id", "v1").putExtra("vr_title", "Old").putExtra("vr_desc", "Old desc");
        EditingVrActivity activity = Robolectric.buildActivity(EditingVrActivity.class, intent).setup().get();
        assertEquals("Old", ((EditText) activity.findViewById(R.id.EtEditVrTitle)).getText().toString());
        ((EditText) activity.findViewById(R.id.EtEditVrTitle)).setText("Vase");
        ((EditText) activity.findViewById(R.id.EtEditVrDesc)).setText("Blue vase");
        activity.findViewById(R.id.BtnSaveEditVr).performClick();
        return activity;
    }

    @Test
    public void localEditUpdatesDatabaseAndFinishes() {
        LocalVrDatabase db = new LocalVrDatabase(RuntimeEnvironment.getApplication());
        // A second row is added so the test can prove the update touches only the row whose id is
        // "v1" and leaves "v0" as it was.
        db.addVr("v0", "/f0", "7", 16, "Other", "Other desc", "2024");
        db.addVr("v1", "/f1", "7", 16, "Old", "Old desc", "2024");
        EditingVrActivity activity = editAndSave("local");
        assertTrue(activity.isFinishing());
        assertEquals("Vase", db.getVrDetails("v1").get("vr_title"));
        assertEquals("Blue vase", db.getVrDetails("v1").get("vr_description"));
        assertEquals("Other", db.getVrDetails("v0").get("vr_title"));
        // An empty request list shows that a local edit never reaches the network.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void cloudEditPostsUpdateAndFinishesOnReply() {
        final EditingVrActivity activity = editAndSave("cloud");
        Map<String, String> sent = server.request("updateVRItem");
        assertEquals("v1", sent.get("vr_id"));
        assertEquals("Vase", sent.get("vr_title"));
        assertEquals("Blue vase", sent.get("vr_desc"));
        // no reply given: the server error is shown and the screen stays; with a reply it finishes
        TestServer.waitFor(() -> ShadowToast.shownToastCount() == 1);
        // Without a reply the screen must still be open after the error toast.
        assertFalse(activity.isFinishing());
        server.reply("updateVRItem", "{\"success\":1}");
        // A second press sends the update again, this time answered with success 1, and only then
        // does the screen finish.
        activity.findViewById(R.id.BtnSaveEditVr).performClick();
        TestServer.waitFor(activity::isFinishing);
    }
}
