package a.b.f.a;

import a.b.e.a.n;

import android.app.Activity;
import android.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity under its shrunk name; hands on to the
 * platform Activity, its action bar and its fragment manager.
 */
public class e extends Activity {

    // setSupportActionBar
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    // getSupportActionBar
    public a l() {
        return new a(getActionBar());
    }

    // getSupportFragmentManager
    public n d() {
        return new n(getFragmentManager());
    }
}
