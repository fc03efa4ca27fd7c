/*
 * Exercises the account screen against TestServer. The @Before method stores user "7" with folder
 * "u7", logs the session in and scripts the getshowAtTop answer the screen asks for on start.
 * Small helpers click views, type into fields and wait for a toast, since most outcomes arrive
 * only after an asynchronous reply. Gallery is registered under the media authorities, so the
 * avatar picker resolves to a photo whose EXIF orientation the test rewrites between rounds.
 */
package com.talremex.asta360.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import app.camera.preview.LocalVrDatabase;
import app.camera.preview.SessionManager;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Account screen: public switch, password, activation, logout, edit profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountMainActivityTest {

    @Rule
    public TestServer server = new TestServer();

    LocalVrDatabase db;
    AccountMainActivity activity;

    @Before
    public void logIn() {
        db = new LocalVrDatabase(RuntimeEnvironment.getApplication());
        db.addUser("email", "7", "Amy", "u7", "h.jpg", "20", "18");
        new SessionManager(RuntimeEnvironment.getApplication()).setLogin(true);
        // A getshowAtTop of 1 should come up as a checked public switch, which the first test
        // waits for.
        server.reply("getshowAtTop", "{\"getshowAtTop\":1}");
        activity = Robolectric.buildActivity(AccountMainActivity.class).setup().get();
        assertEquals("7", server.request("getshowAtTop").get("user_id"));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void toast(String text) {
        // Waits instead of reading once, because the toast appears only after the server's reply
        // has been handled.
        TestServer.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void publicSwitchLoadsStateAndPostsEachToggle() {
        final Switch publicSwitch = activity.findViewById(R.id.SwPublicAccount);
        // isChecked gives a Boolean, and waitFor keeps polling while it is false.
        TestServer.waitFor(publicSwitch::isChecked);
        publicSwitch.performClick();
        assertEquals("0", server.request("showAtTop").get("showTop"));
        synchronized (server.received) {
            // Without clearing, the first click's "0" record would still be the newest showAtTop.
            // request would then return it before the second click's post arrives, and the "1"
            // check would fail.
            server.received.clear();
        }
        publicSwitch.performClick();
        Map<String, String> sent = server.request("showAtTop");
        assertEquals("1", sent.get("showTop"));
        assertEquals("7", sent.get("user_id"));
    }

    @Test
    public void changePasswordChecksInputsAndReportsWrongPassword() {
        click(R.id.accountChangPwd);
        type(R.id.EtOldPwd, "old");
        type(R.id.EtNewPwd, "new1");
        type(R.id.EtNewPwdConfirm, "new2");
        click(R.id.BtnCheckChangePwd);
        assertEquals("Passwords not match!", ShadowToast.getTextOfLatestToast());
        // An old password of a single space counts as missing, which gives the details toast.
        type(R.id.EtOldPwd, " ");
        type(R.id.EtNewPwdConfirm, "new1");
        click(R.id.BtnCheckChangePwd);
        assertEquals("Please enter your details!", ShadowToast.getTextOfLatestToast());
        // Both rejections happen without any request, so no changePwd post is recorded.
        assertTrue(server.received.stream().noneMatch(f -> "changePwd".equals(f.get("type"))));

        server.reply("changePwd", "{\"success\":0}");
        type(R.id.EtOldPwd, "old");
        click(R.id.BtnCheckChangePwd);
        Map<String, String> sent = server.request("changePwd");
        assertEquals("7", sent.get("userID"));
        assertEquals("old", sent.get("oldPwd"));
        assertEquals("new1", sent.get("newPwd"));
        // A success of 0 is reported as a wrong password.
        toast("Password wrong!");
        server.reply("changePwd", "{\"success\":1}");
        click(R.id.BtnCheckChangePwd);
        // After success 1, the test waits until the public switch can be found again, that is,
        // until the account layout is back.
        TestServer.waitFor(() -> activity.findViewById(R.id.SwPublicAccount) != null);
    }

    @Test
    public void activationRepliesGiveTheirOwnToasts() {
        click(R.id.accountActivate);
        type(R.id.EtActivateCode, "CODE-1");
        // Each success code (-1, -2, 0 and 1 in turn) has its own toast. The texts differ, so each
        // wait proves that round's reply was handled before the next one is scripted.
        String[][] replies = {{"-1", "使用者已經開通"}, {"-2", "此UUID已被開通"}, {"0", "找不到此UUID"}, {"1", "成功開通"}};
        for (String[] reply : replies) {
            server.reply("matchUUID", "{\"success\":" + reply[0] + "}");
            click(R.id.BtnActivate);
            toast(reply[1]);
        }
        Map<String, String> sent = server.request("matchUUID");
        assertEquals("7", sent.get("userID"));
        assertEquals("CODE-1", sent.get("match_uuid"));
    }

    @Test
    public void logoutClearsUserAndSessionThenAStartGoesToLogin() {
        click(R.id.BtnLogout);
        assertEquals(LoginMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(db.getUserDetails().isEmpty());
        assertFalse(new SessionManager(activity).isLoggedIn());

        // With the session cleared, a freshly started account screen sends the user to login and
        // finishes.
        AccountMainActivity again = Robolectric.buildActivity(AccountMainActivity.class).setup().get();
        assertEquals(LoginMainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /** The media store and its documents provider: image 5 is the test's photo. */
    public static class Gallery extends ContentProvider {
        static File photo;

        public boolean onCreate() {
            return true;
        }

        /**
         * Only a query whose first selection argument is "5" gets a row, with the photo's path in
         * the _data column; any other id gets an empty cursor.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            if ("5".equals(args[0])) cursor.addRow(new Object[]{photo.getPath()});
            return cursor;
        }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI opens the same photo read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) {
            return "image/jpeg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedAvatarShowsUnturnedAndSavingUploadsItThenChangesName() throws Exception {
        Gallery.photo = new File(activity.getFilesDir(), "wide.jpg");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // The photo is 40 wide and 20 high, so the shown width tells whether it was turned.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try (FileOutputStream out = new FileOutputStream(Gallery.photo)) {
            out.write(jpeg.toByteArray());
        }
        // Registering under both authorities lets the document URI and a media store lookup reach
        // the same provider.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Robolectric.setupContentProvider(Gallery.class, "com.android.providers.media.documents");
        click(R.id.accountEditProfile);
        // a NORMAL picture is shown as it is, a ROTATE_90 one turned upright
        int[][] cases = {{ExifInterface.ORIENTATION_NORMAL, 40}, {ExifInterface.ORIENTATION_ROTATE_90, 20}};
        for (int[] orientation : cases) {
            ExifInterface exif = new ExifInterface(Gallery.photo.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation[0]));
            // The tag is rewritten in the same file each round, so both rounds pick the same
            // picture with a different orientation.
            exif.saveAttributes();
            click(R.id.IvEditUserAvatar);
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            Uri picked = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:5");
            // The result carries a documents URI for image 5, which the provider above resolves to
            // the photo.
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
            Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.IvEditUserAvatar)).getDrawable()).getBitmap();
            assertEquals(orientation[1], shown.getWidth());
            // Width and height always sum to 60: 40 by 20 unturned, and 20 by 40 after ROTATE_90.
            assertEquals(60 - orientation[1], shown.getHeight());
        }

        server.reply("headshot_image", "{\"success\":1,\"user_headshot\":\"h2.jpg\"}");
        server.reply("changeName", "{\"success\":1}");
        // Serves bytes under /images/u7/headshot/ with the name the upload reply returns.
        server.files.put("/images/u7/headshot/h2.jpg", jpeg.toByteArray());
        type(R.id.EtEditUserName, "Bob");
        click(R.id.BtnUpdateUserProfile);
        Map<String, String> upload = server.request("headshot_image");
        assertEquals("u7", upload.get("user_folder"));
        assertEquals("7", upload.get("user_id"));
        // TestServer records a file part as "file:" plus its filename, so this shows the avatar
        // was sent as a file.
        assertTrue(upload.get("uploaded_file").startsWith("file:"));
        Map<String, String> rename = server.request("changeName");
        assertEquals("7", rename.get("userID"));
        assertEquals("Bob", rename.get("name"));
        // The headshot is read at once, but the name is waited for, since the rename reply is
        // handled asynchronously.
        assertEquals("h2.jpg", db.getUserDetails().get("headshot"));
        TestServer.waitFor(() -> "Bob".equals(db.getUserDetails().get("name")));
        // The saved avatar is expected in the app's external files directory and must not be
        // empty.
        assertTrue(new File(activity.getExternalFilesDir(null), "avatar/avatar.jpg").length() > 0);
    }
}
