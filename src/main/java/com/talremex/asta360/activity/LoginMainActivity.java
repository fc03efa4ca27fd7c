/*
 * Login screen with two routes. Email login posts type=login to ApiConfig.API_URL. On success it
 * sets the session flag, stores the user row in LocalVrDatabase, and caches the headshot as the
 * local avatar file on a background thread. Only then does it open Asta360MainActivity. Facebook
 * sign-in skips the server here and passes the account's email, name and picture address to
 * RegisterFacebookActivity. Failures on either route show a toast and leave the user on this
 * screen.
 */
package com.talremex.asta360.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import app.camera.preview.LocalVrDatabase;
import app.camera.preview.SessionManager;

import com.talremex.asta360.R;
import com.talremex.asta360.app.AppController;
import com.talremex.asta360.config.ApiConfig;
import com.talremex.asta360.signin.FacebookSignIn;

import java.io.File;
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
 * Logs in with email and password, or through Facebook sign-in, which leads to registration.
 */
public class LoginMainActivity extends Activity {
    private static final String logTag = LoginMainActivity.class.getSimpleName();

    private SessionManager userSession;
    private LocalVrDatabase database;
    private EditText emailInput, passwordInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        database = new LocalVrDatabase(getApplicationContext());
        userSession = new SessionManager(getApplicationContext());

        emailInput = (EditText) findViewById(R.id.EtLoginEmail);
        passwordInput = (EditText) findViewById(R.id.EtLoginPassword);

        ((Button) findViewById(R.id.BtnLogin)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String email = emailInput.getText().toString().trim();
                // Both fields are trimmed, so input that is only spaces counts as empty and is
                // refused before any request is made.
                String password = passwordInput.getText().toString().trim();

                // check for empty data in the form
                if (!email.isEmpty() && !password.isEmpty()) {
                    loginUser(email, password);
                } else {
                    Toast.makeText(getApplicationContext(),
                            "Please enter your details!", Toast.LENGTH_LONG).show();
                }
            }
        });

        ((Button) findViewById(R.id.BtnFbLogin)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // email, name and picture URL of the signed-in account; null when cancelled
                String[] account = FacebookSignIn.signIn();
                // The null check has to come before the array is indexed, which expects email,
                // name and picture address at 0, 1 and 2.
                if (account == null) {
                    Toast.makeText(getApplicationContext(),
                            "Facebook login cancelled", Toast.LENGTH_LONG).show();
                    return;
                }
                // This activity is not finished, so Back from registration returns to the login
                // form.
                Intent intent = new Intent(LoginMainActivity.this, RegisterFacebookActivity.class);
                intent.putExtra("email", account[0]);
                intent.putExtra("name", account[1]);
                intent.putExtra("headshot", account[2]);
                startActivity(intent);
            }
        });
    }

    private void loginUser(final String email, final String password) {
        String tag_string_req = "req_login";

        StringRequest strReq = new StringRequest(Request.Method.POST, ApiConfig.API_URL, new Response.Listener<String>() {

            public void onResponse(String response) {
                Log.d(logTag, "Login Response: " + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // Any value other than 1 counts as failure. A missing success or error_msg key
                    // throws JSONException and ends in the Json error toast.
                    if (jObj.getInt("success") == 1) {
                        JSONObject userObj = jObj.getJSONObject("user");
                        // The headshot is a full address for a Facebook picture, else a file name
                        // in the user's folder on the server
                        String headshot = userObj.getString("user_headshot");
                        userSession.setLogin(true);
                        // The literal "email" in the login column records that this account signed
                        // in by email and password.
                        database.addUser("email",
                                userObj.getString("user_id"), userObj.getString("user_name"),
                                userObj.getString("user_folder"), headshot,
                                userObj.getString("user_capacity"), userObj.getString("remaining"));

                        // With no headshot there is nothing to download, so the main screen opens
                        // at once.
                        if (headshot.isEmpty()) {
                            openMain();
                        } else {
                            // A value holding "://" is used as a full address. Otherwise folder u7
                            // and file me.jpg become API_HOST_IMAGE + "u7/headshot/me.jpg".
                            new AvatarCacheTask().execute(headshot.contains("://") ? headshot
                                    : ApiConfig.API_HOST_IMAGE + userObj.getString("user_folder") + "/headshot/" + headshot);
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                jObj.getString("error_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            public void onErrorResponse(VolleyError error) {
                Log.e(logTag, "Login Error: " + error.getMessage());
                // Only the error message is shown, and the entered email and password stay in the
                // form.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "login");
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        };

        // The request runs on the app-wide Volley queue, and both listeners are called back on the
        // main thread.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    private void openMain() {
        startActivity(new Intent(LoginMainActivity.this, Asta360MainActivity.class));
        // Finishing here removes login from the back stack, so Back from the main screen does not
        // return to it.
        finish();
    }

    /**
     * Caches the user's headshot as the avatar file that the cloud and account screens show, then
     * opens the main screen; a failed download leaves the default avatar.
     */
    private class AvatarCacheTask extends AsyncTask<String, Void, Void> {
        /**
         * Runs off the main thread because the platform refuses network I/O on it. Only urls[0] is
         * read.
         */
        protected Void doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                Bitmap bitmap;
                // try-with-resources closes the stream whether or not decoding succeeds.
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                // decodeStream returns null when the data is not a readable image. In that case no
                // file is written.
                if (bitmap != null) {
                    // getExternalFilesDir(null) is storage private to the app, and mkdirs does
                    // nothing when the folder already exists.
                    File folder = new File(getExternalFilesDir(null), ApiConfig.AVATAR_PATH);
                    folder.mkdirs();
                    // append false overwrites the earlier avatar. JPEG quality 100 keeps the most
                    // detail the format allows.
                    try (FileOutputStream out = new FileOutputStream(new File(folder, ApiConfig.AVATAR_IMAGE), false)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is released in finally, on success and on an IOException alike.
                if (connection != null) connection.disconnect();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread after doInBackground returns, whatever the
            // download did, so login always goes on to the main screen.
            openMain();
        }
    }
}
