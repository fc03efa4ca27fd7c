/*
 * Runs a camera screen that pairs the phone's preview with a Bluetooth LE device to shoot numbered
 * photo sets. Binding BluetoothLeService and registering gattReceiver bring in connection,
 * service-discovery and data broadcasts. Discovery caches the write and notify characteristics,
 * sets servicesReady and arms the aperture button. A manual set sends shotCommand, and each "END"
 * notification takes a picture whose callback scales, crops and saves it into a per-set folder,
 * then either sends the next command or, after shotsPerSet pictures, stops the device and opens
 * PreviewVrActivity. The shutter button also toggles a continuous capture mode, and the lifecycle
 * methods release the camera and stop any shot in progress.
 */
package app.camera.vr;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.talremex.asta360.config.ApiConfig;
import app.camera.preview.CameraPreview;
import app.camera.preview.CoverView;
import app.camera.preview.GattUuids;
import app.camera.preview.GridOverlayView;
import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;
import com.talremex.asta360.activity.PreviewVrActivity;
import com.talremex.asta360.helper.BluetoothLeService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * All state lives in public fields shared by the lifecycle methods, the Bluetooth callbacks and
 * the click listeners, and all of them run on the main thread except SaveImageTask's background
 * work.
 */
@SuppressWarnings("deprecation")
public class CameraFragment extends Fragment {

    // Open / Close connection
    public boolean isConnected = false;
    /**
     * True while continuous capture, started from the shutter button, is running. Only the shutter
     * listener sets it, and only when isShooting is false.
     */
    public boolean isCapturing = false;
    /**
     * True during a manual set started by startListener. Because startListener requires
     * isCapturing to be false, the two flags are never set together by the shown code.
     */
    public boolean isShooting = false;
    /**
     * Set once cacheServices has run. Until then writeCharacteristic may still be null, so every
     * path that sends a command during idle checks this first.
     */
    public boolean servicesReady = false;
    /**
     * One-based number of the picture being awaited in the current set: 1 when a set starts, 0
     * when idle.
     */
    public int shotCount = 0;

    public Camera camera;
    public Camera.Parameters cameraParams;
    public CameraPreview cameraPreview;
    public FrameLayout previewCoverFrame;
    public FrameLayout previewContainer;
    public CoverView previewOverlay;
    public ImageView shutterButton; // 影像 circle shot
    /**
     * deviceStore and settingsStore are separate LocalVrDatabase instances on the same application
     * context; one supplies the paired device, the other the shot settings.
     */
    public LocalVrDatabase deviceStore;
    public LocalVrDatabase settingsStore;
    public HashMap deviceInfo;
    /**
     * Holds 1 (portrait) or 2 (landscape) once the orientation listener has fired, and 0 before
     * that; pictureCallback rotates only on 1.
     */
    public int orientation;
    public String deviceAddress;

    /**
     * Last exposure compensation index passed to the preview, computed from the slider position.
     */
    public int evBias = 0;
    public SeekBar evSlider;
    public Boolean evVisible = false;
    public Boolean gridVisible = false;

    public OrientationEventListener orientationListener;
    /**
     * Characteristics grouped per GATT service, rebuilt on each discovery by cacheServices.
     */
    public ArrayList<ArrayList<BluetoothGattCharacteristic>> serviceCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    public BluetoothLeService bleService;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic writeCharacteristic;

    // Parses the GATT UUID strings when the class is loaded
    static {
        // Parsing at class load means a malformed UUID string would throw IllegalArgumentException
        // and fail class initialization, rather than fail later during discovery.
        UUID.fromString(GattUuids.NOTIFY_UUID);
        UUID.fromString(GattUuids.WRITE_UUID);
    }


    public ProgressBar manualProgress;

    public ImageView apertureButton; // Camera aperture setting

    public File vrFolderFile;
    public String vrFolder;         // directory name with timestamp

