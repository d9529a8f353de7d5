/*
 * Reproduces a real launch under Robolectric. It finds the launcher activity through the package
 * manager instead of naming it, starts that activity with the same launcher intent, and then
 * reports what the first screen shows. An optional storage property first points external storage
 * at a chosen folder, so the listing reflects real files.
 */
package ch.ixvivex.pdf2speech.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import ch.ixvivex.pdfspeaker.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app the way the phone's launcher does, with Robolectric as the phone:
 * mvn -q test -Dtest=AppStart [-Dstorage=DIR]. Prints the folder listed and its entries and saves a
 * picture of the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String storage = System.getProperty("storage");
        if (storage != null) {
            // Without the property, the folder that Robolectric provides is listed; a relative
            // path is resolved against the working directory.
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(storage).toAbsolutePath());
        }
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // get(0) needs at least one launcher activity in the manifest; with none it throws
        // IndexOutOfBoundsException.
        ResolveInfo found = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(context, found.activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(found.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();

        System.out.println(((TextView) activity.findViewById(R.id.path)).getText());
        // The cast assumes FileChooserActivity is the launcher activity; any other activity fails
        // here with ClassCastException.
        ListAdapter entries = ((FileChooserActivity) activity).getListAdapter();
        for (int position = 0; position < entries.getCount(); position++) {
            System.out.println("  " + entries.getItem(position));
        }

        View screen = activity.getWindow().getDecorView();
        // Native graphics mode lets the decor view really draw into this bitmap, and the view's
        // size comes from the layout pass that setup runs.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, which under Maven is the project folder,
        // where target already exists.
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
