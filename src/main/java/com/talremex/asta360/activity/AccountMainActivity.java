/*
 * Runs the signed-in user's account screen as one activity that swaps between four layouts: the
 * main menu, profile editing, password change and activation-code entry. onCreate reads the stored
 * user row once into userDetails, which supplies uid, name, login and folder to every later server
 * call. Server calls are Volley POSTs queued through AppController, and their callbacks show
 * toasts or redraw the main view. Saving a profile with a new picture goes from the picker result
 * to a JPEG upload, then to AvatarDownloadTask, which caches the returned headshot and only then
 * sends the name change. Every show method calls setContentView and rebinds its view fields, so
 * those fields point at whichever layout last bound them.
 */
package com.talremex.asta360.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talremex.asta360.config.ApiConfig;
import app.camera.preview.LocalVrDatabase;
import app.camera.preview.MultipartUploadRequest;
import app.camera.preview.SessionManager;

import com.talremex.asta360.R;
import com.talremex.asta360.app.AppController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each show* method rebuilds its layout from scratch, so listeners and input fields from an
 * earlier layout are replaced rather than reused.
 */
public class AccountMainActivity extends Activity {
    /**
     * Holds the login flag that onCreate checks and that logout clears.
     */
    public SessionManager sessionManager;
    /**
     * Source of the userDetails snapshot; upload and rename callbacks write the new headshot name
     * and user name back through it.
     */
    public LocalVrDatabase userDatabase;

    /**
     * Snapshot taken once in onCreate; the code reads the keys uid, name, login and folder, and
     * nothing shown here reassigns the map.
     */
    public HashMap<String, String> userDetails;
    /**
     * Log lines from this screen carry LoginMainActivity's simple name as their tag.
     */
    public static final String TAG = LoginMainActivity.class.getSimpleName();

    public LinearLayout editProfileLayout, changePwdLayout, activateLayout;
    public TextView changePwdText;
    public ImageView changePwdIcon;
    public EditText oldPasswordInput, newPasswordInput, confirmPasswordInput;
    public Button logoutButton, checkChangePwdButton, leaveChangePwdButton, leaveEditProfileButton;
    public Switch publicAccountSwitch;
    public EditText activateCodeInput, userNameInput;
    public Button activateButton, leaveActivateButton, updateProfileButton;
    public ImageView avatarView;
    /**
     * Filesystem path of the picture last chosen in the picker; it stays null until a pick
     * succeeds, and saveProfile uses that null to send only a name change.
     */
    public String imagePath;

    public AccountMainActivity() {
        String[] tabTitles = new String[]{"編輯個人資訊", "更改密碼", "輸入啟動碼"};
    }

