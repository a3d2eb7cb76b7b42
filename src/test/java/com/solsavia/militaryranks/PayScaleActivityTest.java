/*
 * Robolectric tests drive PayScaleActivity the way a user reaches it: from the main screen's menu
 * or from a rank's pay row. They then check its ViewPager of grade pages, the action bar dropdown
 * that mirrors it, the grade-to-page lookup, a chart's rows and the shared text. Each test starts
 * a fresh activity through the LaunchApp helpers. After each page or selection change the main
 * looper is idled, so queued layout and listener callbacks run before the asserts read state.
 */
package com.solsavia.militaryranks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import com.solsavia.militaryranks.data.MilitaryRank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayScaleActivityTest {

    /**
     * Clicks the pay scale menu item on a launched main screen, then starts whatever intent that
     * click recorded as the next started activity; the cast only holds if that intent targets
     * PayScaleActivity.
     */
    private static PayScaleActivity fromMenu() throws Exception {
        Activity main = LaunchApp.start(LaunchApp.startFromLauncher());
        shadowOf(main).clickMenuItem(R.id.action_pay_scale);
        return (PayScaleActivity) LaunchApp.start(shadowOf(main).getNextStartedActivity());
    }

    private static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.pager);
    }

    /**
     * Jumps to the page without smooth scrolling and idles so the pager lays it out. Pager
     * children are not kept in page order, so the visible page is the child whose left edge equals
     * the current scroll offset; returns null if no child lines up.
     */
    private static View shownPage(ViewPager pager, int item) {
        pager.setCurrentItem(item, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    // Main menu: prompt page plus 27 charts, dropdown with 28 entries.
    @Test
    public void fromMainMenuShowsPromptAndAllGrades() throws Exception {
        PayScaleActivity pay = fromMenu();
        // 28 is the prompt page at index 0 plus 27 grade charts, and the dropdown has one entry
        // per page, so a page index is also a navigation index.
        assertEquals(28, pager(pay).getAdapter().getCount());
        assertEquals(28, pay.getSupportActionBar().getNavigationItemCount());
        View page = shownPage(pager(pay), 0);
        assertTrue(page instanceof ScrollView);
        String prompt = ((TextView) page.findViewById(R.id.pay_scale_grade_prompt)).getText().toString();
        assertTrue(prompt, prompt.startsWith("US Military Basic Pay") && prompt.contains("Pick a pay grade"));
    }

    // The rank's pay row opens its grade's chart; dropdown and pager follow each other.
    @Test
    public void fromRankOpensItsGradeAndKeepsDropdownInStep() throws Exception {
        // Scans the first country's first branch; the last E-5 found wins, and if there is none,
        // the list carries null.
        MilitaryRank e5 = null;
        for (MilitaryRank r : LaunchApp.loadedData().get(0).branches.get(0).ranks) {
            if (r.paygrade.equals("E-5")) e5 = r;
        }
        ArrayList<MilitaryRank> ranks = new ArrayList<MilitaryRank>();
        ranks.add(e5);
        Activity rank = LaunchApp.start(new Intent(RuntimeEnvironment.getApplication(), RankActivity.class)
                .putExtra("ranks", ranks));
        // The pay row only exists once the rank screen has filled its views, so the click waits
        // for it.
        LaunchApp.waitForView(rank, R.id.pay_per_month);
        rank.findViewById(R.id.pay_per_month).performClick();
        PayScaleActivity pay = (PayScaleActivity) LaunchApp.start(shadowOf(rank).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        ActionBar bar = pay.getSupportActionBar();
        // E-5 lands on page 5: the prompt takes page 0, so grade E-n sits at index n.
        assertEquals(5, pager(pay).getCurrentItem());
        assertEquals(5, bar.getSelectedNavigationIndex());

        // Both directions are checked: a dropdown pick moves the pager to page 20, and a pager
        // move to page 3 updates the dropdown.
        bar.setSelectedNavigationItem(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, pager(pay).getCurrentItem());
        pager(pay).setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, bar.getSelectedNavigationIndex());
    }

    // Pay grade strings map to pages, special grades included.
    @Test
    public void payGradeIndexRules() throws Exception {
        PayScaleActivity pay = fromMenu();
        // Case is ignored ("o-3" finds page 20), "E-9 Special" shares E-9's page, both "Special"
        // forms go to the last page 27, and an unrecognised string falls back to the prompt page
        // 0.
        assertEquals(20, pay.getIndexForPayGrade("o-3"));
        assertEquals(9, pay.getIndexForPayGrade("E-9 Special"));
        assertEquals(27, pay.getIndexForPayGrade("Special"));
        assertEquals(27, pay.getIndexForPayGrade("o-10 special"));
        assertEquals(0, pay.getIndexForPayGrade("OR-5"));
    }

    // A chart's rows: header, years-of-service labels, "$" pay or "Not Applicable".
    @Test
    public void chartRowsShowYearsAndPay() throws Exception {
        // Page 15 is a chart page, which is a list of rows.
        PayChart chart = (PayChart) shownPage(pager(fromMenu()), 15);
        ListAdapter rows = chart.getAdapter();
        // 23 rows are one header at position 0 plus 22 years-of-service rows, which is why the
        // loop starts at 1.
        assertEquals(23, rows.getCount());
        String years = "";
        for (int i = 1; i < rows.getCount(); i++) {
            years += ((TextView) rows.getView(i, null, chart).findViewById(R.id.years)).getText() + "|";
        }
        assertEquals("2 or less|over 2|over 3|over 4|over 6|over 8|over 10|over 12|over 14|over 16|over 18|"
                + "over 20|over 22|over 24|over 26|over 28|over 30|over 32|over 34|over 36|over 38|over 40|", years);
        // On this grade, row 1 ("2 or less") has no pay, while row 4 ("over 4") shows a dollar
        // sign and two decimals.
        assertEquals("Not Applicable", pay(rows, chart, 1));
        assertEquals("$4815.00", pay(rows, chart, 4));
    }

    /**
     * Builds a fresh row view on each call (convertView is null) and reads its pay text.
     */
    private static String pay(ListAdapter rows, PayChart chart, int position) {
        return ((TextView) rows.getView(position, null, chart).findViewById(R.id.pay_per_month)).getText().toString();
    }

    // Share hands on every chart, with the footer unless support_development is off.
    @Test
    public void shareAllCharts() throws Exception {
        PayScaleActivity pay = fromMenu();
        String text = sharedText(pay);
        for (String title : pay.getResources().getStringArray(R.array.pay_scale_pay_grades)) {
            // Every grade title except the dropdown's "Select…" entry must head a block that
            // starts with the first years label.
            if (!title.startsWith("Select")) assertTrue(title, text.contains(title + "\nYears of Service: 2 or less"));
        }
        // 27 charts × 22 rows gives 594 labels. Splitting with limit -1 keeps trailing empty
        // pieces, so pieces minus one counts each separator exactly, even at the end of the text.
        assertEquals(27 * 22, text.split("Years of Service: ", -1).length - 1);
        assertTrue(text.contains("E-1 (over 4 months)\nYears of Service: 2 or less | Pay Per Month: 2017.20\n"));
        assertTrue(text.contains("Military Ranks Android App"));
        // commit() writes at once, so the second share already sees the footer switched off.
        PreferenceManager.getDefaultSharedPreferences(pay).edit().putBoolean("support_development", false).commit();
        assertFalse(sharedText(pay).contains("Military Ranks Android App"));
    }

    /**
     * Each call consumes the next started activity, checks that it is a chooser, and returns the
     * text of the intent wrapped inside it.
     */
    private static String sharedText(Activity pay) {
        shadowOf(pay).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(pay).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }
}
