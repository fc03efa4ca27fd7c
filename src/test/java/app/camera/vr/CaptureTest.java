/*
 * Plays capture sessions end to end: a stored turntable and a 16-shot setting, a shadow GATT
 * connection offering notify and write characteristics, and a camera that returns a real JPEG.
 * Each test taps the aperture or shutter icon, reads back the latest bytes written to the
 * turntable and feeds "END" notifications, each of which leads to the next picture being saved.
 * The checks cover a full set of 16 opening PreviewVrActivity, and a set's folder being removed
 * when it is stopped, disconnected, paused or left without a camera.
 */
package app.camera.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;

import app.camera.preview.GattUuids;
import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;
import com.talremex.asta360.activity.Asta360MainActivity;
import com.talremex.asta360.activity.PreviewVrActivity;
import com.talremex.asta360.config.ApiConfig;
import com.talremex.asta360.helper.BluetoothLeService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** A set of 16 shot with the turntable over BLE, and the shutter's states; turntable and camera played by shadows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CaptureTest.JpegCamera.class)
public class CaptureTest {

    /** Robolectric's camera hands the picture callback an empty array; this one hands it a 400x300 JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The real Camera object is handed back to the picture callback, as the platform does.
         */
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    /**
     * The address stored as the turntable, and the device whose GATT connection the tests drive.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    Application app;
    ActivityController<Asta360MainActivity> controller;
    CameraFragment fragment = new CameraFragment();
    BluetoothGatt gatt;
    BluetoothGattCharacteristic notify;

    @Before
    public void connectTurntable() {
        app = RuntimeEnvironment.getApplication();
        LocalVrDatabase db = new LocalVrDatabase(app);
        // The stored device and the settings "16" and "0" are in place before the activity is
        // built and the fragment is shown.
        db.saveDevice("Asta360 Turntable6", ADDRESS);
        db.saveAdvancedSettings("16", "0");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        HomeFragmentTest.readyForCamera(app);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Asta360 Turntable6");
        controller = Robolectric.buildActivity(Asta360MainActivity.class).setup();
        controller.get().showFragment(fragment);
        HomeFragmentTest.shown(controller.get());

        // The first GATT opened on the device is the connection made while the fragment was shown.
        // The test then builds by hand the service it should find: a notify characteristic
        // carrying the Client Characteristic Configuration descriptor, which is used to turn on
        // notifications, and a write characteristic that receives the commands.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.NOTIFY_UUID), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CCC_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GattUuids.WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(gatt).addDiscoverableService(service);
        // The connection is reported by hand through the GATT callback once the service is
        // discoverable.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        HomeFragmentTest.shown(controller.get());
    }

    String written() {
        StringBuilder hex = new StringBuilder();
        // Each byte of the latest write becomes two uppercase hex digits, so a two-byte write
        // reads as four characters, such as "A44A".
        for (byte b : shadowOf(gatt).getLatestWrittenBytes()) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    void tap(int id) {
        controller.get().findViewById(id).performClick();
    }

    /** The turntable reports a finished step; waits until the picture it triggers is on disk. */
    File end(int shot) {
        // The "END" notification from the turntable triggers the next picture. The lambda returns
        // the file, for example 01.jpg for shot 1, only once it decodes, so a file that exists but
        // is not yet a complete JPEG does not count as done.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, "END".getBytes());
        return TestServer.waitFor(() -> {
            File picture = new File(fragment.vrFolderFile, String.format("%02d.jpg", shot));
            return BitmapFactory.decodeFile(picture.getPath()) != null ? picture : null;
        });
    }

    @Test
    public void apertureShootsASetOf16AndOpensThePreview() {
        // Before each picture, the latest write is the 16-shot command. After the 16th, the latest
        // write is A44A, the folder under the external files directory holds 16 files, and
        // PreviewVrActivity starts with the folder, the count "16" and a creation time shaped
        // yyyy/MM/dd HH:mm:ss.
        tap(R.id.IvAperture);
        for (int shot = 1; shot <= 16; shot++) {
            assertEquals(ApiConfig.SHOT_COMMAND_16, written());
            Bitmap picture = BitmapFactory.decodeFile(end(shot).getPath());
            assertEquals(640, picture.getWidth());
            assertEquals(640, picture.getHeight());
        }
        assertEquals("A44A", written());
        assertEquals(16, fragment.vrFolderFile.list().length);
        assertEquals(new File(controller.get().getExternalFilesDir(null), fragment.vrFolder), fragment.vrFolderFile);

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PreviewVrActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(fragment.vrFolder, next.getStringExtra("vr_folder"));
        assertEquals("16", next.getStringExtra("vr_number"));
        assertTrue(next.getStringExtra("create_at").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void shutterTurnsStopsAndDiscardsARunningOrOrphanedSet() {
        // The shutter icon alone writes A55A11000010B3, and a second tap writes A44A.
        tap(R.id.IvCircle);
        assertEquals("A55A11000010B3", written());
        tap(R.id.IvCircle);
        assertEquals("A44A", written());

        // Stopping a set two pictures in writes A44A and removes that set's folder.
        tap(R.id.IvAperture);
        end(1);
        end(2);
        tap(R.id.IvCircle);
        assertEquals("A44A", written());
        assertFalse(fragment.vrFolderFile.exists());

        // After a disconnect in the middle of a set, a shutter tap still removes the orphaned
        // folder and clears isShooting.
        tap(R.id.IvAperture);
        end(1);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        HomeFragmentTest.shown(controller.get());
        tap(R.id.IvCircle);
        assertFalse(fragment.vrFolderFile.exists());
        assertFalse(fragment.isShooting);
    }

    @Test
    public void leavingTheScreenStopsTheTurntableAndDiscardsTheSet() {
        tap(R.id.IvAperture);
        end(1);
        // Pausing in the middle of a set writes A44A to the turntable and removes the partial
        // folder.
        controller.pause();
        assertEquals("A44A", written());
        assertFalse(fragment.vrFolderFile.exists());
    }

    @Test
    public void stoppingANewSetBeforeItsFirstPictureKeepsTheFinishedSet() {
        tap(R.id.IvAperture);
        for (int shot = 1; shot <= 16; shot++) end(shot);
        // The finished folder is kept aside before a new set starts. Stopping the new set before
        // its first picture leaves the finished set's 16 files in place.
        File finished = fragment.vrFolderFile;
        tap(R.id.IvAperture);
        tap(R.id.IvCircle);
        assertEquals(16, finished.list().length);
    }

    @Test
    public void apertureWithoutACameraStartsNoSet() {
        // The camera permission is withdrawn while the activity is stopped. After restart and
        // resume, the aperture tap does not set isShooting.
        controller.pause().stop();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        controller.restart().resume();
        tap(R.id.IvAperture);
        assertFalse(fragment.isShooting);
    }
}
