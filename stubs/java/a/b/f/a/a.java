package a.b.f.a;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the support library's ActionBar under its shrunk name; hands on to the platform
 * action bar.
 */
public class a {

    public final ActionBar actionBar;

    public a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    // setTitle
    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }

    // setBackgroundDrawable
    public void a(Drawable background) {
        actionBar.setBackgroundDrawable(background);
    }
}
