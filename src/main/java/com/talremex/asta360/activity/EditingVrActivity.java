/*
 * Form screen that edits one item's title and description, prefilled from the intent extras
 * vr_place, vr_id, vr_title and vr_desc. On save, vr_place picks the path. "local" updates
 * LocalVrDatabase and closes at once. Any other value, a missing one included, posts an
 * updateVRItem request to the server and closes only when a reply arrives.
 */
package com.talremex.asta360.activity;

import android.app.Activity;
import android.content.Intent;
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

import com.talremex.asta360.R;
import com.talremex.asta360.app.AppController;
import com.talremex.asta360.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits an item's title and description: a local item in LocalVrDatabase, a cloud item on the
 * server by vr_id.
 */
public class EditingVrActivity extends Activity {

    public String vrPlace;
    public String vrId;
    public EditText titleInput;
    public EditText descriptionInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editing_vr);

        Intent intent = getIntent();
        vrPlace = intent.getStringExtra("vr_place");
        vrId = intent.getStringExtra("vr_id");

        titleInput = (EditText) findViewById(R.id.EtEditVrTitle);
        descriptionInput = (EditText) findViewById(R.id.EtEditVrDesc);
        titleInput.setText(intent.getStringExtra("vr_title"));
        descriptionInput.setText(intent.getStringExtra("vr_desc"));

        ((Button) findViewById(R.id.BtnSaveEditVr)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String title = titleInput.getText().toString();
                String description = descriptionInput.getText().toString();
                // Calling equals on the literal works with a null vrPlace, which then falls to the
                // cloud branch.
                if ("local".equals(vrPlace)) {
                    // The update is matched by vr_id. An id with no local row changes nothing and
                    // still closes the screen.
                    new LocalVrDatabase(getApplicationContext()).updateVr(vrId, title, description);
                    finish();
                } else {
                    updateCloudVr(vrId, title, description);
                }
            }
        });
    }

    public void updateCloudVr(final String vr_id, final String vr_title, final String vr_desc) {
        String tag_string_req = "req_vr_update";

        StringRequest strReq = new StringRequest(Request.Method.POST, ApiConfig.URL_VR_ITEMS, new Response.Listener<String>() {
            public void onResponse(String response) {
                // Any successful reply closes the screen. The reply body is not read, so a
                // server-side refusal looks the same as success.
                finish();
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e("editing vr activity", "Update Error: " + error.getMessage());
                // On a network error the screen stays open with the typed text, so the user can
                // press save again.
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            // Volley calls getParams while it builds the POST body. The values are the final
            // copies taken at click time, not the current text of the inputs.
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "updateVRItem");
                params.put("vr_id", vr_id);
                params.put("vr_title", vr_title);
                params.put("vr_desc", vr_desc);
                return params;
            }
        };

        // The tag groups this request under one name in the shared queue, so it can be cancelled
        // by tag.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
