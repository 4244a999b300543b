/*
 * Drives the app from system properties: start() builds the named activity, can tap a list row and
 * rebuild the activity that tap started, can press play, and always ends in show(). show() prints
 * the title and walks the window's views through print. It also reports the latest alert dialog
 * and toast, then draws the window to a PNG. find and texts are the recursive helpers that locate
 * the row list and flatten a row to one line. Host.idle() follows each step that can start work in
 * the app.
 */
package com.mivorio.dev739265.app951308;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Scanner;

/**
 * Starts one screen of the app under Robolectric, prints what it shows and writes
 * target/<screen>.png: mvn -q test -Dtest=Start [-Dscreen=Website722348]. -Dtap=N taps row N of
 * the screen's list and shows the screen the app opens; -Dplay=true then presses its play button.
 * Host plays Android's part for the app's services. The name has no Test suffix, so plain
 * "mvn test" leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // The screen is a class's simple name in the app's package, so -Dscreen=Website722348
        // builds <package>.Website722348.
        String screen = System.getProperty("screen", "LauncherActivity");
        String className = RuntimeEnvironment.getApplication().getPackageName() + "." + screen;
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), className);
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(className), intent).setup().get();
        Host.idle();

        if (System.getProperty("tap") != null) {
            show(activity, screen);
            // A tap on the row, as a user's; the app then starts the next screen itself.
            ViewGroup rows = (ViewGroup) find(activity.getWindow().getDecorView(), RecyclerView.class).getChildAt(0);
            rows.getChildAt(Integer.parseInt(System.getProperty("tap")) - 1).performClick();
            Host.idle();
            // The tap must have started an activity, or intent is null here.
            intent = shadowOf(activity).getNextStartedActivity();
            // For a class in the app's package the short name starts with a dot, so .Website722352
            // becomes Website722352, which names the next picture.
            screen = intent.getComponent().getShortClassName().substring(1);
            activity = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            Host.idle();
        }
        if (Boolean.getBoolean("play")) {
            // What a device's decoder would find in an asset: a WAV header's duration.
            DataSource.setFileDescriptorTransform((fd, offset) -> {
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                try {
                    new FileInputStream(fd).getChannel().read(header, offset);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                String key = "asset@" + offset;
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key),
                        new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0));
                return key;
            });
            activity.findViewById(R.id.play).performClick();
            Host.idle();
            AudioService player = Host.service(AudioService.class);
            boolean pauseShown = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
            System.out.println("Player: " + player.getPlayerState() + " " + player.getNowPlayingText()
                    + (pauseShown ? ", pause button shown" : ", play button shown"));
        }
        show(activity, screen);
    }

    /** Prints what the activity shows and writes its window to target/<screen>.png. */
    private static void show(Activity activity, String screen) throws IOException {
        System.out.println("Screen: " + screen);
        // Screens with an action bar show its title there; the others fall back to the activity
        // title.
        CharSequence title = activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle();
        System.out.println("Title: " + title);
        print(activity.getWindow().getDecorView());
        // Only the latest dialog is reported, and only while it is an AlertDialog that is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " - " + shadowOf((AlertDialog) dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the qualifiers on the class fix;
        // the NATIVE graphics mode is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /**
     * Searches depth-first, parent before children, and returns the first view of the type, or
     * null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The shown texts under the view, joined with " - ". */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Non-empty child texts are joined in order: children A, an empty one and B give A - B,
        // since an empty text adds nothing and the first text gets no separator.
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            texts += texts.isEmpty() || text.isEmpty() ? text : " - " + text;
        }
        return texts;
    }

    private static void print(View view) {
        // ListView, RecyclerView and WebView, all ViewGroups, come before the general ViewGroup
        // branch, so their content is printed as lines and their children are not walked again.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                // getItemAtPosition covers every adapter item, on screen or not, and prints each
                // through its toString.
                System.out.println("Row " + (i + 1) + ": " + list.getItemAtPosition(i));
            }
        } else if (view instanceof RecyclerView) {
            ViewGroup rows = (ViewGroup) ((RecyclerView) view).getChildAt(0);
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("Row " + (i + 1) + ": " + texts(rows.getChildAt(i)));
            }
        } else if (view instanceof TextView && !(view.getParent() instanceof Toolbar)) {
            if (view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
                System.out.println("Text: " + ((TextView) view).getText());
            }
        } else if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("Page: " + url);
            // Robolectric's WebView draws nothing, so the text of a shipped page is printed.
            String asset = "file:///android_asset/";
            if (url != null && url.startsWith(asset)) {
                try (Scanner page = new Scanner(view.getContext().getAssets().open(url.substring(asset.length())), "UTF-8")) {
                    String html = page.useDelimiter("\\A").next();
                    // The head block goes first, then every remaining tag, then runs of
                    // whitespace: <head><title>x</title></head><p>Hi <b>there</b></p> prints as Hi
                    // there.
                    System.out.println("Page text: " + html.replaceAll("(?s)<head>.*</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                } catch (IOException e) {
                    System.out.println("Page text: not found");
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
