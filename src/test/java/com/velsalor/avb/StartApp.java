/*
 * Renders every launcher activity of the app to a PNG file, one per activity class, with
 * Robolectric's native graphics so drawing gives real pixels. One Host serves all screens: its
 * binds are registered once, and after each screen's setup run delivers what the screen started
 * before its decor view is drawn.
 */
package com.velsalor.avb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: launches every launcher activity of the manifest, as Android would,
 * and writes a picture of each screen under target/screens. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Limited to the app's package, so only this app's launcher entries are rendered.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Host host = new Host()
                .bindable(new Intent("com.velsalor.avb.audio.action.START", null, RuntimeEnvironment.getApplication(), AudioService.class))
                .bindable(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class));
        File dir = new File("target/screens");
        // The result is not checked; an existing directory is reused.
        dir.mkdirs();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // A copy of the launcher intent naming the exact activity, so each screen starts as it
            // would from the launcher.
            Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Lets started services and posted tasks finish, so the picture shows the screen once
            // its list is filled.
            host.run();
            View root = activity.getWindow().getDecorView();
            // The size is the decor view's after setup laid it out; createBitmap rejects a zero
            // width or height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Named after the simple class name, so each run overwrites the previous picture of
            // the same screen.
            File png = new File(dir, type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        }
    }
}
