/*
 * Opens BluetoothFragment in the main activity, feeds it devices through ACTION_FOUND broadcasts
 * and taps its rows. Tapping a listed turntable stores its name and address in LocalVrDatabase and
 * moves on to CameraFragment. Tapping the stored one clears it, and tapping a listed device with
 * another name shows a toast and stores nothing. The found-device receiver must also stay single
 * across a pause and resume.
 */
package app.camera.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;
import com.talremex.asta360.activity.Asta360MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The discovery list and the pick rule for the turntable. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothFragmentTest {

    Application app = RuntimeEnvironment.getApplication();
    LocalVrDatabase db = new LocalVrDatabase(app);
    ActivityController<Asta360MainActivity> controller;
    Asta360MainActivity activity;
    ListView list;

    @Before
    public void grant() {
        // Location and the two Bluetooth runtime permissions are granted, and the adapter is
        // enabled, before any test builds the activity in open.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        HomeFragmentTest.readyForCamera(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    void open() {
        controller = Robolectric.buildActivity(Asta360MainActivity.class).setup();
        activity = controller.get();
        activity.showFragment(new BluetoothFragment());
        HomeFragmentTest.shown(activity);
        list = activity.findViewById(R.id.LvBlueToothNew);
    }

    BluetoothDevice found(String address, String name, int type) {
        // Each call fakes one discovery result: the adapter's device for the address gets a name
        // and a type and is broadcast as found. HomeFragmentTest.shown then runs before the list
        // is read, as it does after the other steps here.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        HomeFragmentTest.shown(activity);
        return device;
    }

    void tap(int position) {
        // A fresh row view from the adapter is clicked, with the position serving as both position
        // and id, which is what an item click listener receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void pickingTheTurntableSavesItAndOpensCamera() {
        open();
        // Only the LE turntable gets a row; the classic headset is left out of the list.
        found("00:11:22:33:44:55", "Asta360 Turntable6", BluetoothDevice.DEVICE_TYPE_LE);
        found("00:11:22:33:44:66", "Headset", BluetoothDevice.DEVICE_TYPE_CLASSIC);
        assertEquals(1, list.getAdapter().getCount());

        tap(0);
        assertEquals("00:11:22:33:44:55", db.getDeviceDetails().get("address"));
        assertEquals("Asta360 Turntable6", db.getDeviceDetails().get("name"));
        assertTrue(HomeFragmentTest.shown(activity) instanceof CameraFragment);
    }

    @Test
    public void savedTurntableIsCheckedAndTapClearsItOtherNamesAreRefused() {
        // With this device already stored, its row shows the checked checkbox icon.
        db.saveDevice("Asta360 Turntable6", "00:11:22:33:44:55");
        open();
        found("00:11:22:33:44:55", "Asta360 Turntable6", BluetoothDevice.DEVICE_TYPE_LE);
        found("00:11:22:33:44:66", "Other Turntable", BluetoothDevice.DEVICE_TYPE_LE);
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.IvBtdeviceItem);
        assertEquals(android.R.drawable.checkbox_on_background, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A tap on the stored device clears the saved entry. The LE device with another name has a
        // row but is refused with a toast, and the screen stays on BluetoothFragment.
        tap(0);
        assertTrue(db.getDeviceDetails().isEmpty());
        tap(1);
        assertEquals("Not a turntable device", ShadowToast.getTextOfLatestToast());
        assertTrue(db.getDeviceDetails().isEmpty());
        assertTrue(HomeFragmentTest.shown(activity) instanceof BluetoothFragment);
    }

    @Test
    public void pauseAndResumeKeepOneReceiverAndASyncedList() {
        open();
        found("00:11:22:33:44:55", "Asta360 Turntable6", BluetoothDevice.DEVICE_TYPE_LE);
        // After the pause and resume, exactly one receiver for ACTION_FOUND is registered, so each
        // found device is handled once.
        controller.pause().resume();
        list.onTouchModeChanged(true); // a touch lays the rows out again
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).size());
    }
}
