/*
 * Robolectric tests of the splash screen and MainActivity on the bundled data. launch() goes
 * through LaunchApp so the database is filled first, keeps the controller so a test can recreate
 * the activity, and waits for the branch tiles. The helpers find the tile grid inside the
 * content_frame fragment, the country list, and the SearchView as the last child of the action
 * bar's custom view. next() drains the looper before reading the started intent. Some tests
 * replace the AsyncTask executor to decide when a load's background work runs relative to the
 * activity lifecycle.
 */
package com.solsavia.militaryranks;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.solsavia.aboutlib.AboutFragmentActivity;
import com.solsavia.helplib.HelpFragmentActivity;
import com.solsavia.militaryranks.data.Branch;
import com.solsavia.militaryranks.data.Country;
import com.solsavia.militaryranks.data.DatabaseHandler;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final MilitaryRanks app = (MilitaryRanks) RuntimeEnvironment.getApplication();
    /**
     * Kept so rotationKeepsDataAndSearch can recreate the activity it launched.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, LaunchApp.startFromLauncher()).setup();
        LaunchApp.waitForView(controller.get(), R.id.department_holder);
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewGroup tiles(MainActivity a) {
        return (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView()
                .findViewById(R.id.department_holder);
    }

    private static String tile(MainActivity a, int row, int id) {
        return ((TextView) tiles(a).getChildAt(row).findViewById(id)).getText().toString();
    }

    private static ListView countries(Activity a) {
        return (ListView) a.findViewById(R.id.country_list);
    }

    private static SearchView search(MainActivity a) {
        ViewGroup custom = (ViewGroup) a.getSupportActionBar().getCustomView();
        // The SearchView is the last child of the custom view.
        return (SearchView) custom.getChildAt(custom.getChildCount() - 1);
    }

    private static Intent next(Activity a) {
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private static boolean shows(Activity a, String text) {
        ArrayList<View> found = new ArrayList<View>();
        // Matches any view whose text contains the string.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    // The launcher's splash parses the bundled XML into SQLite and moves on to MainActivity.
    @Test
    public void splashLoadsBundledDataThenStartsMain() throws Exception {
        Activity splash = LaunchApp.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next = LaunchApp.waitForNextActivity(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The loading text is left at the last item saved, the final rank of the last branch of
        // the last country.
        assertEquals("Saving United Kingdom: Royal Marines - General",
                ((TextView) splash.findViewById(R.id.loading_text)).getText().toString());
        DatabaseHandler db = app.getDatabase();
        db.open();
        StringBuilder s = new StringBuilder();
        // Each branch is reduced to its title, rank count, first and last rank, so one string
        // checks the whole import.
        for (Country c : db.getAllAppData()) {
            s.append(c.title).append(':');
            for (Branch b : c.branches) {
                s.append(b.title).append(' ').append(b.ranks.size()).append(' ').append(b.ranks.get(0).title)
                        .append('-').append(b.ranks.get(b.ranks.size() - 1).title).append(';');
            }
        }
        db.close();
        assertEquals("United States:United States Army 29 Private-General of the Army;"
                + "United States Navy 26 Seaman Recruit-Fleet Admiral;"
                + "United States Air Force 21 Airman Basic-General of the Air Force;"
                + "United States Marine Corps 27 Private-General;United States Coast Guard 23 Seaman Recruit-Admiral;"
                + "United Kingdom:British Army 18 Private-Field Marshal;Royal Navy 16 Able Rating-Admiral of the Fleet;"
                + "Royal Air Force 19 Air Recruit-Marshal of the Royal Air Force;Royal Marines 17 Marine-General;",
                s.toString());

        // Leaving the splash mid-load cancels the load, whose end arrives after the screen is gone.
        Thread[] worker = new Thread[1];
        // The load runs on a plain thread held in worker, so the test can join it after the screen
        // is gone.
        ShadowPausedAsyncTask.overrideExecutor(load -> (worker[0] = new Thread(load)).start());
        // The db monitor is held from before the splash is built until it is destroyed, so any
        // part of the load that synchronizes on db waits until then.
        synchronized (db) {
            ActivityController<SplashScreen> left = Robolectric.buildActivity(SplashScreen.class).setup();
            left.get().finish();
            left.pause().stop().destroy();
        }
        worker[0].join();
        idle();
        // The default is true, so passing requires data_loaded to be stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("data_loaded", true));
    }

    // Error layout without data; country list, selection, pay-scale item and search on a phone.
    @Test
    public void browseCountriesAndSearch() throws Exception {
        // Built without the launcher intent or a splash run, so the error layout is expected; the
        // loop polls for up to about 30 s.
        MainActivity empty = Robolectric.buildActivity(MainActivity.class).setup().get();
        View error = empty.findViewById(R.id.error_container);
        for (int i = 0; i < 3000 && error.getVisibility() != View.VISIBLE; i++) {
            idle();
            Thread.sleep(10);
        }
        assertEquals(app.getString(R.string.loading_ranks_error),
                ((TextView) empty.findViewById(R.id.error_text)).getText().toString());

        MainActivity main = launch();
        assertNotNull(main.findViewById(R.id.drawer_layout));
        ListView list = countries(main);
        // Two countries are bundled, the United States first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("United Kingdom", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.name)).getText().toString());
        assertEquals("United States Armed Forces", ((TextView) main.findViewById(R.id.full_name)).getText().toString());
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_pay_scale).isVisible());

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        idle();
        // The selected country is stored under country_index.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt("country_index", 0));
        assertEquals("British Armed Forces", ((TextView) main.findViewById(R.id.full_name)).getText().toString());
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.indicator).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.indicator).getVisibility());
        assertEquals("Royal Navy", tile(main, 0, R.id.top_text_two));
        // The pay-scale item is shown for the United States and hidden once the United Kingdom is
        // selected.
        assertFalse(menu.findItem(R.id.action_pay_scale).isVisible());

        // Submitting a query starts SearchActivity with the query and the selected country.
        search(main).setQuery("ser", true);
        Intent intent = next(main);
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ser", intent.getStringExtra("search_query"));
        assertEquals("United Kingdom", ((Country) intent.getParcelableExtra("country")).title);
    }

    // Two tiles a row on phones; a tile opens its branch, a branch without ranks toasts.
    @Test
    public void branchTilesOpenDepartments() throws Exception {
        MainActivity main = launch();
        ViewGroup rows = tiles(main);
        // Five United States branches at two per row give 3 rows; the last row's second slot is
        // left invisible.
        assertEquals(3, rows.getChildCount());
        assertEquals(View.INVISIBLE, rows.getChildAt(2).findViewById(R.id.department_layout_two).getVisibility());
        assertEquals("United States Coast Guard", tile(main, 2, R.id.top_text_one));

        rows.getChildAt(0).findViewById(R.id.department_layout_two).performClick();
        Intent intent = next(main);
        assertEquals(DepartmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("United States Navy", ((Branch) intent.getParcelableExtra("department")).title);

        ArrayList<Branch> none = new ArrayList<Branch>();
        // A Branch with no ranks should give a toast and start nothing.
        none.add(new Branch());
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, DepartmentFragment.newInstance(none)).commitNow();
        tiles(main).getChildAt(0).findViewById(R.id.department_layout_one).performClick();
        assertEquals("Sorry, ranks coming soon!", ShadowToast.getTextOfLatestToast());
        assertNull(next(main));
    }

    // On tablets: no drawer, panes side by side, three tiles a row, three help pages.
    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void tabletLayout() throws Exception {
        MainActivity main = launch();
        assertNull(main.findViewById(R.id.drawer_layout));
        assertSame(main.findViewById(R.id.menu_frame).getParent(), main.findViewById(R.id.content_frame).getParent());
        ViewGroup rows = tiles(main);
        // Five branches at three per row give 2 rows; row 1 holds Marine Corps and Coast Guard,
        // and its third slot is invisible.
        assertEquals(2, rows.getChildCount());
        assertEquals("United States Marine Corps", tile(main, 1, R.id.top_text_one));
        assertEquals(View.INVISIBLE, rows.getChildAt(1).findViewById(R.id.department_layout_three).getVisibility());
        shadowOf(main).clickMenuItem(R.id.action_help);
        // The tablet help has 3 pages, against 5 on a phone.
        assertEquals(3, next(main).getStringArrayListExtra("titles_titles").size());
    }

    // About and Help open with MainActivity's extras; Refresh restarts the splash; Exit finishes.
    @Test
    public void menuItems() throws Exception {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_about);
        Intent about = next(main);
        assertEquals(AboutFragmentActivity.class.getName(), about.getComponent().getClassName());
        assertEquals(main.getResources().getColor(R.color.app_theme_color), about.getIntExtra("theme_color", 0));
        assertTrue(shows(LaunchApp.start(about), "Military Ranks"));

        shadowOf(main).clickMenuItem(R.id.action_help);
        Intent help = next(main);
        assertEquals(HelpFragmentActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("Military Ranks", help.getStringExtra("app_name"));
        assertEquals(5, help.getStringArrayListExtra("titles_titles").size());
        assertTrue(shows(LaunchApp.start(help), app.getString(R.string.help_phone_screen_1)));

        // A second instance takes the Exit check, so main stays alive for the Refresh check.
        Activity other = LaunchApp.start(main.getIntent());
        shadowOf(other).clickMenuItem(R.id.action_exit);
        assertTrue(other.isFinishing());
        shadowOf(main).clickMenuItem(R.id.action_refresh);
        assertEquals(SplashScreen.class.getName(), next(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    // The rate prompt needs 4 launches and 5 days, and stays away after a crash.
    @Test
    public void ratePrompt() throws Exception {
        // Four launches in a row show nothing, because too little time has passed since the first
        // launch.
        for (int i = 0; i < 4; i++) {
            Robolectric.buildActivity(MainActivity.class).setup();
        }
        assertNull(ShadowDialog.getLatestDialog());
        SharedPreferences rate = app.getSharedPreferences("apprate_prefs", 0);
        rate.edit().putLong("launch_count", 2)
                .putLong("first_launch_time", System.currentTimeMillis() - 6 * 24 * 3600 * 1000L).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With launch_count at 2 this launch makes 3, still below 4, so no dialog is expected; the
        // next one makes 4.
        assertNull(ShadowDialog.getLatestDialog());
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.dismiss();
        rate.edit().putBoolean("app_has_crashed", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // After the crash flag is set, no new dialog appears and the latest is still the dismissed
        // prompt.
        assertSame(prompt, ShadowDialog.getLatestDialog());
    }

    // The support e-mail footer.
    @Test
    public void supportInfo() {
        String info = app.getDeviceInfoForSupportEmail();
        assertTrue(info.contains("\nIsTablet: false\n"));
        assertTrue(info.contains("\nVersion: 1.0\n"));
        assertFalse(info.endsWith("\n"));
    }

    // Rotation restores the list and branches from the saved data, and the search view's state.
    @Test
    public void rotationKeepsDataAndSearch() throws Exception {
        MainActivity main = launch();
        // A load that ends after the user pressed home shows its data on return; one rotated away is dropped.
        List<Runnable> loads = new ArrayList<Runnable>();
        // Loads are collected rather than run, so they execute only after one activity is stopped
        // and the other recreated.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // pause, save state and stop together mimic the user pressing home.
        home.pause().saveInstanceState(new Bundle()).stop();
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
        turned.recreate();
        for (Runnable load : loads) {
            load.run();
        }
        idle();
        // The stopped activity is expected to show the late data once it comes back to the front.
        home.start().resume();
        idle();
        assertEquals("United States Army", tile(home.get(), 0, R.id.top_text_one));
        assertEquals("United States Army", tile(turned.get(), 0, R.id.top_text_one));

        // The search view is expanded before rotation so its restored state can be checked.
        search(main).setIconified(false);
        DatabaseHandler db = app.getDatabase();
        db.open();
        // Emptying the tables means the recreated activity can only get its countries and branches
        // from the saved instance state.
        db.deleteAllTables();
        db.close();
        main = controller.recreate().get();
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.content_container).getVisibility());
        assertEquals(2, countries(main).getAdapter().getCount());
        assertEquals("United States Army", tile(main, 0, R.id.top_text_one));
        assertFalse(search(main).isIconified());
    }
}
