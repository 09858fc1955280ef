/*
 * Runs the app once outside a test suite and reports what the user ends up seeing. main hands its
 * flag to the test through a system property, because JUnitCore builds the Start instance itself
 * and run takes no arguments. run then follows each activity start in turn and inspects the last
 * one left open.
 */
package com.ralsalia.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric stands in for the device. It launches SoundRecorder as the launcher
 * does, starts each activity that the app then starts, binds the app to the real
 * SoundRecorderService, and prints the screen that shows (and writes target/screen.png).
 * With the argument "returning" the user has run the app before: first-run flag cleared,
 * permissions granted, one mounted storage with free space.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // Any argument at all turns on the returning-user setup; its text is never read.
        System.setProperty("start.returning", String.valueOf(args.length > 0));
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // Failures are printed as stack traces first, and the exit code is 0 only when run passed,
        // so a calling script can tell a crash from a drawn screen.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads the property that main set, and gives false when run is started
        // some other way.
        if (Boolean.getBoolean("start.returning")) {
            Device.returningUser(app);
        }
        Device.bindService(app);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SoundRecorder.class);
        Activity shown = null;
        // Each launch may start another activity, which getNextStartedActivity hands back; the
        // loop ends when a launch starts nothing, and an activity that finished during its launch
        // never becomes the shown one.
        while (intent != null) {
            Activity started = Device.launch(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).get();
            if (!started.isFinishing()) {
                shown = started;
            }
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("Showing: " + shown.getClass().getSimpleName());
        View window = shown.getWindow().getDecorView();
        printTexts(window);
        // The window is drawn at its laid-out size into an ARGB bitmap, which the native graphics
        // mode renders as real pixels, then written out as a lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to " + png);
    }

    /**
     * Walks the view tree depth first, skipping every subtree that is not shown, and prints each
     * non-empty TextView that has some part visible on screen.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && view.getGlobalVisibleRect(new Rect())) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
