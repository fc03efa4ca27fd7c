package a.b.e.a;

import android.app.FragmentTransaction;

/**
 * Stand-in for the support library's FragmentTransaction under its shrunk name; hands on to the
 * platform transaction.
 */
public class s {

    public final FragmentTransaction transaction;

    public s(FragmentTransaction transaction) {
        this.transaction = transaction;
    }

    // replace the fragment shown in the container
    public s a(int containerViewId, i fragment) {
        transaction.replace(containerViewId, fragment.host);
        return this;
    }

    public s a(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public s a(int transition) {
        transaction.setTransition(transition);
        return this;
    }

    public int a() {
        return transaction.commit();
    }
}
