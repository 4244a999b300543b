// Stand-in for the support library's ViewCompat under its shrunk name.
package android.support.v4.view;

import android.view.View;

public class r {
    /** postInvalidateOnAnimation. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
