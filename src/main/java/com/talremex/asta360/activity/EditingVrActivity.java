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

import com.talremex.asta360.R;
import com.talremex.asta360.app.AppController;
import com.talremex.asta360.config.ApiConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits an item's title and description: a local item in LocalVrDatabase, a cloud item on the
 * server by vr_id.
 */
public class EditingVrActivity extends a.b.f.a.e {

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
                if ("local".equals(vrPlace)) {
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

        j strReq = new j(1, ApiConfig.URL_VR_ITEMS, new p.b_2<String>() {
            public void a(String response) {
                finish();
            }
        }, new p.a_2() {
            public void a(u error) {
                Log.e("editing vr activity", "Update Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }) {
            public Map<String, String> g() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "updateVRItem");
                params.put("vr_id", vr_id);
                params.put("vr_title", vr_title);
                params.put("vr_desc", vr_desc);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }
}
