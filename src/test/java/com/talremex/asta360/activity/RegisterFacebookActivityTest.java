/*
 * Checks the screen that completes registration for a Facebook account. start opens it with the
 * email, name and headshot URL a sign-in would pass on. The first test serves the headshot image
 * and an "fbLogin" success reply, sees the avatar shown and cached, then registers and lands on
 * the main screen with a session and a user row stored. The second walks the register button
 * through a blank name, a server error and a reply with success 2, which sends the user to the
 * login screen with nothing stored.
 */
package com.talremex.asta360.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.camera.preview.LocalVrDatabase;
import app.camera.preview.SessionManager;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;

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

/** Register a Facebook account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterFacebookActivityTest {

    @Rule
    public TestServer server = new TestServer();

    /**
     * Only the headshot URL varies between tests; the email and name extras are always the same.
     */
    static RegisterFacebookActivity start(String headshot) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterFacebookActivity.class)
                .putExtra("email", "fb@example.com").putExtra("name", "Fay").putExtra("headshot", headshot);
        return Robolectric.buildActivity(RegisterFacebookActivity.class, intent).setup().get();
    }

    @Test
    public void showsAccountAndAvatarThenRegistersAndOpensMain() {
        // The 37-pixel width sets this image apart, so the avatar check below can tell it from any
        // other drawable.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(37, 23, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        server.files.put("/images/fb.jpg", jpeg.toByteArray());
        server.reply("fbLogin", "{\"success\":1,\"user\":{\"user_id\":\"9\",\"user_name\":\"Fay B\",\"user_folder\":\"u9\","
                + "\"user_headshot\":\"http://127.0.0.1:8080/images/fb.jpg\",\"user_capacity\":\"20\",\"remaining\":\"20\"}}");
        final RegisterFacebookActivity activity = start("http://127.0.0.1:8080/images/fb.jpg");
        assertEquals("fb@example.com", ((TextView) activity.findViewById(R.id.TvFbRegisterEmail)).getText().toString());
        assertEquals("Fay", ((EditText) activity.findViewById(R.id.EtFbRegisterName)).getText().toString());
        final ImageView avatar = activity.findViewById(R.id.IvFbRegisterUserAvatar);
        // The avatar arrives after startup, so the wait holds until the ImageView shows a bitmap
        // 37 pixels wide, which is the served file.
        TestServer.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 37);
        // The same image must also be written to avatar/avatar.jpg; a non-empty file is enough
        // here.
        assertTrue(new File(activity.getExternalFilesDir(null), "avatar/avatar.jpg").length() > 0);

        ((EditText) activity.findViewById(R.id.EtFbRegisterName)).setText("Fay B");
        activity.findViewById(R.id.BtnFbRegister).performClick();
        Map<String, String> sent = server.request("fbLogin");
        assertEquals("Fay B", sent.get("name"));
        assertEquals("fb@example.com", sent.get("email"));
        assertEquals("http://127.0.0.1:8080/images/fb.jpg", sent.get("headshot"));
        Intent next = TestServer.waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(Asta360MainActivity.class.getName(), next.getComponent().getClassName());
        // Success stores a session and a user row whose id and folder come from the reply.
        assertTrue(new SessionManager(activity).isLoggedIn());
        Map<String, String> user = new LocalVrDatabase(activity).getUserDetails();
        assertEquals("9", user.get("uid"));
        assertEquals("u9", user.get("folder"));
    }

    @Test
    public void emptyNameIsRefusedExistingEmailGoesToLoginOtherShowsError() {
        // No file is registered in server.files under this headshot path.
        final RegisterFacebookActivity activity = start("http://127.0.0.1:8080/images/none.jpg");
        EditText name = activity.findViewById(R.id.EtFbRegisterName);
        // A name of only spaces counts as empty: the toast appears and nothing is posted, as the
        // request count below confirms.
        name.setText("  ");
        activity.findViewById(R.id.BtnFbRegister).performClick();
        assertEquals("Please enter your details!", ShadowToast.getTextOfLatestToast());

        name.setText("Fay");
        server.reply("fbLogin", "{\"success\":0,\"error_msg\":\"Server busy\",\"user\":{}}");
        activity.findViewById(R.id.BtnFbRegister).performClick();
        TestServer.waitFor(() -> "Server busy".equals(ShadowToast.getTextOfLatestToast()));
        // Filtering on the type field counts only registration posts among everything the server
        // received; just one exists, from the click with a real name.
        assertEquals(1, server.received.stream().filter(f -> "fbLogin".equals(f.get("type"))).count());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A success value of 2 sends the user to the login screen and stores neither a session nor
        // a user row.
        server.reply("fbLogin", "{\"success\":2,\"user\":{}}");
        activity.findViewById(R.id.BtnFbRegister).performClick();
        Intent next = TestServer.waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(LoginMainActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new SessionManager(activity).isLoggedIn());
        assertTrue(new LocalVrDatabase(activity).getUserDetails().isEmpty());
    }
}
