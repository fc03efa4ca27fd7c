/*
 * Completes sign-up for a user who arrived from an external login, using the email, name and
 * avatar URL passed in the intent. LoadAvatarTask downloads the avatar on a worker thread, saves
 * it as a JPEG in the app's avatar folder and shows it. The register button sends a Volley POST
 * through AppController's queue. The server's "success" code decides whether to store the user and
 * open the main screen, send the user to login, or show the server's error. Both flows share
 * progressDialog through showProgress and hideProgress.
 */
package com.talremex.asta360.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talremex.asta360.config.ApiConfig;
import app.camera.preview.LocalVrDatabase;
import app.camera.preview.SessionManager;

import com.talremex.asta360.R;
import com.talremex.asta360.app.AppController;

import java.io.File;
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

public class RegisterFacebookActivity extends Activity {
    /**
     * Tag used for every Log call in this activity.
     */
    private static final String logTag = RegisterFacebookActivity.class.getSimpleName();
    private static String getLogTag() {
        return logTag;
    }

    private ProgressDialog progressDialog;
    private SessionManager userSession;
    private LocalVrDatabase database;

    /**
     * Values taken from the intent; only the name can be edited on screen.
     */
    private String name, email, headshot;
    private TextView emailView;
    private EditText nameInput;
    private Button registerButton;
    private ImageView avatarView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_facebook);

        // initialize progress dialog and layout
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        // initialize: local database and session handler
        database = new LocalVrDatabase(getApplicationContext());
        userSession = new SessionManager(getApplicationContext());

        // get email, name and headshot from the intent
        Intent user_url = getIntent();
        email = user_url.getStringExtra("email");
        name  = user_url.getStringExtra("name");
        headshot = user_url.getStringExtra("headshot");

        emailView = (TextView) findViewById(R.id.TvFbRegisterEmail);
        nameInput = (EditText) findViewById(R.id.EtFbRegisterName);
        registerButton = (Button) findViewById(R.id.BtnFbRegister);
        avatarView = (ImageView) findViewById(R.id.IvFbRegisterUserAvatar);

        // set UI
        emailView.setText(email);
        nameInput.setText(name);

        // load headshot
        LoadAvatarTask imageLoadTask = new LoadAvatarTask();
        // The avatar URL becomes urls[0] in doInBackground.
        imageLoadTask.execute(headshot);

        // Register Button Click event
        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // get name and email
                String name = nameInput.getText().toString().trim();
                // The email always comes from the intent, not the screen. Because the name is
                // trimmed first, a name of only spaces counts as empty and shows the toast.
                String email = RegisterFacebookActivity.this.email;

                // check for empty data in the form
                if (!name.isEmpty() && !email.isEmpty()) {

                    // register user
                    registerUser(name, email, headshot);
                } else {
                    // Show prompt for empty form entries
                    Toast.makeText(
                            getApplicationContext(),
                            "Please enter your details!",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        });

    }

    /**
     * Function to register a new user
     * Sends the register request via POST
     */
    private void registerUser(final String name, final String email, final String headshot) {
        // request tag
        String tag_string_req = "req_register";

        // The message is set before showing so the dialog never appears blank.
        progressDialog.setMessage("Registering ...");
        showProgress();

        // Volley delivers both listeners on the main thread, so they can update the UI directly.
        StringRequest strReq =
            new StringRequest(Request.Method.POST, ApiConfig.URL_REGISTER, new Response.Listener<String>() {

            public void onResponse(String response) {
                Log.d(getLogTag(), "Register Response: " + response.toString());
                // Hidden before parsing so the dialog closes even when the JSON is malformed.
                hideProgress();

                try {
                    JSONObject jObj = new JSONObject(response);
                    // The "success" code and the "user" object are read before branching, so a
                    // response missing either ends in the JSONException catch for any code.
                    int success = jObj.getInt("success");

                    // user node in json
                    JSONObject userObj = jObj.getJSONObject("user");

                    // If register success - store the user and go to main page
                    // Else if user exist, go to login page
                    // Else display the error message at the end
                    if (success == 1) {
                        // Set user session
                        userSession.setLogin(true);

                        // Now store the user in the local database
                        String user_id = userObj.getString("user_id");
                        // Every listed user field must be present; a missing key throws and skips
                        // the session save.
                        String user_name = userObj.getString("user_name");
                        String user_folder = userObj.getString("user_folder");
                        String user_headshot = userObj.getString("user_headshot");
                        String user_capacity = userObj.getString("user_capacity");
                        String remaining = userObj.getString("remaining");

                        // save user details
                        database.addUser(
                                "email",
                                user_id, user_name, user_folder, user_headshot,
                                user_capacity, remaining);

                        // Launch main activity
                        Intent intent = new Intent(
                                RegisterFacebookActivity.this,
                                Asta360MainActivity.class
                        );
                        startActivity(intent);
                        // Finishing removes this screen, so Back from the main screen does not
                        // return here.
                        finish();

                    } else if (success == 2) {
                        Toast.makeText(getApplicationContext(),
                                "Email has existed. Try login now!",
                                Toast.LENGTH_LONG).show();
                        // Code 2 means the email is already registered, so the user is sent to the
                        // login screen instead.
                        Intent intent = new Intent(RegisterFacebookActivity.this, LoginMainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // Any other code shows the server's "error_msg" text.
                        String errorMsg = jObj.getString("error_msg");
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures are logged, shown as a toast and close the dialog.
                Log.e(getLogTag(), "Registration Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                hideProgress();
            }
        }) {

            // Volley form-encodes this map as the POST body. The password sent is a fixed value,
            // not something the user typed.
            public Map<String, String> getParams() {
                // Posting params to register url
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "fbLogin");
                params.put("name", name);
                params.put("email", email);
                params.put("password", "FACEBOOK_LOGIN_PASSWORD");
                params.put("headshot", headshot);

                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }


    /**
     * Downloads the user headshot and saves it to local storage.
     */
    private class LoadAvatarTask extends AsyncTask<String, Void, Bitmap> {
        private String imageUrl;
        protected Bitmap doInBackground(String... urls) {
            imageUrl = urls[0];
            Bitmap bitmap = null;
            // Null when the download or decode fails, and in that case nothing is saved.
            bitmap = downloadBitmap(imageUrl);

            // save to local storage
            if( bitmap != null ) {
                hideProgress();

                /*
                 *  get into the avatar folder, if not exist, create the folder
                 *  write the bitmap to the avatar file
                */
                File external_folder = getExternalFilesDir(null);

                // init folder for avatar
                File vr_file_avatar_path = new File(external_folder, ApiConfig.AVATAR_FOLDER);
                // Creates any missing parent directories for the avatar folder.
                if(!vr_file_avatar_path.exists()) {vr_file_avatar_path.mkdirs();}

                // init avatar file
                File userAvatar =
                    new File(vr_file_avatar_path, ApiConfig.AVATAR_FILE);

                try {
                    // Does nothing if the file already exists; the stream below overwrites it
                    // either way.
                    userAvatar.createNewFile();

                    // save the bitmap to file
                    FileOutputStream fop = new FileOutputStream(userAvatar, false);
                    // write the bitmap into FileOutputStream
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fop);
                    // Closed only when writing succeeds.
                    fop.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    System.out.println("FileNotFoundException");
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("IOException");
                }
            }

            // Passed to onPostExecute on the UI thread.
            return bitmap;

        }

        protected void onPostExecute(Bitmap result) {
            // A null result clears the avatar view.
            avatarView.setImageBitmap(result);
            if (isCancelled()) {
            }
        }

        /**
         * Returns the decoded image or null. A malformed URL throws MalformedURLException, which
         * is an IOException and is caught. Try-with-resources closes the stream, and the finally
         * block always disconnects.
         */
        private Bitmap downloadBitmap(String url) {
            Bitmap myBitmap = null;
            HttpURLConnection connection = null;
            try {
                URL webURL = new URL(url);
                connection = (HttpURLConnection) webURL.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream in = connection.getInputStream()) {
                    myBitmap = BitmapFactory.decodeStream(in);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) connection.disconnect();
            }
            return myBitmap;
        }
    }

    private void showProgress() {
        // The isShowing checks make repeated show or hide calls harmless.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
