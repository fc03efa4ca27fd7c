package a.b.f.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the support library's AlertDialog and its Builder (a_2) under their shrunk names;
 * hands on to the platform AlertDialog.
 */
public class d extends AlertDialog {

    public d(Context context) {
        super(context);
    }

    public static class a_2 {
        public final d dialog;

        public a_2(Context context) {
            dialog = new d(context);
        }

        // setMessage
        public a_2 a(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        // setCancelable
        public a_2 a(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        // setPositiveButton
        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        // setNegativeButton
        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        // create
        public d a() {
            return dialog;
        }
    }
}
