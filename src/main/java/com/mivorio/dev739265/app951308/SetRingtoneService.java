/*
 * Runs each request on the IntentService's worker thread, one at a time. It opens the item's audio
 * from the assets, a local file, the cache or HTTP, and copies it into a public sound folder
 * chosen by the type. It then registers the copy in MediaStore and sets it as the default sound.
 * Every request ends with exactly one local broadcast, RINGTONE_SET or ERROR.
 */
package com.mivorio.dev739265.app951308;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Copies an item's audio into the shared Ringtones, Notifications or Alarms folder, records it
 * in MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev739265.app951308.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** The playlist folder that asset items are relative to. */
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An absent type means a ringtone. Any value other than notification or alarm is stored in
        // the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        if (item != null) {
            try {
                Uri uri = copy(item, folder, type);
                // A refused settings write throws a RuntimeException, such as a SecurityException,
                // and the catch below turns it into an ERROR broadcast.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // This is sent even when the intent had no item, so a waiting screen always hears back.
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Returns the MediaStore record of the copy. */
    private Uri copy(AudioItem item, String folder, int type) throws IOException {
        String dir = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        String extension = MimeTypeMap.getFileExtensionFromUrl(item.uri);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        try (InputStream in = open(item, folder)) {
            Uri uri;
            // From Android Q, MediaStore creates the file under RELATIVE_PATH, so the record is
            // inserted first and written through its URI. Earlier versions write the file first
            // and then insert a record that points at its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + name);
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    HttpUtils.copy(in, out, null);
                }
            } else {
                File directory = Environment.getExternalStoragePublicDirectory(dir);
                File file = new File(directory, name);
                // Both checks are needed: if the directory already exists, mkdirs is not called,
                // and if it is missing, mkdirs must succeed.
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("Cannot create " + directory);
                }
                try (OutputStream out = new FileOutputStream(file)) {
                    HttpUtils.copy(in, out, null);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + file);
                }
            }
            return uri;
        }
    }

    /** Assets from folder/uri; remote files from the cache when it holds them, else over HTTP. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty or null folder opens the URI as a top-level asset path; otherwise it opens
            // "folder/uri".
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        } else if (item.isLocalFile()) {
            Uri uri = Uri.parse(item.uri);
            // A file: URI is opened by its path; any other local URI is used as a plain path.
            return new FileInputStream("file".equals(uri.getScheme()) ? uri.getPath() : item.uri);
        }
        String cached = AudioService.getCachedFile(item.uri);
        if (cached != null) {
            return new FileInputStream(cached);
        }
        // Reached only when the item is neither an asset nor a local file and the cache has no
        // copy.
        HttpURLConnection connection = HttpUtils.openConnection(item.uri, "audio/*", null, 15000, 30000);
        int code = connection.getResponseCode();
        // Any status other than 200 disconnects and fails the copy.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }
}
