/*
 * Shows a captured 360 image set from app storage in a WebView, then lets the user title and save
 * it. onCreate reads the folder name, image count and creation date from the intent and resolves
 * the folder under the external files directory. It then shows the preview layout, which posts
 * loadVrPage to the WebView; that loads an asset page and, once it finishes, calls its startVR
 * script with the folder path and count. Continuing swaps to the finish layout, where saving runs
 * SaveVrTask to re-encode every image in the folder off the UI thread, then writes a database
 * record and finishes. Leaving from the preview asks for confirmation and deletes the folder.
 */
package com.talremex.asta360.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/** *************************************************
 Activity display the vr item
 ******************************************************/

public class PreviewVrActivity extends Activity {
    // dialog
    private ProgressDialog loadingDialog;
    /**
     * Created by the save button on the finish layout and dismissed in saveRecord once the
     * background work ends.
     */
    private ProgressDialog savingDialog;

    // webview vr
    private String vrFolder;
    /**
     * Raw "vr_number" extra; it is placed unquoted into the script call and parsed with
     * Integer.parseInt when saving, so it must hold a plain integer.
     */
    private String vrNumber;
    /**
     * Re-bound each time showPreviewLayout inflates the layout, so it always points at the most
     * recently created WebView.
     */
    private WebView mWebView = null;
    /**
     * Built by loadVrPage and loaded again after every page finish.
     */
    private String scriptUrl;
    /**
     * External files dir plus vrFolder: the image source, the path stored in the database, and
     * what gets deleted on exit.
     */
    private File vrFolderFile;

    // database
    private LocalVrDatabase resolutionStore;
    private LocalVrDatabase vrDatabase;

    private String createdAt;

    /**
     * Degrees applied to the WebView, the finish thumbnail and every saved image, so all three
     * stay in the same orientation.
     */
    private float rotation = 0;

    // UI Set 1: preview layout
    private Button leavePreviewButton;
    private Button continuePreviewButton;
    private TextView dateView;
    /**
     * Posted to the WebView rather than run directly, so the page load starts only after the view
     * is attached.
     */
    private final Runnable loadVrPage;

    // UI Set 2: finish layout
    private TextView finishDateView;
    private ImageView finishImage;
    private EditText finishTitleInput;
    private EditText finishDescriptionInput;
    private Button leaveFinishButton;
    private Button continueFinishButton;

    public PreviewVrActivity() {
        // rotation listener, created but not attached to any view
        new View.OnClickListener() {
            public void onClick(View v) {
                // Steps through 0, -90, -180, -270 and wraps from -270 back to 0.
                rotation = (rotation == -270) ? 0 : rotation - 90;
                mWebView.setRotation(rotation);
            }
        };
        loadVrPage = new Runnable() {
            public void run() {
                // For example, with vrNumber "12" this yields startVR(480, 480, '<folder path>/',
                // 12, true); the slash is appended because File.toString has none.
                scriptUrl = "javascript:startVR(" + 480 + ", " + 480
                            + ", '" + vrFolderFile + "/',  " + vrNumber + ", true )";

                mWebView.setWebChromeClient(new WebChromeClient());

                mWebView.getSettings().setJavaScriptEnabled(true);

                mWebView.getSettings().setDomStorageEnabled(true);

                // Returning true keeps every navigation inside this WebView and shows the loading
                // dialog for it.
                mWebView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        loadingDialog.show();
                        view.loadUrl(url);
                        return true;
                    }

                    public void onPageFinished(WebView view, String url) {
                        // Closes the dialog opened in onCreate, then runs the startVR call on the
                        // page that just loaded.
                        loadingDialog.dismiss(); // dismiss the loading dilaog
                        mWebView.loadUrl(scriptUrl);
                    }
                });

