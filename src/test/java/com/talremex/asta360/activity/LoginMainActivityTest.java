/*
 * Exercises the login screen's outcomes: a successful email login, refusals both before and after
 * a request is sent, and the Facebook button's hand-off to registration or its cancel message.
 * Replies are queued on the test server before the click, the posted form fields are read back
 * with request, and waits cover work that completes after the click returns. A successful login is
 * checked through the session flag, the user row in the local database and the headshot image
 * cached under the app's external files folder.
 */
package com.talremex.asta360.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.EditText;

import app.camera.preview.LocalVrDatabase;
import app.camera.preview.SessionManager;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;
import com.talremex.asta360.signin.FacebookSignIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Log in with email and password, or through Facebook sign-in to registration. */
@RunWith(RobolectricTestRunner.class)
public class LoginMainActivityTest {

    @Rule
    public TestServer server = new TestServer();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void emailLoginStoresUserCachesHeadshotAndOpensMain() {
        // A 41 x 29 JPEG is served at a path containing the reply's folder "u7" and headshot name
        // "h.jpg", so reading a width of 41 back from avatar/avatar.jpg proves that this
        // downloaded image, and not some default, was cached.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(41, 29, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        server.files.put("/images/u7/headshot/h.jpg", jpeg.toByteArray());
        server.reply("login", "{\"success\":1,\"user\":{\"user_id\":\"7\",\"user_name\":\"Amy\","
                + "\"user_folder\":\"u7\",\"user_headshot\":\"h.jpg\",\"user_capacity\":\"20\",\"remaining\":\"18\"}}");
        final LoginMainActivity activity = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.EtLoginEmail)).setText("amy@example.com");
        ((EditText) activity.findViewById(R.id.EtLoginPassword)).setText("secret");
        activity.findViewById(R.id.BtnLogin).performClick();

        // request returns the form fields that the login click posted, here the typed email and
        // password.
        Map<String, String> sent = server.request("login");
        assertEquals("amy@example.com", sent.get("email"));
        assertEquals("secret", sent.get("password"));
        // The main screen is started only after the reply has been handled, so the next started
        // activity is waited for instead of read at once.
        Intent next = TestServer.waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Asta360MainActivity.class.getName(), next.getComponent().getClassName());
        // Success must leave both the session flag set and the user row stored with the folder
        // from the reply.
        assertTrue(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
        assertEquals("u7", new LocalVrDatabase(RuntimeEnvironment.getApplication()).getUserDetails().get("folder"));
        File avatar = new File(activity.getExternalFilesDir(null), "avatar/avatar.jpg");
        assertEquals(41, BitmapFactory.decodeFile(avatar.getPath()).getWidth());
    }

    @Test
    public void emptyFieldPostsNothingAndRefusalShowsErrorMessage() {
        // The refusal reply is queued first, yet the click with the password still empty must not
        // post it; the request count of one checked below proves that.
        server.reply("login", "{\"success\":0,\"error_msg\":\"Wrong email or password\",\"user\":{}}");
        LoginMainActivity activity = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.EtLoginEmail)).setText("amy@example.com");
        activity.findViewById(R.id.BtnLogin).performClick();
        // An empty password field is caught on the device, before anything is sent.
        assertEquals("Please enter your details!", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.EtLoginPassword)).setText("wrong");
        activity.findViewById(R.id.BtnLogin).performClick();
        TestServer.waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.received.size());
        // A refusal starts no activity and stores no session.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new SessionManager(RuntimeEnvironment.getApplication()).isLoggedIn());
    }

    @Test
    public void facebookButtonOpensRegistrationOrReportsCancel() {
        LoginMainActivity activity = Robolectric.buildActivity(LoginMainActivity.class).setup().get();
        // give supplies the account the button will hand over; its email, name and headshot URL
        // must reach the registration screen unchanged as intent extras.
        FacebookSignIn.give("fb@example.com", "Fay", "http://127.0.0.1:8080/images/fb.jpg");
        activity.findViewById(R.id.BtnFbLogin).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterFacebookActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("fb@example.com", next.getStringExtra("email"));
        assertEquals("Fay", next.getStringExtra("name"));
        assertEquals("http://127.0.0.1:8080/images/fb.jpg", next.getStringExtra("headshot"));

        // With the account cleared, the same button reports a cancel and starts nothing.
        FacebookSignIn.account = null;
        activity.findViewById(R.id.BtnFbLogin).performClick();
        assertEquals("Facebook login cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
