/*
 * Checks SetRingtoneService end to end under Robolectric. A start Intent carries an asset
 * AudioItem, its folder and a RingtoneManager type. The test then expects only the success
 * broadcast and the asset's bytes written to a new MediaStore audio record. It also expects that
 * record filed under Notifications and its Uri stored as the default notification sound. The
 * shadow ContentResolver stands in for storage, catching both the written bytes and the insert.
 */
package com.mivorio.dev739265.app951308;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void setAs(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Podcast36583");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        context.startService(intent);
        // Called before returning, so the checks that follow run after the service's work.
        Host.idle();
    }

    @Test
    public void copiesTheAssetAndSetsTheSound() throws Exception {
        Broadcasts broadcasts = new Broadcasts(context, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        // The first record that MediaStore gives out in a fresh test.
        Uri expected = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes the service writes to the expected Uri land in copy, so they can be compared with
        // the asset.
        shadowOf(context.getContentResolver()).registerOutputStream(expected, copy);
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.file = "silence.wav";
        builder.title = "Welcome";
        builder.type = AudioItem.MediaType.ASSET;

        setAs(builder.build(), RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET), broadcasts.actions());
        try (InputStream in = context.getAssets().open("Podcast36583/silence.wav")) {
            assertArrayEquals(in.readAllBytes(), copy.toByteArray());
        }
        assertEquals("Notifications", shadowOf(context.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
