/*
 * Opens CameraFragment in the main activity and checks what it puts in the preview container: a
 * CameraPreview sharing the fragment's camera, a grid overlay and a grid toggle icon. The EV
 * slider's 0..100 progress is mapped onto the camera's exposure range. Without the camera
 * permission, the fragment requests it and opens the camera from the grant result. Its sensor
 * listener follows the activity's pause and resume, and a shutter tap starts no capture when only
 * a GATT connection has been announced.
 */
package app.camera.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import app.camera.preview.CameraPreview;
import app.camera.preview.GridOverlayView;

import com.talremex.asta360.R;
import com.talremex.asta360.activity.Asta360MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

/**
 * The camera screen shows the preview, toggles the grid and maps the EV slider onto
 * exposure; without the camera permission it asks for it and opens the camera once granted.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraFragmentTest {

    Application app = RuntimeEnvironment.getApplication();
    Asta360MainActivity activity;

    CameraFragment open() {
        HomeFragmentTest.readyForCamera(app);
        activity = Robolectric.buildActivity(Asta360MainActivity.class).setup().get();
        CameraFragment fragment = new CameraFragment();
        activity.showFragment(fragment);
        HomeFragmentTest.shown(activity);
        return fragment;
    }

    @Test
    public void previewGridToggleAndEvSlider() {
        CameraFragment fragment = open();

        ViewGroup preview = activity.findViewById(R.id.previewCamera);
        // Child 0 of the container is the preview, built around the same Camera object the
        // fragment opened, and preview has started on it.
        assertSame(fragment.camera, ((CameraPreview) preview.getChildAt(0)).camera);
        assertTrue(shadowOf(fragment.camera).isPreviewing());

        // Children 1 and 2 are wrappers whose first children are the overlay and its toggle icon.
        // The first click shows the grid and the second hides it again.
        View grid = ((ViewGroup) preview.getChildAt(1)).getChildAt(0);
        View gridIcon = ((ViewGroup) preview.getChildAt(2)).getChildAt(0);
        assertTrue(grid instanceof GridOverlayView);
        gridIcon.performClick();
        assertEquals(View.VISIBLE, grid.getVisibility());
        gridIcon.performClick();
        assertEquals(View.INVISIBLE, grid.getVisibility());

        // the shadow camera's exposure range is -6..6
        int[][] progressToBias = {{0, -6}, {75, 3}, {100, 6}};
        // The three pairs fit bias = -6 + progress * 12 / 100, so 75 gives -6 + 9 = 3 and 100
        // gives 6.
        for (int[] pair : progressToBias) {
            fragment.evSlider.setProgress(pair[0]);
            assertEquals(pair[1], fragment.camera.getParameters().getExposureCompensation());
        }
    }

    @Test
    public void withoutPermissionAsksForCameraThenOpensItOnGrant() {
        HomeFragmentTest.readyForCamera(app);
        // With CAMERA denied, the fragment opens no camera and asks for that one permission.
        // Robolectric records the request as an activity started for result, and its intent
        // carries the requested names.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        Asta360MainActivity activity = Robolectric.buildActivity(Asta360MainActivity.class).setup().get();
        CameraFragment fragment = new CameraFragment();
        activity.showFragment(fragment);
        HomeFragmentTest.shown(activity);
        assertNull(fragment.camera);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked);
        // Moving the slider while there is no camera must not fail.
        fragment.evSlider.setProgress(75);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered as the permission request's result, after which the fragment has
        // an open camera in preview that the slider now reaches.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        assertTrue(shadowOf(fragment.camera).isPreviewing());
        fragment.evSlider.setProgress(100);
        assertEquals(6, fragment.camera.getParameters().getExposureCompensation());
    }

    @Test
    public void orientationSensorStopsAndStartsWithTheScreen() {
        HomeFragmentTest.readyForCamera(app);
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // An accelerometer is added so the fragment has a sensor to listen to. Its single listener
        // is removed when the activity pauses and stops, and it is back after restart and resume.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<Asta360MainActivity> controller = Robolectric.buildActivity(Asta360MainActivity.class).setup();
        controller.get().showFragment(new CameraFragment());
        HomeFragmentTest.shown(controller.get());
        assertEquals(1, shadowOf(sensors).getListeners().size());
        controller.pause().stop();
        assertEquals(0, shadowOf(sensors).getListeners().size());
        controller.restart().resume();
        assertEquals(1, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void shutterBeforeServiceDiscoveryStartsNothing() {
        CameraFragment fragment = open();
        // Only the connected broadcast is sent, with no service discovery, so a shutter tap must
        // not start capturing.
        app.sendBroadcast(new Intent("com.example.bluetooth.le.ACTION_GATT_CONNECTED"));
        HomeFragmentTest.shown(activity);
        activity.findViewById(R.id.IvCircle).performClick();
        assertFalse(fragment.isCapturing);
    }
}
