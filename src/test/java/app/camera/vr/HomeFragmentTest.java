/*
 * Checks the home screen that the main activity shows for a logged-in user. LocalVrDatabase rows
 * become grid cells, each cell's thumbnail is read from the 01.jpg in that row's folder, and a tap
 * starts ViewingLocalVrActivity with the row's id. Native graphics mode encodes and decodes the
 * JPEGs for real, so image sizes can be checked. The helpers readyForCamera and shown prepare what
 * the camera screen needs and report which fragment fills the content frame.
 */
package app.camera.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toolbar;

import app.camera.preview.LocalVrDatabase;
import app.camera.preview.SessionManager;

import com.talremex.asta360.R;
import com.talremex.asta360.activity.Asta360MainActivity;
import com.talremex.asta360.activity.ViewingLocalVrActivity;
import com.talremex.asta360.helper.BluetoothLeService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The home grid of local captures, its thumbnails, tap to view, camera action and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeFragmentTest {

    /** Logged in, camera permitted, and the turntable service bound as the camera screen needs. */
    static void readyForCamera(Application app) {
        new SessionManager(app).setLogin(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Binding BluetoothLeService through the shadow hands back the binder of a service
        // Robolectric built, so the camera screen can bind without a running service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
    }

    static Fragment shown(Asta360MainActivity activity) {
        // Idling the main looper first lets pending fragment transactions commit, so the fragment
        // found is the one now shown.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void gridShowsEachItemsOwnThumbnailAndTapOpensIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalVrDatabase db = new LocalVrDatabase(app);
        for (int n = 0; n < 11; n++) {
            File folder = new File(app.getFilesDir(), "vr" + n);
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(folder, "01.jpg"))) {
                // Each folder gets a thumbnail of its own size, 10 + n pixels square. Item 10's is
                // therefore 20 wide, and a cell showing another item's picture would fail the
                // width check.
                Bitmap.createBitmap(10 + n, 10 + n, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // All rows belong to user "7" with 16 images each; only the id, folder and title
            // differ.
            db.addVr("id" + n, folder.getPath(), "7", 16, "t" + n, "d", "2024/01/01 10:00:00");
        }
        new SessionManager(app).setLogin(true);
        Asta360MainActivity activity = Robolectric.buildActivity(Asta360MainActivity.class).setup().get();
        assertTrue(shown(activity) instanceof HomeFragment);

        GridView grid = activity.findViewById(R.id.home_gridview);
        assertEquals(11, grid.getAdapter().getCount());
        // Calling getView with a null convertView builds a fresh cell for position 10, the last of
        // the 11.
        ImageView cell = (ImageView) grid.getAdapter().getView(10, null, grid).findViewById(R.id.objvr_grid_item_image);
        assertEquals(20, ((BitmapDrawable) cell.getDrawable()).getBitmap().getWidth());

        grid.performItemClick(cell, 10, 10);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewingLocalVrActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("id10", viewer.getStringExtra("vr_id"));
    }

    @Test
    public void gridHoldsMoreThanAHundredItems() {
        Application app = RuntimeEnvironment.getApplication();
        LocalVrDatabase db = new LocalVrDatabase(app);
        // These folders do not exist, so no thumbnails load; the test only counts rows and checks
        // the tap on the 101st.
        for (int n = 0; n < 101; n++) db.addVr("id" + n, "/vr" + n, "7", 16, "t", "d", "2024/01/01 10:00:00");
        new SessionManager(app).setLogin(true);
        Asta360MainActivity activity = Robolectric.buildActivity(Asta360MainActivity.class).setup().get();
        shown(activity);
        GridView grid = activity.findViewById(R.id.home_gridview);
        assertEquals(101, grid.getAdapter().getCount());
        grid.performItemClick(null, 100, 100);
        assertEquals("id100", shadowOf(activity).getNextStartedActivity().getStringExtra("vr_id"));
    }

    @Test
    public void cameraActionOpensCameraAndBackReturnsHome() {
        Application app = RuntimeEnvironment.getApplication();
        readyForCamera(app);
        Asta360MainActivity activity = Robolectric.buildActivity(Asta360MainActivity.class).setup().get();
        shown(activity);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only when the menu item's action was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_camera, 0));
        assertTrue(shown(activity) instanceof CameraFragment);
        // Back as Activity.onBackPressed does it first (Robolectric's shadow of it only finishes)
        assertTrue(activity.getFragmentManager().popBackStackImmediate());
        assertTrue(shown(activity) instanceof HomeFragment);
    }
}
