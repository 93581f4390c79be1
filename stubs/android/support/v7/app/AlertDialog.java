// Stand-in for the Android support library's AlertDialog: its Builder, with the one-letter names
// this app calls, builds a platform AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    /** What the builder collects; callers set some fields directly. */
    public static class Params {
        public Context a;
        public CharSequence f; // title
        public CharSequence h; // message
        public CharSequence i; // positive button text
        public DialogInterface.OnClickListener j;
        public CharSequence k; // negative button text
        public DialogInterface.OnClickListener l;
        public DialogInterface.OnCancelListener p;
        public View w; // content view
    }

    public static class Builder {
        public final Params a = new Params();

        public Builder(Context context) {
            a.a = context;
        }

        /** Sets the message. */
        public Builder b(CharSequence message) {
            a.h = message;
            return this;
        }

        /** Adds an OK button with this listener. */
        public Builder a(DialogInterface.OnClickListener listener) {
            a.i = a.a.getText(android.R.string.ok);
            a.j = listener;
            return this;
        }

        /** Sets the content view. */
        public Builder a(View view) {
            a.w = view;
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            a.p = listener;
            return this;
        }

        /** Creates the dialog; buttons without text are left out. */
        public android.app.AlertDialog a() {
            return new android.app.AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.h)
                    .setView(a.w)
                    .setPositiveButton(a.i, a.j)
                    .setNegativeButton(a.k, a.l)
                    .setOnCancelListener(a.p)
                    .create();
        }
    }
}
