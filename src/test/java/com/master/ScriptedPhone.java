/*
 * Drives SexometerActivity under Robolectric from a text script and prints what the user would
 * see. prepare registers an accelerometer and media info for every raw sound, and must run before
 * launch. run then reads the script, skips blank and # lines, echoes each step and passes it to
 * step. The steps are tap, wait, volume, pause, resume, relaunch, or three numbers taken as one
 * accelerometer reading. Time moves only through pass, which idles the paused main looper in
 * frame-sized slices; at the end the screen is printed and the decor view is drawn into
 * target/screenshot.png. SexometerActivityTest reuses the static helpers.
 */
package com.master;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fap.master.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The start: runs SexometerActivity on Robolectric's phone from a script of user steps, one a
 * line (see README). Run it with {@code mvn -q test -Dtest=ScriptedPhone -Dscript=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptedPhone {

    /**
     * The phone's part before launch: an accelerometer, a media player that knows the raw sounds,
     * and animation frames that come only as the looper's clock moves on.
     */
    static void prepare() throws Exception {
        // With the choreographer paused, animation frames run only when the looper's clock is
        // moved on, so pass decides when each frame happens.
        ShadowChoreographer.setPaused(true);
        Context app = RuntimeEnvironment.getApplication();
        // Registers the accelerometer with the shadow sensor manager, so
        // getDefaultSensor(TYPE_ACCELEROMETER) finds it for both the activity and reading.
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Each public static field of R.raw holds a raw resource id, and getInt(null) reads it
        // because the fields are static.
        for (Field field : R.raw.class.getFields()) {
            Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + field.getInt(null));
            // Gives each raw sound's data source media info of 200 ms duration and no preparation
            // delay, so the shadow player has something to prepare and play for every sound.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(200, 0));
        }
    }

    /** The looper's clock moves on a frame at a time, so animations advance as on a phone. */
    static void pass(long millis) {
        // Each step is at most one 16 ms frame; for example, pass(40) idles 16, 16 and then 8 ms,
        // and zero or negative millis idles nothing.
        for (long step; millis > 0; millis -= step) {
            step = Math.min(16, millis);
            shadowMainLooper().idleFor(Duration.ofMillis(step));
        }
    }

    /** Launches the activity and lets the first frame draw it. */
    static ActivityController<SexometerActivity> launch() {
        // setup takes the activity through create, start, postCreate, resume and visible; the 16
        // ms pass that follows lets the first frame lay views out, so they have sizes and screen
        // positions.
        ActivityController<SexometerActivity> launched = Robolectric.buildActivity(SexometerActivity.class).setup();
        pass(16);
        return launched;
    }

    /**
     * The activity and this class read the same application's sensor service, so events sent
     * through it reach the listener the activity registered.
     */
    static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** One accelerometer reading, in m/s², sent to the registered listeners. */
    static void reading(float x, float y, float z) {
        SensorManager manager = sensorManager();
        // Only listeners registered at this moment get the event, so a paused activity that has
        // unregistered counts nothing.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).build());
    }

    /** The music volume becomes level. */
    static void volume(int level) {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
    }

    /**
     * Replaced on relaunch, so step and printScreen always reach the current activity through it.
     */
    private ActivityController<SexometerActivity> controller;

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("give the script's path: -Dscript=FILE");
        }
        // prepare goes first so the accelerometer and the sound info exist when the activity
        // starts.
        prepare();
        controller = launch();
        for (String line : Files.readAllLines(Paths.get(script))) {
            // A blank line trims and splits into a single empty word, which the isEmpty check
            // catches.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            step(words);
        }
        printScreen();
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // folder does not exist.
        File png = new File("target/screenshot.png").getAbsoluteFile();
        View decor = controller.get().getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either size is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    private void step(String[] words) throws Exception {
        SexometerActivity activity = controller.get();
        switch (words[0]) {
            case "tap":
                // The word after tap is looked up as an id name in package com.fap.master, the
                // package of the imported R; a missing word throws ArrayIndexOutOfBoundsException.
                View view = activity.findViewById(activity.getResources().getIdentifier(words[1], "id", "com.fap.master"));
                // Only a view the user could press gets clicked; the message says disabled when
                // the view is shown, and not shown otherwise, which also covers an unknown id.
                if (view == null || !view.isShown() || !view.isEnabled()) {
                    System.out.println("can't tap " + words[1] + (view != null && view.isShown() ? ": disabled" : ": not shown"));
                } else {
                    view.performClick();
                    pass(100); // a finger's tap, and the frames that redraw the screen after it
                }
                printScreen();
                break;
            case "wait":
                // For example, wait 600 sleeps and passes 250, 250 and then 100 ms.
                for (long left = Long.parseLong(words[1]); left > 0; left -= 250) {
                    // The activity polls every 250 ms on the real clock; its timers follow the looper's.
                    Thread.sleep(Math.min(250, left));
                    pass(Math.min(250, left));
                }
                printScreen();
                break;
            case "volume":
                volume(Integer.parseInt(words[1]));
                break;
            case "pause":
                controller.pause();
                break;
            case "resume":
                controller.resume();
                break;
            case "relaunch":
                // The old activity is paused, stopped and destroyed before a new one is launched.
                controller.pause().stop().destroy();
                controller = launch();
                printScreen();
                break;
            default:
                // Any other line must be three numbers, x y z in m/s², such as 0 15 9.81; a
                // non-number throws NumberFormatException.
                if (words.length != 3) {
                    throw new IllegalArgumentException("unknown step: " + String.join(" ", words));
                }
                // The activity times shakes on the wall clock (the tests set lastUpdate from
                // System.currentTimeMillis), so consecutive reading lines need a real 250 ms gap
                // as well as looper time.
                Thread.sleep(250);
                pass(250);
                reading(Float.parseFloat(words[0]), Float.parseFloat(words[1]), Float.parseFloat(words[2]));
        }
    }

    /** The texts a user sees, top to bottom, with their ids; then the achievements list's rows. */
    private void printScreen() {
        SexometerActivity activity = controller.get();
        List<View> views = new ArrayList<>();
        // collect gives views in drawing order, parents before children and earlier siblings
        // first.
        collect(activity.getWindow().getDecorView(), views);
        List<TextView> seen = new ArrayList<>();
        for (int k = 0; k < views.size(); k++) {
            // A non-empty text is seen unless a view later in drawing order, which therefore lies
            // above it, covers it; only views after index k are checked.
            if (views.get(k) instanceof TextView text && text.length() > 0 && !covered(text, views.subList(k + 1, views.size()))) {
                seen.add(text);
            }
        }
        // List.sort is stable, so texts that share a top keep their drawing order.
        seen.sort(Comparator.comparingInt(text -> screen(text).top));
        StringBuilder out = new StringBuilder("screen:\n");
        for (TextView text : seen) {
            View named = text;
            // A text without an id is named after its nearest ancestor that has one; this assumes
            // such an ancestor exists below the decor view's parent, since that parent is not a
            // View.
            while (named.getId() == View.NO_ID) {
                named = (View) named.getParent();
            }
            String id = activity.getResources().getResourceEntryName(named.getId());
            out.append("  ").append(id).append(": ").append(text.getText()).append('\n');
        }
        // The rows come from the adapter, so they are printed even while the list is hidden.
        ListAdapter rows = activity._lv.getAdapter();
        for (int k = 0; k < rows.getCount(); k++) {
            out.append("  achievements list row: ").append(rows.getItem(k)).append('\n');
        }
        System.out.print(out);
    }

    private static void collect(View view, List<View> views) {
        // A view that is not VISIBLE or has zero size is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        views.add(view);
        if (view instanceof ViewGroup group) {
            for (int k = 0; k < group.getChildCount(); k++) {
                collect(group.getChildAt(k), views);
            }
        }
    }

    /** A view drawn later with a background of its own, such as the mode picker, hides what lies under it. */
    private static boolean covered(View view, List<View> later) {
        Rect rect = screen(view);
        for (View over : later) {
            // Only the text's centre point is tested, and only views with a background count as
            // covering, so a partly covered text whose centre is clear still counts as seen.
            if (over.getBackground() != null && screen(over).contains(rect.centerX(), rect.centerY())) {
                return true;
            }
        }
        return false;
    }

    private static Rect screen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // getLocationOnScreen fills {x, y}, and the Rect is left, top, right, bottom in screen
        // pixels.
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }
}
