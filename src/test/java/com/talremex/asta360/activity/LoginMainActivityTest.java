package com.talremex.asta360.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import app.camera.preview.LocalVrDatabase;
import app.camera.preview.SessionManager;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: log in with email and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginMainActivityTest {

    @Rule
    public TestServer server = new TestServer();

    @Test
    public void emailLoginStoresUserAndOpensMain() {
        server.reply("login", "{\"success\":1,\"user\":{\"user_id\":\"7\",\"user_name\":\"Amy\","
                + "\"user_folder\":\"u7\",\"user_headshot\":\"h.jpg\",\"user_capacity\":\"20\",\"remaining\":\"18\"}}");
        final LoginMainActivity activity = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.EtLoginEmail)).setText("amy@example.com");
        ((EditText) activity.findViewById(R.id.EtLoginPassword)).setText("secret");
        activity.findViewById(R.id.BtnLogin).performClick();

        Map<String, String> sent = server.request("login");
        assertEquals("amy@example.com", sent.get("email"));
        assertEquals("secret", sent.get("password"));
        Intent next = TestServer.waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Asta360MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        assertEquals("u7", new LocalVrDatabase(RuntimeEnvironment.getApplication()).getUserDetails().get("folder"));
    }
}
