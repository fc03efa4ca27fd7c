package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the support library's Toolbar; hands on to the platform Toolbar. f is its menu item
 * click listener under the shrunk name.
 */
public class Toolbar extends android.widget.Toolbar {

    public interface f extends android.widget.Toolbar.OnMenuItemClickListener {
    }

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // dismissPopupMenus
    public void d() {
        dismissPopupMenus();
    }
}