                mWebView.loadUrl("file:///android_asset/show.html");
            }
        };
    }

    // function: delete a file or a folder with its content
    private void deleteRecursive(File fileOrDirectory) {
        // A missing path is a no-op, and a plain file is deleted directly.
        if (!fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.isFile()) {
            fileOrDirectory.delete();
            return;
        }
        // Children go first, depth-first, because a directory has to be empty before File.delete
        // can remove it.
        for (File child : fileOrDirectory.listFiles()) {
            deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }

    // Exit dialog: leave without saving
    private void showExitDialog() {
        // Initializing a new alert dialog builder
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);

        // Show exit dialog
        builder.setMessage("離開預覽畫面，確定不儲存此檔案？");
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("離開", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // Discarding removes every image of this session before the activity closes.
                deleteRecursive(vrFolderFile);
                finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                // Keeps the preview open with nothing deleted.
                dialog.cancel();
            }
        });

        // Create the alert dialog using alert dialog builder
        AlertDialog alert = builder.create();

        // Finally, display the alert dialog
        alert.show();
    }

    /**
     * Rebuilds the whole preview UI. It runs from onCreate and again when the user returns from
     * the finish layout, so each return creates a fresh WebView and reloads the page.
     */
    public void showPreviewLayout() {
        // Set layout for preview UI
        setContentView(R.layout.activity_preview_vr);

        // display date in preview layout
        dateView = (TextView) findViewById(R.id.TvVrPreviewDate);
        dateView.setText(createdAt);

        // init button: leave/continue
        leavePreviewButton = (Button) findViewById(R.id.BtLeavePreview);
        continuePreviewButton = (Button) findViewById(R.id.BtContinuePreview);

        // Click listener: show dialog
        leavePreviewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showExitDialog();
            }
        });

        // Click listener: to finish_layout
        continuePreviewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showFinishLayout();
            }
        });

        // Init webView
        mWebView = (WebView) findViewById(R.id.WvVrPreview);
        // Sets a zoom so the page content scales to the screen's shorter side, as computed below.
        mWebView.setInitialScale( computeInitialScale() );
        mWebView.post(loadVrPage);
    }


    // get height of status bar
    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the system has no such dimension, so the height then stays
        // 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    // get height of navigation bar
    public int getNavigationBarHeight() {
        // Same lookup as the status bar, for the navigation bar dimension.
        int result = 0;
        int resourceId =
            getResources().getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * Returns a percent zoom so 640 px of content fits the shorter usable side. Portrait 1080x1920
     * gives min 1080, 1080/640 = 1.6875, so 168. Landscape 1920x1080 with bars of 72 and 144 gives
     * height 864, 864/640 = 1.35, so 135.
     */
    private int computeInitialScale() {
        // get size of screen
        WindowManager mng = (WindowManager) this.getSystemService(this.WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = mng.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        // check landscape or portrait
        if( width > height ) { // in landscape: subtract status and navigation bar
            height = height - ( getStatusBarHeight() + getNavigationBarHeight() );
        }

        int view_size = Integer.min(width, height);
        Double zoomRatio = new Double(view_size) / new Double(640);
        // intValue truncates, so the zoom rounds down.
        return Double.valueOf(zoomRatio * 100).intValue();
    }

    /**
     * Replaces the preview UI with the save form, showing the date and a thumbnail. It also wires
     * the back and save buttons.
     */
    public void showFinishLayout() {
        // Set layout for finish UI
        setContentView(R.layout.activity_preview_finish);

        // display date in finish layout
        finishDateView = (TextView) findViewById(R.id.TvVrFinishDate);
        finishDateView.setText(createdAt);

        // display the first image as thumbnail
        finishImage = (ImageView) findViewById(R.id.IvVrFinishImage);
        Bitmap original;
        BitmapFactory.Options options ;
        options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // The thumbnail is always the file 01.jpg in the session folder; if decoding fails the
        // result is null and the view shows nothing.
        original = BitmapFactory.decodeFile( vrFolderFile + "/01.jpg"  , options);
        finishImage.setImageBitmap( original );
        // Uses the same rotation as the preview so the thumbnail matches what the user saw.
        finishImage.setRotation(rotation);

        // init button: leave/continue
        leaveFinishButton = (Button) findViewById(R.id.BtLeaveVrFinish);
        continueFinishButton = (Button) findViewById(R.id.BtContinueVrFinish);

        // Click listener: back to the preview layout
        leaveFinishButton.setOnClickListener(new View.OnClickListener() {
            // Going back re-inflates the preview and reloads the WebView page.
            public void onClick(View v) { showPreviewLayout(); }
        });

        // Click listener: save the VR item
        continueFinishButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                savingDialog = ProgressDialog.show(PreviewVrActivity.this,
                    "Saving 360 Photo",
                    "Please wait...",
                    true);
                // Stays on screen until saveRecord dismisses it, which blocks input during the
                // save.
                savingDialog.setCancelable(false);

                SaveVrTask vrItemLoadTask = new SaveVrTask();
                // The task ignores its arguments, so an empty array is passed.
                vrItemLoadTask.execute(new String[0]);
            }
        });


        // edittext: title and description
        finishTitleInput = (EditText) findViewById(R.id.EtVrFinishTitle);
        // These inputs are read in saveRecord after the background work, so text entered while
        // saving is included.
        finishDescriptionInput = (EditText) findViewById(R.id.EtVrFinishDescription);
    }

    /**
    Called when the activity is first created.
    */
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the loading dialog exists before showPreviewLayout so the
        // WebViewClient can dismiss it, and vrFolderFile is set before loadVrPage builds the
        // script URL.
        super.onCreate(savedInstanceState);

        // Initiate user info from intent
        Intent fromIntent = getIntent();
        vrFolder = fromIntent.getStringExtra("vr_folder");
        vrNumber = fromIntent.getStringExtra("vr_number");
        createdAt = fromIntent.getStringExtra("create_at");

        // Init progress dialog
        loadingDialog = ProgressDialog.show(this, "Loading", "Please wait...", true);
        loadingDialog.setCancelable(false);

        // Init folder for this session
        File external_folder = getExternalFilesDir(null);
        // Resolves the folder named by the "vr_folder" extra under the external files directory.
        vrFolderFile = new File(external_folder, vrFolder);

        // Set layout for preview UI
        showPreviewLayout();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing, matching the leave button.
        showExitDialog();
    }


    /**
     * processImages runs on a worker thread. onPostExecute runs saveRecord on the UI thread
     * whatever the result.
     */
    class SaveVrTask extends AsyncTask {

        /**
         * The Boolean from processImages is handed on to onPostExecute.
         */
        protected Boolean doInBackground(Object... strings) {
            return processImages();
        }

        protected void onPostExecute(Object strings) {
            saveRecord();
        }

        private Boolean processImages() {

            // get resolution from the local database, to generate image with prefer scale
            resolutionStore = new LocalVrDatabase(getApplicationContext());
            int nResolution;
            // A stored resolution of "1" selects 1080 px; any other value selects 640 px.
            if( resolutionStore.getResolution().equals("1") ) { nResolution = 1080; }
            else { nResolution = 640; }

            // get raw images file
            File[] vr_images = vrFolderFile.listFiles();

            // process the images (crop & rotate)
            for ( int index = 0; index < vr_images.length; index++ ) {
                // Each file in the folder is decoded, rotated and written back over itself.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap original;
                original =
                    BitmapFactory.decodeFile(
                        vr_images[index].getAbsolutePath(),
                        options
                    );

                // rotate
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // Takes the top-left nResolution x nResolution square of the decoded image and
                // rotates it with filtering.
                Bitmap rotated = Bitmap.createBitmap(original, 0, 0, nResolution, nResolution, matrix, true);

                // save file to the original file
                FileOutputStream fop = null;
                try {
                    // Append false truncates the file, and JPEG quality 100 keeps compression loss
                    // to a minimum.
                    fop = new FileOutputStream(vr_images[index], false);
                    // write the bitmap into FileOutputStream
                    rotated.compress(Bitmap.CompressFormat.JPEG, 100, fop);
                    fop.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    System.out.println("FileNotFoundException");
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("IOException");
                }
            } // end for

            // Always reports success; failures only appear in the log.
            return true;
        }

        /**
         * Stores the session in LocalVrDatabase using the finish form's title and description. It
         * then clears the WebView cache and closes the activity.
         */
        private void saveRecord() {
            // dismiss saving icon
            if( savingDialog.isShowing() ) { savingDialog.dismiss(); }

            // get data from UI
            String vrTitle = finishTitleInput.getText().toString();
            String vrDescription = finishDescriptionInput.getText().toString();

            // save to the local database
            vrDatabase = new LocalVrDatabase(getApplicationContext());
            // The user id stored with the record comes from the "uid" key of the local user
            // details.
            HashMap<String, String> userInDB = vrDatabase.getUserDetails();
            // Stores the folder name, absolute path, owner id, image count, user text and creation
            // date.
            vrDatabase.addVr(
                vrFolder,
                vrFolderFile.getAbsolutePath().toString(),
                userInDB.get("uid"),
                Integer.parseInt(vrNumber),
                vrTitle, vrDescription, createdAt
            );

            // Passing true also clears the cached disk files.
            mWebView.clearCache(true);

            finish();
            isCancelled();
        }
    }
}
