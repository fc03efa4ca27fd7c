package a.b.e.b;

import android.content.Context;

/**
 * Stand-in for the support library's ContextCompat under its shrunk name.
 */
public class a_2 {

    // checkSelfPermission
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