    /**
     * A user who is not logged in is sent to the login screen before any view or network work
     * happens here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_main);
        // Local database handler
        userDatabase = new LocalVrDatabase(getApplicationContext());
        // get user data from the local database
        userDetails = userDatabase.getUserDetails();
        // Session manager
        sessionManager = new SessionManager(getApplicationContext());
        // go to login if the user is not logged in
        if (!sessionManager.isLoggedIn()) {
            Intent intent = new Intent(this, LoginMainActivity.class);
            startActivity(intent);
            finish();
            // finish drops this activity so Back cannot return to it, and the return keeps
            // showAccountMain from binding views and requesting the show-at-top flag with no user.
            return;
        }
        //Show main tab.
        showAccountMain();
    }

    /**
     * Only request code 1, the chooser started by tapping the avatar in showEditProfile, with
     * RESULT_OK is handled. It opens the picked content read-only, reads its EXIF orientation,
     * decodes it, closes the descriptor and shows an upright preview. Nothing is uploaded here;
     * upload waits for the update button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1){// 單一選取
            if(resultCode == RESULT_OK){
                // parcelFileDescriptor is the Uri's FileDescriptor;
                ParcelFileDescriptor parcelFileDescriptor = null;
                try {
                    // The descriptor is shared by the EXIF read and the bitmap decode that follow.
                    parcelFileDescriptor = getContentResolver().openFileDescriptor(data.getData(), "r");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                ExifInterface exif = null;
                try {
                    // From Android N the EXIF block is read straight from the picked descriptor,
                    // which is then rewound so the picture below is decoded from its start.
                    Uri selectedImageUri = data.getData();
                    // The path is needed twice: before Android N ExifInterface can only read a
                    // file path, and the later upload re-reads the picture from this path.
                    this.imagePath = getRealPathFromUri(this, selectedImageUri);
                    Log.d(TAG, "image path: " + this.imagePath);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        exif = new ExifInterface(fileDescriptor);
                        Os.lseek(fileDescriptor, 0, OsConstants.SEEK_SET);
                    } else {
                        File imageFile = new File(this.imagePath);
                        exif = new ExifInterface(imageFile.getAbsolutePath());
                    }
                } catch (IOException | ErrnoException e) {
                    e.printStackTrace();
                }
                int degree = 0;
                // Any value other than the three turns, NORMAL, UNDEFINED and the flipped
                // orientations included, keeps degree at 0, so the bitmap is shown as decoded.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three turn orientations map to an angle; for example ROTATE_270 becomes
                // 270.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
                // The decode must happen before the descriptor is closed just below.
                Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                try {
                    parcelFileDescriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An angle of 0 shows the decoded bitmap directly and skips making a rotated copy.
                if(degree==0){
                    avatarView.setImageBitmap(image);
                }else {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    // Rotation swaps the sides for quarter turns: a 4000x3000 decode with degree
                    // 90 yields a 3000x4000 bitmap, and the final true asks for filtered sampling.
                    Bitmap rotated_image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
                    avatarView.setImageBitmap(rotated_image);
                }
            }
        }
    }

    /**
     * Resolves a picked image URI to the MediaStore DATA column. From KitKat on it treats the URI
     * as a document, takes the part after the first colon of its id as a MediaStore _ID and
     * queries external images by that id; older releases query the URI itself. It returns the
     * empty string when no row matches.
     */
    public String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        String path = "";
        String[] proj = { MediaStore.Images.Media.DATA };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String wholeID = DocumentsContract.getDocumentId(contentUri);
            // For a document id of "image:1234", the split gives "1234", which becomes the single
            // selection argument.
            String id = wholeID.split(":")[1];
            String sel = MediaStore.Images.Media._ID + "=?";
            cursor = context.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            proj, sel, new String[]{ id }, null);
        } else {
            cursor    = managedQuery(contentUri, proj, null, null, null );
        }
        int column_index = cursor.getColumnIndex(proj[0]);
        if (cursor.moveToFirst()) {
            path = cursor.getString(column_index);
        }
        // The cursor is closed on both branches before the path is returned.
        cursor.close();
        return path;
    }
    /**
     * Shows the edit layout with the cached avatar, or the placeholder when the file is missing or
     * fails to decode, and wires the picker, update and leave actions.
     */
    public void showEditProfile(){
        // Change to edit profile view
        setContentView(R.layout.activity_account_edit);
        // Show avatar
        avatarView = (ImageView)findViewById(R.id.IvEditUserAvatar);
        // Same location that AvatarDownloadTask writes and logout deletes, under the app's
        // external files directory.
        File dir = getExternalFilesDir(null);
        File vr_file_avatar_path = new File(dir, ApiConfig.AVATAR_PATH + "/" + ApiConfig.AVATAR_IMAGE);
        if(vr_file_avatar_path.exists()) {
            //Load image from path
            Bitmap avatarFromFile;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // decodeFile returns null for an unreadable or non-image file, and that case falls
            // through to the placeholder below.
            avatarFromFile = BitmapFactory.decodeFile(vr_file_avatar_path.getAbsolutePath(), options);
            //Setup everything if the avatar is not missing
            if(avatarFromFile!=null){
                avatarView.setImageBitmap(avatarFromFile);
            }else {
                avatarView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
            }
        }else {
            avatarView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
        }
        avatarView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 1 must match the branch in onActivityResult or the picked picture
                // is ignored.
                startActivityForResult(Intent.createChooser(intent, "選擇上傳照片使用"), 1);
            }
        });
        // Show user name on input
        userNameInput = (EditText)findViewById(R.id.EtEditUserName);
        // Pre-filled from the snapshot taken in onCreate.
        userNameInput.setText(userDetails.get("name"));
        // Update user profile.
        updateProfileButton = (Button)findViewById(R.id.BtnUpdateUserProfile);
        updateProfileButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The text is passed on untrimmed, and an empty name is sent as is.
                final String name = userNameInput.getText().toString();
                // Passes the field as it stands, so a picture picked earlier in this activity's
                // life is uploaded again unless another pick replaced it.
                saveProfile(name, imagePath);
            }
        });
        // Leave profile edit.
        leaveEditProfileButton = (Button)findViewById(R.id.BtLeaveEditProfile);
        leaveEditProfileButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showAccountMain();
            }
        });
    }

    /**
     * Shows the password form; the request is sent only when all three fields pass the check
     * below.
     */
    public void showChangePassword(){
        // Change to change password view
        setContentView(R.layout.activity_account_changepwd);
        oldPasswordInput = (EditText)findViewById(R.id.EtOldPwd);
        newPasswordInput = (EditText)findViewById(R.id.EtNewPwd);
        confirmPasswordInput = (EditText)findViewById(R.id.EtNewPwdConfirm);

        checkChangePwdButton = (Button)findViewById(R.id.BtnCheckChangePwd);
        checkChangePwdButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Check the inputs.
                String oldPwd = oldPasswordInput.getText().toString().trim();
                String newPwd = newPasswordInput.getText().toString().trim();
                String confirmPwd = confirmPasswordInput.getText().toString().trim();
                // All three trimmed fields must be non-empty and the new and confirm values equal.
                // For example new "abc" with confirm "abd" gives the mismatch toast, and an empty
                // old field with new and confirm both "abc" gives the details toast.
                if (!oldPwd.isEmpty() && !newPwd.isEmpty() && !confirmPwd.isEmpty() && newPwd.equals(confirmPwd)) {
                    changePassword(userDetails.get("uid"), oldPwd, newPwd);
                } else if((!newPwd.equals(confirmPwd))){
                    Toast.makeText(getApplicationContext(), "Passwords not match!", Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getApplicationContext(), "Please enter your details!", Toast.LENGTH_LONG).show();
                }
            }
        });
        leaveChangePwdButton = (Button)findViewById(R.id.BtLeaveChangePwd);
        leaveChangePwdButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showAccountMain();
            }
        });
    }

    /**
     * Shows the activation form; the code is sent exactly as typed, with no trim and no empty
     * check.
     */
    public void showActivate(){
        // Change to activate code view
        setContentView(R.layout.activity_account_activate);
        activateCodeInput = (EditText)findViewById(R.id.EtActivateCode);

        activateButton = (Button)findViewById(R.id.BtnActivate);
        activateButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Send the activate code.
                activateAccount(userDetails.get("uid"), activateCodeInput.getText().toString());
            }
        });
        leaveActivateButton = (Button)findViewById(R.id.BtLeaveActivate);
        leaveActivateButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                showAccountMain();
            }
        });
    }

    /**
     * Rebuilds the main menu each time it is shown: at startup, from every leave button and after
     * a successful password or name change. It binds the rows and switch, attaches their
     * listeners, then asks the server for the current show-at-top flag.
     */
    public void showAccountMain(){
        // toggle to the main account tab
        setContentView(R.layout.activity_account_main);

        editProfileLayout = (LinearLayout)findViewById(R.id.accountEditProfile);
        changePwdLayout = (LinearLayout)findViewById(R.id.accountChangPwd);
        activateLayout = (LinearLayout)findViewById(R.id.accountActivate);
        publicAccountSwitch = (Switch)findViewById(R.id.SwPublicAccount);

        // A click listener fires only on user taps, so the setChecked call in loadShowAtTop does
        // not send a toggle back; by the time it runs the switch already shows the new state.
        publicAccountSwitch.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                toggleShowAtTop(userDetails.get("uid"));
            }
        });

        /* Account Edit Section */
        //Edit user Profile
        editProfileLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showEditProfile();
            }
        });
        /* End Account Edit Section */

        /* Activate Section */
        //Enter activate code
        activateLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showActivate();
            }
        });
        /* End Activate Section */

        /* Change Password Section */
        //Change password button
        Log.d(TAG, "login by FB: " + userDetails.get("login"));
        // The snapshot must hold a login value. For Facebook logins the password row is greyed and
        // its icon hidden, and no click listener is attached, so tapping the row does nothing.
        if(userDetails.get("login").equals("fb")){
            changePwdText = (TextView)findViewById(R.id.TvChangePwd);
            changePwdIcon = (ImageView)findViewById(R.id.IvChangePwd);
            // An ARGB colour: alpha 0xAA over grey 0x999999.
            changePwdText.setTextColor(0xAA999999);
            changePwdIcon.setVisibility(View.GONE);
        }else{
            changePwdLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showChangePassword();
                }
            });
        }
        /* End Change Password Section */

        /* Account Logout Section */
        logoutButton = (Button)findViewById(R.id.BtnLogout);
        // Logout clears the local user rows, drops the session flag and deletes the cached avatar
        // before opening the login screen.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //Delete from local database
                userDatabase.deleteUsers();
                //Delete session
                sessionManager.setLogin(false);
                //Delete avatar image file
                File dir = getExternalFilesDir(null);
                File vr_file_avatar_path = new File(dir, ApiConfig.AVATAR_PATH + "/" + ApiConfig.AVATAR_IMAGE);
                if (vr_file_avatar_path.exists() && vr_file_avatar_path.isFile()){
                    vr_file_avatar_path.delete();
                }
                //Go to login main activity
                Intent intent = new Intent();
                intent.setClass(AccountMainActivity.this, LoginMainActivity.class);
                startActivity(intent);
            }
        });
        // Sent last so the switch is already bound when the response arrives.
        loadShowAtTop(userDetails.get("uid"));
        /* End Account Logout Section */
    }

    /**
     * Reads the account's show-at-top flag from the manage URL and mirrors it on the switch. The
     * reply must carry an integer field getshowAtTop; a missing field or a non-JSON body ends in
     * the JSON error toast.
     */
    public void loadShowAtTop(final String user_id) {
        // Tag used to cancel the request
        String tag_string_req = "req_is_show";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.API_URL_MANAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    int showAtTop = jObj.getInt("getshowAtTop");
                    // Only 1 checks the switch; {"getshowAtTop":0} or any other number leaves it
                    // unchecked.
                    publicAccountSwitch.setChecked(showAtTop==1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Posting parameters to the manage url
                Map<String, String> params = new HashMap<>();
                params.put("type", "getshowAtTop");
                params.put("user_id", user_id);
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Sends the switch's current state as the new show-at-top value. The reply body is not
     * inspected, and on a network error only a toast appears while the switch keeps its new
     * position.
     */
    public void toggleShowAtTop(final String user_id) {
        // Tag used to cancel the request
        String tag_string_req = "req_toggle_show";
        // Captured before the request is queued, so getParams sends the state at tap time even if
        // the switch changes again before the body is built.
        final Boolean showTop = publicAccountSwitch.isChecked();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.API_URL_MANAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response){
                handleResponse();
            }

            public void handleResponse() {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                // Posting parameters to the manage url
                Map<String, String> params = new HashMap<>();
                params.put("type", "showAtTop");
                params.put("user_id", user_id);
                // The flag is sent as the string "1" or "0".
                params.put("showTop", showTop? "1" : "0");
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Posts the old and new passwords for the user to the main API URL. A success of 0 shows the
     * wrong-password toast, and any other integer returns to the main menu.
     */
    public void changePassword(final String user_id, final String old_pwd, final String new_pwd) {
        // Tag used to cancel the request
        String tag_string_req = "req_change_pwd";
        Log.d(TAG,"ID: "+user_id);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.API_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Change Password Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    int success = jObj.getInt("success");
                    if(success ==0){
                        Toast.makeText(getApplicationContext(), "Password wrong!", Toast.LENGTH_LONG).show();
                    }else{
                        //Go to main account tab
                        showAccountMain();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public String getBodyContentType() {
                // The body type and the header below both declare form encoding for the posted
                // fields.
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
            @Override
            public Map<String, String> getParams() {
                // Posting parameters to the url
                Map<String, String> params = new HashMap<>();
                params.put("type", "changePwd");
                params.put("userID", user_id);
                params.put("oldPwd", old_pwd);
                params.put("newPwd", new_pwd);
                return params;
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Sends the typed activation code as match_uuid and maps the integer success field to a toast:
     * -1, -2 and 0 each have their own message, 1 reports success, and any other value shows
     * nothing.
     */
    public void activateAccount(final String user_id, final String activate_code) {
        // Tag used to cancel the request
        String tag_string_req = "req_is_show";
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.API_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Login Response: " + response.toString());
                try {
                    JSONObject jObj = new JSONObject(response);
                    int success = jObj.getInt("success");
                    if(success == -1){
                        Toast.makeText(getApplicationContext(), "使用者已經開通", Toast.LENGTH_LONG).show();
                    }else if(success == -2){
                        Toast.makeText(getApplicationContext(), "此UUID已被開通", Toast.LENGTH_LONG).show();
                    }else if(success == 0){
                        Toast.makeText(getApplicationContext(), "找不到此UUID", Toast.LENGTH_LONG).show();
                    }
                    if(success == 1){
                        Toast.makeText(getApplicationContext(), "成功開通", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Posting parameters to the url
                Map<String, String> params = new HashMap<>();
                params.put("type", "matchUUID");
                params.put("userID", user_id);
                params.put("match_uuid", activate_code);
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Chooses between the full upload chain and a name-only update; both paths end in changeName
     * and a redraw of the main menu.
     */
    public void saveProfile(String name, String imagePath) {
        //check the image path
        Log.d(TAG, "is there a image path? " + imagePath);

        // A null path means no image was picked, so only the name is sent.
        if(imagePath!=null){
            //upload image
            uploadAvatar(imagePath, name, userDetails.get("uid"), userDetails.get("folder"));
        }else{
            //upload name directly
            changeName(userDetails.get("uid"), name);
        }
    }

    /**
     * Decodes the file at full size and re-encodes it as JPEG at quality 100, so a PNG or other
     * decodable format is uploaded as JPEG bytes.
     */
    public static byte[] imageToJpegBytes(String source) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(source, options);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bitmapdata = baos.toByteArray();
        return bitmapdata;
    }

    /**
     * Posts the chosen picture as a multipart upload together with the user's folder and id. On
     * success it records the returned headshot name locally and starts AvatarDownloadTask, which
     * sends the name change afterwards.
     */
    public void uploadAvatar(final String albumImagePath, final String name, final String user_id, final String user_folder) {
        // Tag used to cancel the request
        String tag_string_req = "req_avatar_upload";
        // The part's file name is the clock in whole seconds; for example 1234567890123 ms gives
        // "1234567890".
        long tsLong = System.currentTimeMillis()/1000;
        final String imageName = Long.toString(tsLong);
        MultipartUploadRequest mpUploadRequest = new MultipartUploadRequest(Request.Method.POST,ApiConfig.API_URL_UPLOAD,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        String resultResponse = new String(response.data);
                        Log.d(TAG, "Upload Image Response: " + resultResponse);
                        try {
                            JSONObject jObj = new JSONObject(resultResponse);
                            int success = jObj.getInt("success");
                            // user_headshot is read before success is checked, so a reply without
                            // that field goes to the JSON error toast even when success is not 1.
                            String user_headshot = jObj.getString("user_headshot");
                            //Go to main account tab
                            if(success == 1){
                                userDatabase.updateHeadshot(user_headshot);
                                AvatarDownloadTask imageLoadTask = new AvatarDownloadTask();
                                // The URL is API_HOST_IMAGE + folder + "/headshot/" + file name,
                                // and the argument order of url, uid and name matches the indices
                                // read in doInBackground.
                                imageLoadTask.execute(ApiConfig.API_HOST_IMAGE + user_folder + "/headshot/" +
                                        user_headshot, user_id, name);
                            }else {
                                Toast.makeText(getApplicationContext(), "This item has existed", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Toast.makeText(getApplicationContext(),
                                    "Json error: " + e1.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    }
                },  new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Upload Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        } ) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "headshot_image");
                params.put("user_folder", user_folder);
                params.put("user_id", user_id);
                // The text field under this key carries the local path, while the file part below
                // reuses the same key for the bytes.
                params.put("uploaded_file", albumImagePath);
                return params;
            }
            @Override
            public Map<String, MultipartUploadRequest.DataPart> getDataParts() {
                Map<String, MultipartUploadRequest.DataPart> params = new HashMap<>();
                // albumImagePath may not be a jpeg image, *.png etc.
                params.put("uploaded_file", new MultipartUploadRequest.DataPart(
                        imageName, imageToJpegBytes(albumImagePath), "image/jpeg"));
                return params;
            }
        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(mpUploadRequest, tag_string_req);
    }

    /**
     * Downloads the uploaded headshot off the main thread, stores it as the cached avatar file,
     * then continues the profile save with changeName on the main thread.
     */
    public class AvatarDownloadTask extends AsyncTask<String, Void, Bitmap> {
        // This is the image url we're loading
        public String imageUrl;
        public String userId;
        public String userName;

        @Override
        public Bitmap doInBackground(String... params) {
            // Arguments must arrive as url, user id and name, in that order.
            imageUrl = params[0];
            userId = params[1];
            userName = params[2];
            // A null bitmap, from a failed connection or undecodable data, skips the file write,
            // but the name change still follows.
            Bitmap bmp = downloadBitmap(imageUrl);
            if(bmp != null) {
                File dir = getExternalFilesDir(null);
                File vr_file_avatar_path = new File(dir, ApiConfig.AVATAR_PATH);
                File vr_file_avatar = new File(vr_file_avatar_path, ApiConfig.AVATAR_IMAGE);
                // An existing avatar file is removed first; when there is no file, the avatar
                // directory is created if missing so createNewFile can succeed.
                if (vr_file_avatar.exists()) {
                    if(vr_file_avatar.isFile()){
                        vr_file_avatar.delete();
                    }
                }else {
                    if (!vr_file_avatar_path.exists()) {
                        vr_file_avatar_path.mkdirs();
                    }
                }
                try {
                    vr_file_avatar.createNewFile();
                    // false opens the stream in overwrite mode, so the new JPEG replaces any
                    // leftover contents.
                    FileOutputStream fop = new FileOutputStream(vr_file_avatar, false);
                    // The downloaded bitmap is re-encoded as JPEG at quality 100, the file
                    // showEditProfile later decodes.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fop);
                    fop.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    System.out.println("FileNotFoundException");
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("IOException");
                }
            }

            return bmp;
        }

        /**
         * onDownloadFinished runs whether or not the task was cancelled or the download failed, so
         * the name change always follows the upload.
         */
        @Override
        public void onPostExecute(Bitmap bitmap) {
            if(isCancelled()) {
                bitmap = null;
            }
            onDownloadFinished();
        }

        public void onDownloadFinished(){
            changeName(userId, userName);
        }

        /**
         * Opens a plain HTTP connection to the URL and decodes the body as a bitmap. It returns
         * null on IOException or when the body is not a decodable image; the stream closes through
         * try-with-resources and the connection is disconnected in finally on every path.
         */
        public final Bitmap downloadBitmap(String url) {
            HttpURLConnection httpConnection = null;
            try {
                URL Url = new URL(url);
                httpConnection = (HttpURLConnection) Url.openConnection();
                httpConnection.setDoInput(true);
                httpConnection.connect();
                try (InputStream inputStream = httpConnection.getInputStream()) {
                    Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                    return bmp;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (httpConnection != null) httpConnection.disconnect();
            }
            return null;
        }
    }

    /**
     * Posts the new name for the user. Any reply counts as success: the local name is updated and
     * the main menu is redrawn, while a network error only shows a toast and leaves the current
     * view in place.
     */
    public void changeName(final String user_id, final String name) {
        // Tag used to cancel the request
        String tag_string_req = "req_change_name";
        // Reads the switch bound by the last showAccountMain, which onCreate has always run before
        // any view that leads here.
        final Boolean showTop = publicAccountSwitch.isChecked();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                ApiConfig.API_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response){
                // The reply body is not parsed, so a server-side refusal still updates the local
                // name.
                refreshProfile();
            }

            public void refreshProfile() {
                //Update local database
                userDatabase.updateUserName(name);
                //Go to main account tab
                showAccountMain();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Change Name Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                // Posting parameters to the url
                Map<String, String> params = new HashMap<>();
                params.put("type", "changeName");
                params.put("userID", user_id);
                params.put("name", name);
                return params;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
