/*
 * Robolectric tests of DepartmentActivity and RankActivity on the data the real splash loads.
 * openBranch launches the main screen once per test, clicks a country and then the first branch
 * tile, and returns the intent that would start DepartmentActivity. department() builds that
 * activity and drains the looper. Tests read the Branch back from the intent, change its ranks and
 * rebuild the activity to check how pages are grouped. The helpers reach the first page's rank
 * list, press rows, drive the action mode and unwrap the text shared through the chooser.
 */
package com.solsavia.militaryranks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.solsavia.militaryranks.data.Branch;
import com.solsavia.militaryranks.data.MilitaryRank;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class DepartmentActivityTest {

    /**
     * JUnit creates a new instance for each test method, so the app is launched once per test and
     * later openBranch calls reuse it.
     */
    private Activity main;

    // Pages per consecutive section run, tabs, rank count, title, branch link.
    @Test
    public void branchPagesTabsCountAndLink() throws Exception {
        // Country 0 is the United States and its first tile is the United States Army, as the
        // title asserts confirm.
        Intent intent = openBranch(0);
        Branch army = intent.getParcelableExtra("department");
        DepartmentActivity a = department(intent).get();
        // Each page holds one run of ranks with the same section.
        assertPages(a, "Enlisted", "Warrant Officer", "Officer");
        ActionBar bar = a.getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        // Tab labels are expected in upper case, even though the page title is not.
        assertEquals("WARRANT OFFICER", bar.getTabAt(1).getText());
        bar.selectTab(bar.getTabAt(2));
        assertEquals(2, pager(a).getCurrentItem());
        // The count covers every rank of the branch, not only the current page.
        assertEquals(army.ranks.size() + "", text(a, R.id.count_text));
        assertEquals("United States Army", bar.getTitle());
        assertEquals("This We'll Defend", bar.getSubtitle());
        shadowOf(a).clickMenuItem(R.id.action_link);
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(army.moreInfo, link.getDataString());

        // Sections A, A, B, A: only consecutive runs are grouped.
        ArrayList<MilitaryRank> ranks = new ArrayList<MilitaryRank>(army.ranks.subList(0, 4));
        // Only the first four ranks are kept and their sections overwritten, so the expected pages
        // follow from this array alone.
        String[] sections = {"A", "A", "B", "A"};
        for (int i = 0; i < 4; i++) {
            ranks.get(i).section = sections[i];
        }
        army.ranks = ranks;
        // new Intent(intent) copies the extras, and the edited branch replaces "department"; the
        // cast selects the Parcelable putExtra overload.
        a = department(new Intent(intent).putExtra("department", (Parcelable) army)).get();
        assertPages(a, "A", "B", "A");
        assertEquals(3, a.getSupportActionBar().getTabCount());
        // The count is 4, although the ranks are spread over three pages.
        assertEquals("4", text(a, R.id.count_text));
    }

    // On tablets: title indicator, no tabs, detail pane refreshed in place.
    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    public void tabletShowsIndicatorAndDetailPane() throws Exception {
        // The @Config qualifiers give a tablet-sized screen.
        DepartmentActivity a = department(openBranch(0)).get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.indicator).getVisibility());
        assertEquals(0, a.getSupportActionBar().getTabCount());
        // Three pages, as on a phone, but the indicator replaces the action bar tabs.
        assertEquals(3, pager(a).getAdapter().getCount());
        View detail = a.findViewById(R.id.content_frame);
        // Before any click the detail pane already shows the first rank.
        assertEquals("Private", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        click(list(a), 2);
        assertEquals("Private First Class", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        // On a tablet a row click updates the pane in place and starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // A row opens RankActivity; its fields, pay row, links, share, branch titles, rotation.
    @Test
    public void rankActivityShowsAndActsOnRank() throws Exception {
        Intent branch = openBranch(0);
        DepartmentActivity d = department(branch).get();
        // On a phone a row click hands the full rank list and the clicked index to RankActivity.
        click(list(d), 2);
        Intent intent = shadowOf(d).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("index", -1));
        ArrayList<MilitaryRank> ranks = intent.getParcelableArrayListExtra("ranks");
        MilitaryRank rank = ranks.get(2);
        assertEquals("Private First Class", rank.title);

        ActivityController<RankActivity> c = Robolectric.buildActivity(RankActivity.class, intent).setup();
        RankActivity a = c.get();
        assertEquals(2, pager(a).getCurrentItem());
        assertEquals("United States Army", a.getSupportActionBar().getTitle());
        assertEquals("This We'll Defend", a.getSupportActionBar().getSubtitle());
        View page = page(a);
        // This rank is expected to have no description section.
        assertEquals(View.GONE, page.findViewById(R.id.desc_layout).getVisibility());
        assertEquals("OR-3", ((TextView) page.findViewById(R.id.nato_code)).getText().toString());

        page.findViewById(R.id.pay_per_month).performClick();
        Intent pay = shadowOf(a).getNextStartedActivity();
        assertEquals(PayScaleActivity.class.getName(), pay.getComponent().getClassName());
        // The pay-scale screen is expected to be started with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((pay.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(rank.title, ((MilitaryRank) pay.getParcelableExtra("rank")).title);
        page.findViewById(R.id.download_insig).performClick();
        assertEquals(rank.iconpath, shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(R.id.action_link);
        assertEquals(rank.moreInfo, shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(R.id.action_share);
        // The share text is the rank's toString, five newlines, then the footer.
        assertTrue(shared(a).startsWith(rank.toString() + "\n\n\n\n\nThis data was generated"));

        pager(a).setCurrentItem(4);
        // The pager position is expected to survive the activity being recreated.
        c.recreate();
        idle();
        assertEquals(4, pager(c.get()).getCurrentItem());

        // A list mixing two branches, as search hands on: the titles follow the rank's branch.
        Branch british = openBranch(1).getParcelableExtra("department");
        // Position 1 now holds the first British Army rank; swiping to it must switch the titles
        // to that branch.
        ranks.set(1, british.ranks.get(0));
        a = Robolectric.buildActivity(RankActivity.class, new Intent(intent)
                .putExtra("ranks", ranks).putExtra("index", 0)).setup().get();
        pager(a).setCurrentItem(1);
        idle();
        assertEquals("British Army", a.getSupportActionBar().getTitle());
        assertEquals("Be the Best", a.getSupportActionBar().getSubtitle());
        // The British rank is expected to show no pay row.
        assertEquals(View.GONE, page(a).findViewById(R.id.pay_per_month_layout).getVisibility());
    }

    // Row popup, multi-select action mode across rotation, share all and its footer rule.
    @Test
    public void rowActionsAndMultiSelect() throws Exception {
        Intent intent = openBranch(0);
        Branch army = intent.getParcelableExtra("department");
        MilitaryRank r0 = army.ranks.get(0);
        MilitaryRank r1 = army.ranks.get(1);
        ActivityController<DepartmentActivity> c = department(intent);
        DepartmentActivity a = c.get();

        // The row's act_sep view opens that row's popup menu.
        list(a).getChildAt(0).findViewById(R.id.act_sep).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(R.id.action_share, 0);
        assertTrue(shared(a).startsWith(r0.toString() + "\n\n\n\n\nThis data was generated"));
        popup.getMenu().performIdentifierAction(R.id.action_search, 0);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The web search query is "country title - rank title".
        assertEquals("United States - Private", search.getStringExtra("query"));

        longPress(a, 0);
        // The action mode title uses the singular for one rank and the plural for more.
        assertEquals("1 Rank Selected", a.getActionMode().getTitle());
        longPress(a, 1);
        assertEquals("2 Ranks Selected", a.getActionMode().getTitle());
        c.recreate();
        idle();
        a = c.get();
        // The selection is expected to survive recreation with the action mode still open.
        assertEquals("2 Ranks Selected", a.getActionMode().getTitle());

        action(a, R.id.action_select_all);
        assertEquals(army.ranks.size() + " Ranks Selected", a.getActionMode().getTitle());
        action(a, R.id.action_share_all);
        // The expected text joins all ranks with blank lines, in list order.
        String all = "";
        for (MilitaryRank r : army.ranks) {
            all += (all.isEmpty() ? "" : "\n\n") + r;
        }
        assertTrue(shared(a).startsWith(all + "\n\n\n\n\nThis data was generated"));

        action(a, R.id.action_deselect_all);
        // Deselecting everything ends the action mode.
        assertNull(a.getActionMode());
        // With support_development off, the shared text is expected to be the ranks alone, without
        // the footer.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("support_development", false).commit();
        longPress(a, 0);
        assertEquals("1 Rank Selected", a.getActionMode().getTitle());
        longPress(a, 1);
        action(a, R.id.action_share_all);
        assertEquals(r0 + "\n\n" + r1, shared(a));
    }

    private Intent openBranch(int country) throws Exception {
        if (main == null) {
            main = LaunchApp.start(LaunchApp.startFromLauncher());
            LaunchApp.waitForView(main, R.id.department_holder);
        }
        ListView countries = (ListView) main.findViewById(R.id.country_list);
        // Position and id are both the country index.
        countries.performItemClick(null, country, country);
        // Draining lets the tile grid rebuild for the chosen country before a tile is clicked.
        idle();
        ((ViewGroup) main.findViewById(R.id.department_holder)).getChildAt(0)
                .findViewById(R.id.department_layout_one).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static ActivityController<DepartmentActivity> department(Intent intent) {
        // setup runs the lifecycle up to resume; the idle afterwards lets posted work, such as
        // attaching the pages, finish.
        ActivityController<DepartmentActivity> c = Robolectric.buildActivity(DepartmentActivity.class, intent).setup();
        idle();
        return c;
    }

    private static void assertPages(DepartmentActivity a, String... titles) {
        assertEquals(titles.length, pager(a).getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], pager(a).getAdapter().getPageTitle(i));
        }
    }

    private static ListView list(DepartmentActivity a) {
        // Only the page at position 0 is read, so clicks and long presses always act on the first
        // section's rows.
        return (ListView) a.findFragmentByPosition(0).getView().findViewById(R.id.rank_list);
    }

    private static void click(ListView list, int position) {
        // The row view is passed along so the item listener receives a real view.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private static void longPress(DepartmentActivity a, int position) {
        list(a).getChildAt(position).performLongClick();
        idle();
    }

    private static void action(DepartmentActivity a, int id) {
        a.getActionMode().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static View page(RankActivity a) {
        ViewPager p = pager(a);
        // Asks the adapter for the fragment at the current position in order to reach its view.
        return ((Fragment) p.getAdapter().instantiateItem(p, p.getCurrentItem())).getView();
    }

    private static String shared(Activity a) {
        // Each share goes through a chooser; getNextStartedActivity consumes the intent, so each
        // call reads the next share.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.pager);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
