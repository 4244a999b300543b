// Stand-in for the support library's MenuItemCompat (shrunk name g): the refresh item's loading indicator.
package android.support.v4.view;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import java.util.Map;
import java.util.WeakHashMap;

public class g {
    private static final Map<MenuItem, Drawable> icons = new WeakHashMap<>();

    /** Stops the indicator: the item gets its own icon back. */
    public static void a(MenuItem item) {
        Drawable icon = icons.remove(item);
        if (icon != null) {
            item.setIcon(icon);
        }
    }

    /** Starts the indicator: the item shows the turning sync icon. */
    public static void b(MenuItem item) {
        if (!icons.containsKey(item)) {
            icons.put(item, item.getIcon());
        }
        item.setIcon(android.R.drawable.ic_popup_sync);
        if (item.getIcon() instanceof Animatable) {
            ((Animatable) item.getIcon()).start();
        }
    }
}
