/*
 * Drives one Robolectric run that brings the app up against a local server, then reads its screen
 * two ways: printTexts walks the decor view tree depth first and prints what each visible text
 * view shows, and the same root is measured, laid out and drawn into a bitmap that is saved as a
 * PNG. The steps in start must keep their order: server, launch, idle the main looper, print, then
 * measure, layout and draw.
 */
package com.draletro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.ListServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: plays the Android host's part and no more. It starts the replacement server on loopback, points the
 * app at it, starts the launcher activity named by the manifest (create, start, resume), prints the texts the screen
 * shows and writes a picture of it to target/screen.png. Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server goes up before the launcher activity is built, so requests the activity makes
        // while it sets up have something listening.
        ListServer.start(context.getFilesDir());
        // The manifest must declare a launcher activity; without one this intent is null and the
        // next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible in one
        // call.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Drains the work the activity posted to the main thread, so texts set after resume are in
        // the tree before it is printed or drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + launcher.getSimpleName() + ", title: " + activity.getTitle());
        printTexts(root);

        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // The decor view is measured and laid out at the screen's size before drawing; without
        // this it can keep a zero size and the picture stays blank.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // ARGB_8888 takes four bytes a pixel, so a 1080 by 1920 screen needs about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view falls back to its hint, so an empty field with the hint "Name"
            // prints "Name"; if both are empty, nothing is printed.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + shown);
            }
        }
        // This check is separate from the text view check above, so a view that is both a text
        // view and a group has its text printed and its children walked.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
