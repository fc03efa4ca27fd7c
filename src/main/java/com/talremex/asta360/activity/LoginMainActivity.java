package com.talremex.asta360.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import b.a.a.p;
import b.a.a.u;
import b.a.a.w.j;
import app.camera.preview.LocalVrDatabase;
import app.camera.preview.SessionManager;

import com.talremex.asta360.R;
import com.talremex.asta360.app.AppController;
import com.talremex.asta360.config.ApiConfig;
import com.talremex.asta360.signin.FacebookSignIn;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in with email and password, or through Facebook sign-in, which leads to registration.
 */
public class LoginMainActivity extends a.b.f.a.e {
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
                if (account == null) {
                    Toast.makeText(getApplicationContext(),
                            "Facebook login cancelled", Toast.LENGTH_LONG).show();
                    return;
                }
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

        j strReq = new j(1, ApiConfig.API_URL, new p.b_2<String>() {

            public void a(String response) {
                Log.d(logTag, "Login Response: " + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getInt("success") == 1) {
                        JSONObject userObj = jObj.getJSONObject("user");
                        userSession.setLogin(true);
                        database.addUser("email",
                                userObj.getString("user_id"), userObj.getString("user_name"),
                                userObj.getString("user_folder"), userObj.getString("user_headshot"),
                                userObj.getString("user_capacity"), userObj.getString("remaining"));

                        startActivity(new Intent(LoginMainActivity.this, Asta360MainActivity.class));
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                jObj.getString("error_msg"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new p.a_2() {

            public void a(u error) {
                Log.e(logTag, "Login Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {

            public Map<String, String> g() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "login");
                params.put("email", email);
                params.put("password", password);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
