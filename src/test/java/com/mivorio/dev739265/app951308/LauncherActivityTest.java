/*
 * Starts the launcher, checks the package's launch intent names it, reads the list rows in order,
 * and taps one to check which screen it opens.
 */
package com.mivorio.dev739265.app951308;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void listsTheSixScreensAndOpensTheOneTapped() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Taken from the package manager, so this checks that the manifest makes LauncherActivity
        // the app's launch entry.
        Intent start = launcher.getPackageManager().getLaunchIntentForPackage(launcher.getPackageName());
        assertEquals(LauncherActivity.class.getName(), start.getComponent().getClassName());

        ListView list = (ListView) launcher.findViewById(R.id.list);
        List<Object> rows = new ArrayList<>();
        // getItemAtPosition reads the adapter, so rows not yet laid out are counted too.
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(list.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("Podcast", "Web page 1", "Web page 2", "Web page 3", "Web page 4", "Web page 5"), rows);

        // Position 3 is the fourth row, "Web page 3".
        shadowOf(list).performItemClick(3);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Website722356.class.getName(), opened.getComponent().getClassName());
    }
}
