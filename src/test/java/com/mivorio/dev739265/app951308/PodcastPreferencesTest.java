/*
 * Opens the preferences screen with nothing stored, checks that the play mode defaults to
 * streaming and that the first row shows its title and summary, then picks the second choice in
 * the dialog and checks that the stored mode and the summary both change.
 */
package com.mivorio.dev739265.app951308;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingThePlayModeStoresItAndUpdatesTheSummary() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(activity));

        // The rows are children of the content view's first child; row 0 is the play mode entry,
        // with its title and then its summary as children.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        ViewGroup row = (ViewGroup) list.getChildAt(0);
        assertEquals("Default play mode", ((TextView) row.getChildAt(0)).getText().toString());
        TextView summary = (TextView) row.getChildAt(1);
        assertEquals("Stream", summary.getText().toString());
        assertEquals("Preferences", activity.getActionBar().getTitle().toString());

        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Index 1 is the second choice, expected to be download-then-play.
        shadowOf(dialog).clickOnItem(1);
        // Run so any work the choice posted to the main looper is done before the stored value and
        // summary are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(PlayerType.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(activity));
        assertEquals("Download, then play", summary.getText().toString());
    }
}
