/*
 * Robolectric tests that start ViewingVrActivity with intent extras for one shared item and check
 * what it shows and sends. A TestServer answers each request by its type, and the tests read back
 * the fields the activity sent. In setUp, a logged-in user is stored in LocalVrDatabase and
 * default replies are registered before any activity starts. The tests cover the owner's name and
 * headshot, the likes count, and opening the owner's list. They also check that like and unlike
 * taps send the logged-in user's id and flip the count and icon.
 */
package com.talremex.asta360.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import app.camera.preview.LocalVrDatabase;

import com.talremex.asta360.R;
import com.talremex.asta360.TestServer;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** A shared item's viewer: owner, views, likes; like and unlike as the logged-in user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewingVrActivityTest {

    @Rule
    public TestServer server = new TestServer();

    @Before
    public void setUp() {
        // The second argument, "42", is the id the like requests must carry as user_id. It differs
        // from the owner's "9" in the intent, so each assertion shows which id a request used.
        new LocalVrDatabase(RuntimeEnvironment.getApplication()).addUser("1", "42", "Amy", "u42", "", "20", "18");
        // These are default replies. A test that needs another reply calls reply again before
        // start, as likeStateLoadsForTheUserAndTapsWaitForTheReply does for GetTotalLikes.
        server.reply("getUsername", "{\"success\":1,\"username\":\"Bob\"}");
        server.reply("GetTotalLikes", "{\"totallikes\":\"3\"}");
        // This is served at the path the user_headshot URL in start points to.
        // start("missing.jpg") points at a path with no file.
        server.files.put("/images/u9/headshot/h.jpg", PreviewVrActivityTest.jpeg(16, 0xFF0000FF));
    }

    private ViewingVrActivity start(String headshot) {
        // The like requests send dbId "5" as vr_id, not the "v1" extra, as the asserts on vr_id
        // show.
        Intent intent = new Intent().putExtra("vr_path", "u9/a").putExtra("vr_views", "12").putExtra("vr_nums", "16")
                .putExtra("vr_title", "Vase").putExtra("vr_id", "v1").putExtra("vr_desc", "Blue vase").putExtra("dbId", "5")
                .putExtra("vr_create", "2024-05-01").putExtra("user_id", "9")
                .putExtra("user_headshot", "http://127.0.0.1:8080/images/u9/headshot/" + headshot);
        return Robolectric.buildActivity(ViewingVrActivity.class, intent).setup().get();
    }

    private static String text(ViewingVrActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(ViewingVrActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsOwnerAndLikesAndLikeTogglesAsTheLoggedInUser() {
        final ViewingVrActivity activity = start("h.jpg");
        assertEquals("12", text(activity, R.id.TvVrViews));
        assertEquals("9", server.request("getUsername").get("user_id"));
        assertEquals("5", server.request("GetTotalLikes").get("vr_id"));
        // The owner's name and the total come from server replies, so the test polls until both
        // appear rather than asserting at once.
        TestServer.waitFor(() -> "Bob".equals(text(activity, R.id.TvVrUser)) && "3".equals(text(activity, R.id.TvVrHeart)));
        TestServer.waitFor(() -> ((ImageView) activity.findViewById(R.id.IvVrUser)).getDrawable() instanceof BitmapDrawable);

        activity.findViewById(R.id.TvVrUser).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserVrListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9", next.getStringExtra("user_id"));

        server.reply("AddLikes", "{\"success\":1}");
        // The first tap adds a like: the count goes from 3 to 4 and the icon becomes
        // ic_vrview_like.
        activity.findViewById(R.id.IvVRlike).performClick();
        Map<String, String> like = server.request("AddLikes");
        assertEquals("42", like.get("user_id"));
        assertEquals("5", like.get("vr_id"));
        TestServer.waitFor(() -> "4".equals(text(activity, R.id.TvVrHeart)));
        assertEquals(R.drawable.ic_vrview_like, image(activity, R.id.IvVRlike));

        server.reply("DeleteLikes", "{\"success\":1}");
        // The second tap removes it: the count goes from 4 back to 3 and the icon returns to
        // ic_vrview_heart.
        activity.findViewById(R.id.IvVRlike).performClick();
        assertEquals("42", server.request("DeleteLikes").get("user_id"));
        TestServer.waitFor(() -> "3".equals(text(activity, R.id.TvVrHeart)));
        assertEquals(R.drawable.ic_vrview_heart, image(activity, R.id.IvVRlike));
    }

    @Test
    public void likeStateLoadsForTheUserAndTapsWaitForTheReply() {
        // With "liked":1 the item starts liked, so the first tap must send DeleteLikes rather than
        // AddLikes.
        server.reply("GetTotalLikes", "{\"totallikes\":\"3\",\"liked\":1}");
        final ViewingVrActivity activity = start("h.jpg");
        assertEquals("42", server.request("GetTotalLikes").get("user_id"));
        TestServer.waitFor(() -> "3".equals(text(activity, R.id.TvVrHeart)));
        assertEquals(R.drawable.ic_vrview_like, image(activity, R.id.IvVRlike));
        server.reply("DeleteLikes", "{\"success\":1}");
        // These are two taps before the reply arrives, yet only one request may go out. The
        // filter's "eLikes" matches AddLikes and DeleteLikes but not GetTotalLikes, and one delete
        // takes 3 to 2.
        activity.findViewById(R.id.IvVRlike).performClick();
        activity.findViewById(R.id.IvVRlike).performClick();
        TestServer.waitFor(() -> "2".equals(text(activity, R.id.TvVrHeart)));
        assertEquals(1, server.received.stream().filter(f -> f.get("type").endsWith("eLikes")).count());
    }

    @Test
    public void likeBeforeTheTotalIsKnownAsksForTheTotalAgain() {
        // An empty reply leaves the total unknown and shows a toast, which the next line waits
        // for.
        server.reply("GetTotalLikes", "{}");
        final ViewingVrActivity activity = start("h.jpg");
        TestServer.waitFor(() -> ShadowToast.shownToastCount() > 0);
        server.reply("GetTotalLikes", "{\"totallikes\":\"4\",\"liked\":1}");
        server.reply("AddLikes", "{\"success\":1}");
        activity.findViewById(R.id.IvVRlike).performClick();
        // No count was known before the tap, so the 4 shown is the refetched total rather than an
        // increment of an earlier count.
        TestServer.waitFor(() -> "4".equals(text(activity, R.id.TvVrHeart)));
    }

    @Test
    public void failedHeadshotShowsDefaultAvatar() {
        // AsyncTasks go to a paused executor, so the headshot download waits for runAll. Clearing
        // the image first means the check sees only what the failed load sets.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ViewingVrActivity activity = start("missing.jpg");
        ((ImageView) activity.findViewById(R.id.IvVrUser)).setImageDrawable(null);
        background.runAll();
        // Idling the main looper delivers the finished background result to the UI thread before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.default_avatar, image(activity, R.id.IvVrUser));
    }
}
