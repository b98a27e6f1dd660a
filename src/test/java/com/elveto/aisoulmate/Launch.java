package com.elveto.aisoulmate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the server stand-in, launches the
 * manifest's launcher activity, follows each activity it starts, prints the texts shown and
 * writes a PNG of the last screen to target/screenshots/launch.png. Not matched by the default
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        System.out.println("server stand-in at " + AppTestSupport.server().baseUrl());
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> type = Class.forName(launch.getComponent().getClassName());
        Activity activity = (Activity) Robolectric.buildActivity(type.asSubclass(Activity.class), launch).setup().get();
        while (true) {
            System.out.println("== " + activity.getClass().getSimpleName());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(activity).peekNextStartedActivity() == null) break;
            activity = AppTestSupport.follow(activity);
        }
        System.out.print(AppTestSupport.texts(activity.getWindow().getDecorView()));
        File png = AppTestSupport.screenshot(activity, "launch");
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
