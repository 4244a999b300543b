/*
 * Gives every screen the same frame: onCreate has the subclass set its layout and installs
 * R.id.toolbar as the action bar, onPostCreate reads the toolbar's colour once the subclass has
 * built its views, and Up goes through parentIntent, which ParentChecker also uses to tell whether
 * Up has somewhere to go.
 */
package com.mivorio.dev739265.app951308;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the content, puts the toolbar up as the action bar and
 * takes Up to the parent screen, or to the launcher from a top-level screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Sets the screen's layout; called first in onCreate. */
    protected abstract void setContentView();

    /** The screen's name for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The kind of screen for analytics, such as "Website". */
    protected abstract String getActivityTypeForAnalytics();

    /** Whether the status bar takes the toolbar's colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names, relative to the package, of the screens that can be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    /** Whether this is a detail screen, whose Up goes to its parent rather than to the launcher. */
    protected abstract boolean isDetailActivity();

    /** Whether the toolbar shows Up. */
    protected abstract boolean isParentReachable();

    /** Whether the layout's R.id.toolbar becomes the action bar. */
    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar is looked up, or findViewById finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar just gets no action bar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the subclass's onCreate, whose views the colours may reach.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // -1 stands for no colour when there is no toolbar or its background is not a plain
        // colour.
        int toolbarColor = -1;
        // Only a ColorDrawable has a single colour to read; gradients and images leave -1.
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        }
        // The status bar is recoloured only when the subclass asks for it and a colour was found.
        if (getHandleCustomWindowColor() && toolbarColor != -1) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        // This base always passes -1 as the second colour.
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /**
     * Called once the toolbar's colours are known: the toolbar's background, and a second colour
     * for the status bar or text. -1 means no colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int secondColor) {
    }

    /** Called when the ad service can fill the screen's ad slot again; subclasses reload it. */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
        if (getActionBar() != null) {
            getActionBar().setTitle(resId);
        }
    }

    /**
     * For subclasses that have filled the menu with the inflater: returns whether the menu is
     * shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Passing show as false hides the menu whatever the framework returns.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up starts the parent and finishes this screen, so this screen leaves the back stack.
            startActivity(parentIntent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Up's target: for a detail screen, the entry of getParentClassNamesArray() that its own class
     * name begins with (Podcast36583 for Podcast36583_Episode); otherwise the launcher.
     */
    Intent parentIntent() {
        // Non-detail screens, and detail screens whose name matches no parent, go to the launcher.
        String parent = LauncherActivity.class.getName();
        if (isDetailActivity()) {
            for (String name : getParentClassNamesArray()) {
                // The "_" keeps Podcast3 from matching Podcast36583_Episode; with no break, the
                // last matching entry wins.
                if (getClass().getSimpleName().startsWith(name + "_")) {
                    parent = getPackageName() + "." + name;
                }
            }
        }
        // CLEAR_TOP closes the screens above a parent already in the task rather than stacking
        // another copy of it on top.
        return new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Tells whether Up has a screen to go to.
     */
    public static class ParentChecker {
        /**
         * True when the activity's Up target is a screen of this app. The style names the toolbar
         * asking; every style of the app shows Up alike.
         */
        public boolean isReachable(Activity activity, String style) {
            // Any other kind of activity gives false, as does a target that no declared activity
            // resolves.
            return activity instanceof MivorioActivity
                    && ((MivorioActivity) activity).parentIntent().resolveActivity(activity.getPackageManager()) != null;
        }
    }
}
