/*
 * Robolectric tests cover SearchActivity's results list, its tablet pane, its row popup,
 * multi-select sharing and rotation. open() submits a query through MainActivity and checks that
 * SearchActivity is what it asks for. It then builds that activity through an ActivityController
 * from the same intent, so a test can recreate it later. Expected results are computed apart from
 * the app: the first loaded country's ranks are filtered by lowercase substring in
 * branch-then-rank order and compared with what the adapter renders. Each simulated interaction
 * ends with idle(). The us, controller and activity fields are set by open(), which must run
 * before any other helper.
 */
package com.solsavia.militaryranks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.ActionBarContextView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solsavia.militaryranks.data.Branch;
import com.solsavia.militaryranks.data.Country;
import com.solsavia.militaryranks.data.MilitaryRank;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * The first loaded country, which the expected lists are built from.
     */
    private Country us;
    /**
     * Kept so a test can recreate the activity as on rotation; activity must then be fetched again
     * from it.
     */
    private ActivityController<SearchActivity> controller;
    private SearchActivity activity;

    // Submits the query on the main screen and starts the search the app asks for.
    private void open(String query) throws Exception {
        us = LaunchApp.loadedData().get(0);
        Activity main = LaunchApp.start(LaunchApp.startFromLauncher());
        LaunchApp.waitForView(main, R.id.department_holder);
        ((MainActivity) main).onQueryTextSubmit(query);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the asserts.
        controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void idle() {
        // Advances the looper clock by 100 ms rather than only running what is due now, so work
        // posted with a short delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Only the title is lowercased, so the query must already be lowercase; an empty query matches
     * every rank.
     */
    private List<MilitaryRank> expected(String query) {
        List<MilitaryRank> l = new ArrayList<MilitaryRank>();
        for (Branch b : us.branches)
            for (MilitaryRank r : b.ranks)
                if (r.title.toLowerCase().contains(query))
                    l.add(r);
        return l;
    }

    /**
     * Pairs branch with title, because the same title can occur in several branches and title
     * alone would not tell them apart.
     */
    private List<String> titles(List<MilitaryRank> ranks) {
        List<String> l = new ArrayList<String>();
        for (MilitaryRank r : ranks)
            l.add(r.branch + ": " + r.title);
        return l;
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.list);
    }

    /**
     * Renders each adapter row fresh and collects its title text in list order.
     */
    private List<String> shown() {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getCount(); i++)
            l.add(((TextView) list().getAdapter().getView(i, null, list()).findViewById(R.id.title)).getText().toString());
        return l;
    }

    private List<String> plain(List<MilitaryRank> ranks) {
        List<String> l = new ArrayList<String>();
        for (MilitaryRank r : ranks)
            l.add(r.title);
        return l;
    }

    private String count() {
        return ((TextView) activity.findViewById(R.id.count_text)).getText().toString();
    }

    private SearchView searchView() {
        // The search view is found without an id, as the second child of the count label's parent,
        // so it depends on that layout order.
        return (SearchView) ((ViewGroup) activity.findViewById(R.id.count_text).getParent()).getChildAt(1);
    }

    private void type(String query) {
        // Passing false sets the text without submitting, which filters as typing would.
        searchView().setQuery(query, false);
        idle();
    }

    private void tap(int position) {
        // getChildAt takes a visible-child index, which equals the adapter position only while the
        // list is scrolled to the top.
        list().performItemClick(list().getChildAt(position), position, position);
        idle();
    }

    private void longPress(int position) {
        // Calls the long-click listener directly with the same position arguments a real long
        // press would pass.
        list().getOnItemLongClickListener().onItemLongClick(list(), list().getChildAt(position), position, position);
        idle();
    }

    private String actionModeTitle() {
        // The selection count is shown as the title of the contextual action bar.
        return String.valueOf(((ActionBarContextView) activity.findViewById(R.id.action_context_bar)).getTitle());
    }

    // The submitted query lists the country's matching ranks with their count; a tap opens RankActivity.
    @Test
    public void searchShowsMatchesAndTapOpensRank() throws Exception {
        open("sergeant");
        List<MilitaryRank> want = expected("sergeant");
        // More than 10 matches ensures that rows 0 to 3 used by the taps exist.
        assertTrue(want.size() > 10);
        assertEquals(plain(want), shown());
        assertEquals(want.size() + "", count());
        assertEquals("sergeant", searchView().getQuery().toString());
        assertFalse(searchView().isIconified());

        tap(3);
        Intent rank = shadowOf(activity).getNextStartedActivity();
        assertEquals(RankActivity.class.getName(), rank.getComponent().getClassName());
        // The rank screen gets the tapped position plus the whole result list in shown order, so
        // it can page through the results from that rank.
        assertEquals(3, rank.getIntExtra("index", -1));
        List<MilitaryRank> ranks = rank.getParcelableArrayListExtra("ranks");
        assertEquals(titles(want), titles(ranks));
    }

    // Case is ignored, empty lists all, no match shows the error, closing lists all.
    @Test
    public void matchingRules() throws Exception {
        open("sergeant");
        // Upper-case input gives the same rows as the lowercase query.
        type("SERGEANT");
        assertEquals(plain(expected("sergeant")), shown());
        type("");
        assertEquals(plain(expected("")), shown());
        assertEquals(expected("").size() + "", count());

        type("no such rank");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_container).getVisibility());
        assertEquals(activity.getString(R.string.no_ranks_found_for_search),
                ((TextView) activity.findViewById(R.id.error_text)).getText().toString());
        assertEquals("0", count());

        // Called as when the search view is closed: it hides the error and lists every rank again.
        activity.onClose();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.error_container).getVisibility());
        assertEquals(plain(expected("")), shown());
    }

    // On tablets, the rank pane beside the results shows the tapped rank in place.
    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void tabletTapShowsRankInPlace() throws Exception {
        open("major");
        View pane = activity.findViewById(R.id.content_frame);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RankFragment);
        tap(2);
        assertEquals(expected("major").get(2).title, ((TextView) pane.findViewById(R.id.title)).getText().toString());
        assertEquals(expected("major").get(2).branch, ((TextView) pane.findViewById(R.id.branch)).getText().toString());
        // Null means the tap started no activity and was handled in the pane instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // In search: popup web search, long press selection and share all.
    @Test
    public void popupAndMultiSelect() throws Exception {
        open("sergeant");
        List<MilitaryRank> want = expected("sergeant");
        // The act_sep view on row 1 opens that row's popup; its search item starts a web search
        // for "country - title".
        list().getChildAt(1).findViewById(R.id.act_sep).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_search));
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals(us.title + " - " + want.get(1).title, web.getStringExtra(SearchManager.QUERY));

        // The first long press starts the action mode with row 0 checked.
        longPress(0);
        assertEquals("1 Rank Selected", actionModeTitle());
        // A selection hidden by a narrower query outlives the mode; pressing it off later opens none.
        type("major");
        activity.findViewById(R.id.action_mode_close_button).performClick();
        type("sergeant");
        longPress(0);
        assertEquals(0, ((SearchFragmentList) activity.getSupportFragmentManager().findFragmentByTag("fragment")).getCheckedCount());
        // A second long press checks row 0 again and opens a new mode, and tap(2) inside the mode
        // checks row 2 instead of opening a rank.
        longPress(0);
        tap(2);
        assertEquals("2 Ranks Selected", actionModeTitle());
        activity.findViewById(R.id.action_share_all).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text lists the checked ranks' strings in list order, separated by a blank
        // line; the unchecked row 1 is absent.
        assertTrue(text.startsWith(want.get(0) + "\n\n" + want.get(2)));
        assertFalse(text.contains(want.get(1).toString()));
    }

    // Rotation keeps the typed query's results and the open action mode.
    @Test
    public void rotationKeepsSearchAndSelection() throws Exception {
        open("sergeant");
        type("major");
        longPress(0);
        // recreate() destroys and rebuilds the activity, so the old reference goes stale.
        controller.recreate();
        activity = controller.get();
        idle();
        // The restored list is the one for the typed "major", not for the "sergeant" carried in
        // the launch intent.
        assertEquals(plain(expected("major")), shown());
        assertEquals(expected("major").size() + "", count());
        assertEquals("1 Rank Selected", actionModeTitle());
    }
}
