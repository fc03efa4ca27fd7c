package a.b.e.a;

import android.app.FragmentManager;

/**
 * Stand-in for the support library's FragmentManager under its shrunk name; a() begins a
 * transaction on the platform fragment manager.
 */
public class n {

    public final FragmentManager manager;

    public n(FragmentManager manager) {
        this.manager = manager;
    }

    public s a() {
        return new s(manager.beginTransaction());
    }
}
