/*
 * Serves both as a runnable test and as a helper library for the other tests. start builds any
 * activity named by an intent's component and runs its lifecycle through setup. startFromLauncher
 * starts the manifest's launcher activity and waits for it to finish and hand on its intent.
 * waitForNextActivity and waitForView poll by draining the main looper and sleeping, so work
 * finishing on other threads can post back. launch prints the countries and visible branch tiles
 * and writes PNGs rendered with native graphics.
 */
package com.solsavia.militaryranks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import com.solsavia.militaryranks.data.Country;
import com.solsavia.militaryranks.data.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would: the manifest's launcher intent, its Application, the splash loading the
 * bundled data, then the activity the splash starts. Prints the main screen and writes PNGs to target/screenshots.
 *   mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // The package manager's launch intent is the one a launcher would send.
        Activity splash = start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Returns the intent the splash started once it finishes, which is MainActivity's.
        Intent next = waitForNextActivity(splash);
        System.out.println("splash: " + ((TextView) splash.findViewById(R.id.loading_text)).getText());
        capture(splash, "1-splash");

        Activity main = start(next);
        waitForView(main, R.id.department_holder);
        ListView countries = (ListView) main.findViewById(R.id.country_list);
        for (int i = 0; i < countries.getAdapter().getCount(); i++) {
            // Rows come from the adapter with no recycled view, so every country is printed,
            // including rows not on screen.
            View row = countries.getAdapter().getView(i, null, countries);
            System.out.println("country: " + ((TextView) row.findViewById(R.id.name)).getText());
        }
        ViewGroup tiles = (ViewGroup) main.findViewById(R.id.department_holder);
        for (int i = 0; i < tiles.getChildCount(); i++) {
            for (int id : new int[] {R.id.top_text_one, R.id.top_text_two, R.id.top_text_three}) {
                View tile = tiles.getChildAt(i).findViewById(id);
                // A parent that is not visible is an empty slot in a short last row, so it is not
                // printed.
                if (tile != null && ((View) tile.getParent()).getVisibility() == View.VISIBLE) {
                    System.out.println("branch: " + ((TextView) tile).getText());
                }
            }
        }
        capture(main, "2-main");
    }

    /** Builds and starts the activity an intent names, as the system would. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException when the component is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Starts the app from its launcher intent and waits until the splash has loaded the data and moved on. */
    public static Intent startFromLauncher() throws Exception {
        return waitForNextActivity(start(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())));
    }

    /** The data the splash stored, read back as MainActivity reads it. */
    public static ArrayList<Country> loadedData() throws Exception {
        // The returned intent is ignored; only the splash filling the database matters here.
        startFromLauncher();
        DatabaseHandler database = ((MilitaryRanks) RuntimeEnvironment.getApplication()).getDatabase();
        database.open();
        ArrayList<Country> data = database.getAllAppData();
        database.close();
        return data;
    }

    public static Intent waitForNextActivity(Activity activity) throws InterruptedException {
        // The wait is capped at 3000 rounds of 10 ms, about 30 s; if the activity never finishes,
        // whatever was started is returned, possibly null.
        for (int i = 0; i < 3000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void waitForView(Activity activity, int id) throws InterruptedException {
        for (int i = 0; i < 3000 && activity.findViewById(id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more drain runs the work posted while the view appeared, before the caller inspects
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void capture(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots", name + ".png");
        // The path is relative to the working directory, so the files land under the project's
        // target folder when run through Maven.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getPath());
    }
}