    /**
     * The defaults match the 32-shot, normal-resolution settings; loadSettings overwrites
     * shotCommand, shotsPerSet and previewWidth before each set and each picture.
     */
    public String shotCommand = ApiConfig.SHOT_COMMAND_32;
    public int wideWidth = 1080;
    public int narrowWidth = 640;
    public int shotsPerSet = 32;
    /**
     * Side length in pixels of the square image saved for each shot.
     */
    public int previewWidth = narrowWidth;
    public String shotsSetting = "32";
    public String resolutionSetting = "0";  // "menu_resolution" wide=1, normal=0

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_camera, container, false);

        // The device name and address are read once here; deviceAddress is reused by every later
        // connect call.
        deviceStore = new LocalVrDatabase(getActivity().getApplicationContext());
        deviceInfo = deviceStore.getDeviceDetails();
        String device_name = (String) deviceInfo.get("name");
        deviceAddress = (String) deviceInfo.get("address");

        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed; bleConnection then initializes it and
        // connects, and onDestroy unbinds it.
        getActivity().bindService(gattServiceIntent, bleConnection, Context.BIND_AUTO_CREATE);


        settingsStore = new LocalVrDatabase(getActivity().getApplicationContext());

        //region App's Event Listener of mobile orientation portrait or landscape
        orientationListener =

                new OrientationEventListener(getActivity().getApplicationContext()) {
                    @Override
                    public void onOrientationChanged(int orientation) {
                        // The raw angle is stored first and then replaced by a class code on every
                        // path below. Examples: 90 gives 2, 180 gives 1, 350 gives 1, and the
                        // unknown value -1 also gives 1.
                        CameraFragment.this.orientation = orientation;
                        // 	回傳值在 0 – 359 範圍也就是當手機旋轉時會以每 1 度為單位回傳 Callback。
                        if (orientation >= 150 && orientation <= 210) {
                            // portrait
                            CameraFragment.this.orientation = 1;
                        } else if (orientation < 330 && orientation > 30) {
                            // landscape
                            CameraFragment.this.orientation = 2;
                        } else {
                            // portrait
                            CameraFragment.this.orientation = 1;
                        }
                    }
                };

        // 确定能否探测到方向 canDetectOrientation()
        if (orientationListener.canDetectOrientation() == true) {
            orientationListener.enable();
        }
        //endregion

        shutterButton = (ImageView)rootView.findViewById(R.id.IvCircle);
        apertureButton = (ImageView)rootView.findViewById(R.id.IvAperture);
        manualProgress = (ProgressBar)rootView.findViewById(R.id.PbManualCamera);

        // The shutter handles stop and continuous capture; starting a manual set is wired to the
        // aperture button only after discovery.
        shutterButton.setOnClickListener(shutterListener);

        //#### 啟動相機及檢查相機權限 [1-1]

        camera = openCamera();
        // The slider is created before CameraPreview because the preview takes it as a constructor
        // argument; it is then placed in iconLayout below.
        evSlider = new SeekBar(getActivity());
        cameraPreview = new CameraPreview(getActivity(), camera, evSlider);

        previewContainer = (FrameLayout) rootView.findViewById(R.id.previewCamera);
        // The preview is added first, so the grid layout and the icon row added later draw on top
        // of it.
        previewContainer.addView(cameraPreview);

        // Add Layout Frame Holder
        ImageView imgObj_resolution = new ImageView(getActivity());
        imgObj_resolution.setImageResource(R.drawable.ic_lo_32x32);

        ImageView imgObj_ShotNum = new ImageView(getActivity());
        imgObj_ShotNum.setImageResource(R.drawable.ic_32_32x32);

        ImageView imgObj_grid = new ImageView(getActivity());
        imgObj_grid.setImageResource(R.drawable.icon_grid_on);

        ImageView imgObj_texposure = new ImageView(getActivity());
        imgObj_texposure.setImageResource(R.drawable.icon_ev_on);

        final GridOverlayView gridSurface = new GridOverlayView(getActivity());
        gridSurface.setVisibility(View.INVISIBLE);

        float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels, rounding to nearest: at density 3.0 this is 5 * 3 + 0.5 = 15.5,
        // truncated to 15.
        int padding_5dp = (int) (5 * scale + 0.5f);

        int padSize = padding_5dp;

        LinearLayout iconLayout = new LinearLayout(getActivity());

        // Three layout params are set on iconLayout in turn; each call replaces the previous one,
        // so the MATCH_PARENT params set last are the ones in effect.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2048, 2048);
        params.setMargins(32, 32, 32, 32);
        iconLayout.setLayoutParams(params);
        iconLayout.setOrientation(LinearLayout.HORIZONTAL);

        WindowManager.LayoutParams parentParams = new WindowManager.LayoutParams();
        iconLayout.setLayoutParams(parentParams);


        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        iconLayout.setLayoutParams(linearLayoutParams);


        final LinearLayout gridLayout = new LinearLayout(getActivity());


        imgObj_resolution.setPadding(padSize, padSize, padSize, padSize);
        imgObj_ShotNum.setPadding(padSize, padSize, padSize, padSize);
        imgObj_grid.setPadding(padSize, padSize, padSize, padSize);
        imgObj_texposure.setPadding(padSize, padSize, padSize, padSize);


        evSlider.setPadding(padSize * 1, padSize * 1, padSize * 1, padSize * 1);

        // The midpoint 50 corresponds to the centre of the exposure range under the formula in
        // onProgressChanged.
        evSlider.setProgress(50, true);
        evSlider.setThumb(getResources().getDrawable( R.drawable.icon_sun_on ));
        evSlider.setVisibility(View.INVISIBLE);

        gridSurface.setPadding(0,0,0,0);
        iconLayout.addView(imgObj_grid, 128, 128);
        iconLayout.addView(imgObj_texposure, 128, 128);
        // Icons and slider sit in one horizontal row with fixed pixel sizes; the 600 by 150 slider
        // follows the two 128-pixel icons.
        iconLayout.addView(evSlider, 600, 150);

        gridLayout.addView(gridSurface);


        // 7. 並於previewContainer(FrameLayout)上新增此Layout(AddView)
        previewContainer.addView(gridLayout);
        previewContainer.addView(iconLayout);

        imgObj_grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the flag and shows or hides the grid to match, so flag and
                // visibility stay in step.
                gridVisible = !gridVisible;

                if(gridVisible) {
                    gridSurface.setVisibility(View.VISIBLE);
                } else {
                    gridSurface.setVisibility(View.INVISIBLE);
                }
            }
        });

        imgObj_texposure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same toggle pattern as the grid icon, applied to the EV slider.
                evVisible = !evVisible;

                if (evVisible) {
                    evSlider.setVisibility(View.VISIBLE);
                } else {
                    evSlider.setVisibility(View.INVISIBLE);
                }
            }
        });

        //region EV_SLIDER adjust soft exposure setting

        evSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUserTouch) {
                // The range is read here: without the camera permission the camera opens only
                // after the grant, once the view is built; until then there is nothing to adjust.
                if (camera == null) return;
                // The range is read again on every change, so the mapping always follows the
                // currently open camera.
                cameraParams = camera.getParameters();
                final int minExp = cameraParams.getMinExposureCompensation();
                final int maxExp = cameraParams.getMaxExposureCompensation();
                // Maps progress 0..100 linearly onto the camera's range with integer division.
                // With a range of -12..12, progress 50 gives -12 + 24*50/100 = 0, and progress 33
                // gives -12 + 792/100 = -12 + 7 = -5.
                evBias = minExp + (((maxExp-minExp) * evSlider.getProgress()/100));
                cameraPreview.setEvBias(evBias);
            }

        });
        //endregion

        previewCoverFrame = (FrameLayout) rootView.findViewById(R.id.previewCoverFrame);
        // Keeps the host activity's screen on while the camera screen is shown.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();

        //#### 取得水波, 放入previewCoverFrame [1-5]
        previewCoverFrame.removeView(previewOverlay);
        previewOverlay = new CoverView( getActivity() );
        FrameLayout.LayoutParams previewSpaceParam = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        previewCoverFrame.addView(previewOverlay, previewSpaceParam);

        Boolean isCameraNull = (camera == null);
        Log.d("camera", "camera restart: " + isCameraNull);
        boolean isPreviewNull = (cameraPreview == null);
        Log.d("camera", "camera surface: " + isPreviewNull);


        // Reopen the camera if it was released
        if (camera == null) {
            // onStop releases the camera and sets it to null, so a return to the screen opens it
            // again and hands it to the existing preview. openCamera can still return null here if
            // permission is missing.
            camera = openCamera();
            cameraPreview.setCamera(camera);
        }

        // onStop disables the listener, so each start enables it again.
        if (orientationListener != null) {
            orientationListener.enable();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered here and unregistered in onPause, so the two calls must stay
        // paired across every resume and pause.
        getActivity().registerReceiver(gattReceiver, createGattIntentFilter());

        // On the first resume the service may not be bound yet; in that case bleConnection
        // performs the connect once binding completes.
        if (bleService != null) {
            final boolean result = bleService.connect(deviceAddress);
            Log.d("camera", "Connect request result=" + result);
        }

    }
    


    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen mid-shot sends the stop command so the device does not keep waiting
        // for pictures that will never be taken.
        if (isCapturing && writeCharacteristic != null) {
            // Force stop shooting if it's shooting.
            bleService.sendCommand(writeCharacteristic, "A44A");
            shutterButton.setImageResource(R.drawable.ic_btn_circle);
            isCapturing = false;
        }

        if (isShooting && writeCharacteristic != null) {
            // Force stop shooting if it's shooting.
            bleService.sendCommand(writeCharacteristic, "A44A");
            shutterButton.setImageResource(R.drawable.ic_btn_circle);
            // A set interrupted by pausing is discarded, together with any photos already saved to
            // its folder.
            resetShooting();
        }

        if (bleService != null) {
            // The connection is dropped on every pause and re-requested in onResume.
            bleService.disconnect();
        }
        getActivity().unregisterReceiver(gattReceiver);

    }

    @Override
    public void onStop() {
        super.onStop();

        //region check null camera before releasing it
        if (camera != null)  {
            // Clearing the callback and stopping the preview before release keeps frames from
            // being delivered to a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            // Passes the null camera to the preview so it no longer uses the released instance,
            // and detaches the surface callback.
            cameraPreview.setCamera(camera);
            cameraPreview.getHolder().removeCallback(cameraPreview);
        }
        //endregion

        if (orientationListener != null) {
            orientationListener.disable();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isCapturing && writeCharacteristic != null) {
            // Force stop shooting if it's shooting.
            bleService.sendCommand(writeCharacteristic, "A44A");
            shutterButton.setImageResource(R.drawable.ic_btn_circle);
            isCapturing = false;
        }

        if (isShooting && writeCharacteristic != null) {
            // Force stop shooting if it's shooting.
            bleService.sendCommand(writeCharacteristic, "A44A");
            shutterButton.setImageResource(R.drawable.ic_btn_circle);
            // Unlike onPause, this only clears the flag and does not call resetShooting, so the partial
            // folder is kept.
            isShooting = false;
        }

        // Unbinding ends this fragment's use of the service; the references are cleared so nothing
        // sends commands through stale objects.
        getActivity().unbindService(bleConnection);
        bleService = null;
        writeCharacteristic = null;
        notifyCharacteristic = null;

    }

    /**
     * The four actions here are exactly the ones gattReceiver tests for, so the filter and the
     * receiver must change together.
     */
    public static IntentFilter createGattIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    public final ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d("camera", "Initialize Bluetooth");
            // The binder is cast to BluetoothLeService.LocalBinder, so this works only for a
            // service running in the same process.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            // The connect below is attempted even when initialization fails; the failure is only
            // logged.
            if (!bleService.initialize()) {
                Log.e("camera", "Unable to initialize Bluetooth");
            }
            // Automatically connects to the device upon successful start-up initialization.
            bleService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    public final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

                // isConnected gates the shutter listener's four-state branch; while false, a tap
                // can only abandon a set in progress.
                isConnected = true;
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                isConnected = false;
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Service discovery is what makes shooting possible: cacheServices finds the write
                // characteristic and arms the aperture button.
                cacheServices(bleService.getSupportedGattServices());
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                // Notification text from the device, such as "END", is forwarded for parsing.
                onDataReceived(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
            }
        }
    };

    // Callbacks that are created but never registered
    {
        new Camera.AutoFocusCallback() {

            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                Toast.makeText(getActivity(), "AF-callback", Toast.LENGTH_SHORT).show();

            }

        };

        new Camera.ShutterCallback() {

            @Override
            public void onShutter() {
                final MediaActionSound sound = new MediaActionSound();
                sound.play(MediaActionSound.SHUTTER_CLICK);
            }
        };
    }


    public Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            // Settings are reloaded for every picture, so previewWidth reflects the stored
            // resolution at the time each shot is taken.
            loadSettings();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Scales so the height equals previewWidth. For a 4000x3000 picture and width 640, the
            // ratio is 640/3000, about 0.2133, giving 853x640.
            float ratio = (float)previewWidth / (float)bitmap.getHeight();
            int newWidth = (int) (bitmap.getWidth() * ratio);
            int newHeight = (int) (bitmap.getHeight() * ratio);

            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            Matrix matrix = new Matrix();

            if( orientation == 1 ) matrix.postRotate(90);

            // Takes a previewWidth square from the top-left of the scaled image and applies the
            // rotation in the same step; in the 853x640 example the left 640 columns are kept.
            Bitmap rotatedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, previewWidth, previewWidth, matrix, true);
            // Zero-padded picture number: shot 1 becomes "01" and shot 16 becomes "16", which
            // names both the file and the folder trigger below.
            String vr_number = String.format("%02d", shotCount);

            //region generate the name of the directory (vr_folder)
            Long vr_folder;
            // Only the first picture of a set creates the folder, named by the current Unix time
            // in seconds; later pictures reuse vrFolderFile.
            if( vr_number.equals("01") ) {
                vr_folder = System.currentTimeMillis() / 1000;
                vrFolder = vr_folder.toString();
                vrFolderFile = new File(
                        getActivity().getExternalFilesDir(null),
                        vrFolder);
                vrFolderFile.mkdirs();

                Log.d("camera", "Create a new folder:" + vrFolderFile.getAbsolutePath());
            }
            Log.i("camera", "Shoot No." + vr_number + " photo");
            File vr_image = new File(vrFolderFile, vr_number + ".jpg");
            // Compression and writing run in the background, while the preview restarts at once
            // because takePicture stops it.
            new SaveImageTask().execute(rotatedBitmap, vr_image);
            CameraFragment.this.camera.startPreview();
            // Decides between sending the command for the next shot and finishing the set.
            advanceShot();
        }
    };

    /**
     * Returns null when permission is missing, after asking for it, or when opening throws.
     * onRequestPermissionsResult opens the camera later if the user grants access.
     */
    public Camera openCamera() {

        Camera c = null;
        int permissionCheck = getActivity().checkSelfPermission(
                Manifest.permission.CAMERA);
        Log.d("camera", "Camera permission: " + permissionCheck);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            try {
                c = Camera.open();
                Boolean isCameraReady = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            requestCameraPermission();
        }

        return c;
    }

    public final void requestCameraPermission() {

        String[] permissions = new String[] { Manifest.permission.CAMERA, };

        // Request code 1 is the value onRequestPermissionsResult matches on.
        requestPermissions(permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
         int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                boolean granted =
                        grantResults.length > 0
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                Log.i("camera", "onRequestPermissionsResult granted=" + granted);
                if (granted == true) {

                    // Opening here attaches the camera to the already built preview, since
                    // onCreateView received a null camera when permission was missing.
                    try {
                        camera = Camera.open();
                        cameraPreview.setCamera(camera);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
        }
    }

    public final View.OnClickListener shutterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The shutter has four states when connected. A tap stops continuous capture, stops
            // and discards a set in progress, clears a stalled set, or, once discovery has set
            // writeCharacteristic, starts capture with a fixed command.
            if (isConnected) {
                if (isCapturing) {
                    bleService.sendCommand(writeCharacteristic, "A44A");
                    shutterButton.setImageResource(R.drawable.ic_btn_circle);
                    isCapturing = false;
                } else if (isShooting && servicesReady) {
                    bleService.sendCommand(writeCharacteristic, "A44A");
                    shutterButton.setImageResource(R.drawable.ic_btn_circle);
                    resetShooting();
                } else if (isShooting) {
                    shutterButton.setImageResource(R.drawable.ic_btn_circle);
                    manualProgress.setProgress(0);
                    manualProgress.setSecondaryProgress(1);
                    resetShooting();
                } else if (servicesReady) {
                    // Continuous capture uses this fixed command instead of shotCommand and takes
                    // no pictures, because onDataReceived acts only while isShooting.
                    bleService.sendCommand(writeCharacteristic, "A55A11000010B3");
                    shutterButton.setImageResource(R.drawable.ic_btn_stop);
                    isCapturing = true;
                }
            } else {
                if (isShooting) {
                    // Without a connection, a stalled set is cleared and the shutter shows a
                    // disabled icon instead of the normal one.
                    shutterButton.setImageResource(R.drawable.ic_btn_circle_disable);
                    manualProgress.setProgress(0);
                    manualProgress.setSecondaryProgress(1);
                    resetShooting();
                }
            }
        }
    };

    /* Starts manual shooting; attached to the aperture button when services are ready */
    public final View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // A set only starts when idle and discovery has completed, because writeCharacteristic
            // comes from cacheServices, and with an open camera to take its pictures.
            if (!isShooting && !isCapturing && servicesReady && camera != null) {
                // auto focus back
                cameraPreview.setFocusMode(getActivity(), 0);
                // Loading before sending makes shotCommand and shotsPerSet match the stored shot
                // count for the whole set.
                loadSettings();
                // The new set's folder is made at its first picture; until then nothing of the
                // last finished set may be discarded.
                vrFolderFile = null;
                bleService.sendCommand(writeCharacteristic, shotCommand);
                shutterButton.setImageResource(R.drawable.ic_btn_stop);
                isShooting = true;
                // Numbering starts at 1 so the first picture is "01" and triggers folder creation.
                shotCount = 1;
            }
        }
    };

    public final void onDataReceived(String data) {
        Log.d("camera", "Receiving Data: " + data);

        // Each "END" notification during a set produces exactly one picture; other messages, and
        // "END" outside a set, are only logged.
        if (data != null && isShooting && data.equals("END")) {
            camera.takePicture(null, null, pictureCallback);
        }

    }

    public class SaveImageTask extends AsyncTask<Object, Integer, String> {

        @Override
        public String doInBackground(Object... data) {

            // Arguments are positional: a Bitmap and then the destination File, as passed by
            // pictureCallback.
            Bitmap bitmap = (Bitmap) data[0];
            File pictureFile = (File) data[1];

            try {
                pictureFile.createNewFile();
                // Opening with append false replaces any existing file of the same name.
                FileOutputStream fos = new FileOutputStream(pictureFile, false);
                try {
                    // JPEG at quality 70; the finally block closes the stream even if compression
                    // throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                } finally {
                    fos.close();
                }
            }
            catch (FileNotFoundException e) {
                // Write errors are only printed, so pictureCallback still advances the set as if
                // the save had succeeded.
                e.printStackTrace();
                System.out.println("FileNotFoundException");
            }
            catch (IOException e) {
                e.printStackTrace();
                System.out.println("IOException");
            }
            return null;

        }
    }


    public final void cacheServices(List<BluetoothGattService> gattServices) {
        // A null list leaves the earlier characteristics and the ready flag untouched.
        if (gattServices == null) return;
        String uuid = null;
        serviceCharacteristics = new ArrayList<>();

        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            // Loops through available Characteristics.
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                // When several characteristics share a UUID, the last one found is kept. The
                // fields are not cleared first, so a match from an earlier discovery stays if none
                // is found now.
                uuid = gattCharacteristic.getUuid().toString();
                if (GattUuids.NOTIFY_UUID.equals(uuid)) {
                    notifyCharacteristic = gattCharacteristic;
                }
                if (GattUuids.WRITE_UUID.equals(uuid)) {
                    writeCharacteristic = gattCharacteristic;
                }
            }
            serviceCharacteristics.add(charas);
        }

        if (notifyCharacteristic != null) {
            // Notifications on this characteristic are what deliver the "END" messages that drive
            // each picture.
            bleService.setCharacteristicNotification(notifyCharacteristic, true);
        }

        shutterButton.setImageResource(R.drawable.ic_btn_circle);
        manualProgress.setProgress(0);
        manualProgress.setSecondaryProgress(0);
        servicesReady = true;

        // Manual sets become possible only from this point; before discovery the aperture button
        // has no listener from this code.
        apertureButton.setOnClickListener(startListener);
    }

    public final void advanceShot() {

        // With shotsPerSet 16, pictures 01 to 15 each send shotCommand again and raise shotCount,
        // and the 16th sends the stop command and finishes the set.
        if (shotCount == shotsPerSet) {
            bleService.sendCommand(writeCharacteristic, "A44A");
            shutterButton.setImageResource(R.drawable.ic_btn_circle);
            isShooting = false;
            shotCount = 0;

            //region fire off the PreviewActivity

            DateFormat dateFormater = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date date = new Date();

            Intent intent =new Intent();
            intent.setClass(getActivity(), PreviewVrActivity.class);
            // The preview activity receives the folder name, the set size as text (for example
            // "16") and the finish time formatted as yyyy/MM/dd HH:mm:ss.
            intent.putExtra("vr_folder", vrFolder);
            String sShotNumber = String.format("%d", shotsPerSet);
            intent.putExtra("vr_number", sShotNumber);
            intent.putExtra("create_at", dateFormater.format(date));
            startActivity(intent);

            //endregion
        } else {
            shotCount += 1;
            bleService.sendCommand(writeCharacteristic, shotCommand);
        }

    }

    public final void loadSettings() {

        shotsSetting = settingsStore.getShotsNum();
        resolutionSetting = settingsStore.getResolution();

        // Integer.parseInt throws NumberFormatException if the stored value is not numeric. Only
        // "1" selects the wide 1080-pixel width; any other number selects 640.
        if( 1 == Integer.parseInt(resolutionSetting) ) {
            previewWidth = wideWidth;
        } else {
            previewWidth = narrowWidth;
        }

        shotsPerSet = Integer.parseInt(shotsSetting);

        // Any other count falls back to 32; a stored "20", for example, gives a 32-shot set and
        // SHOT_COMMAND_32.
        if ( shotsPerSet != 16 && shotsPerSet != 32 && shotsPerSet != 64 ) {
            shotsPerSet = 32;
        }

        if( shotsPerSet == 16 ) {
            shotCommand = ApiConfig.SHOT_COMMAND_16;
        } else if ( shotsPerSet == 64 ) {
            shotCommand = ApiConfig.SHOT_COMMAND_64;
        } else {
            shotCommand = ApiConfig.SHOT_COMMAND_32;
        }

    }

    public final void deleteRecursively(File file) {
        if (!file.exists())
            return;
        if (file.isFile()) {
            file.delete();
            return;
        }

        // a directory
        File [] sub = file.listFiles();
        // Children are deleted first because File.delete cannot remove a directory that still has
        // entries.
        for (int i = 0; i < sub.length; i++)
            deleteRecursively(sub[i]);
        file.delete();
    }


    public final void resetShooting() {
        isShooting = false;
        shotCount = 0;
        // vrFolderFile is cleared when a set starts, so a set stopped before its first picture
        // deletes nothing and leaves the last finished set's folder in place.
        if (vrFolderFile != null) {
            deleteRecursively(vrFolderFile);
        }
    }

}
