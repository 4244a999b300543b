// Stand-in for the support library's AlertDialog (shrunk name c) and its Builder c.a, on the framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /** What the builder has been given so far. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnCancelListener cancelListener;
        View view;
        int icon;

        Params(Context context) {
            a = context;
        }
    }

    /** The builder. */
    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Shows the alert icon. */
        public a a() {
            a.icon = android.R.drawable.ic_dialog_alert;
            return this;
        }

        /** Sets the title. */
        public a a(CharSequence title) {
            a.f = title;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Sets the positive button. */
        public a a(CharSequence text, DialogInterface.OnClickListener listener) {
            a.positiveText = text;
            a.positiveListener = listener;
            return this;
        }

        /** Sets an OK button. */
        public a a(DialogInterface.OnClickListener listener) {
            return a(a.a.getText(android.R.string.ok), listener);
        }

        /** Sets a Cancel button. */
        public a b(DialogInterface.OnClickListener listener) {
            a.negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Creates the dialog. */
        public c b() {
            c dialog = new c(a.a);
            dialog.setTitle(a.f);
            dialog.setMessage(a.message);
            if (a.icon != 0) {
                dialog.setIcon(a.icon);
            }
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, a.positiveText, a.positiveListener);
            }
            if (a.negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), a.negativeListener);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }
    }
}
