/*
 * Tests cover the data layer. parse() feeds XML through CountryParser into the app's database and
 * reads it back with getAllAppData(), and shape() flattens the result into nested title lists so
 * one string comparison checks the whole tree. The bundled data loaded by LaunchApp is checked for
 * grade and section rules. Parcel round trips are compared field by field through reflection in
 * dump(). progress gathers the parser's callback messages across every parse in a test, and n
 * supplies distinct int values.
 */
package com.solsavia.militaryranks.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static java.util.stream.Collectors.toList;

import android.content.Intent;
import android.os.Parcel;
import android.util.Xml;

import com.solsavia.militaryranks.LaunchApp;
import com.solsavia.militaryranks.MilitaryRanks;
import com.solsavia.militaryranks.R;

import java.io.ByteArrayInputStream;
import java.lang.reflect.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final List<String> progress = new ArrayList<>();
    private int n;

    // Grouping by codes in document order, bad codes skipped, progress per rank, a new parse replaces the data.
    @Test
    public void parserGroupsByCodes() throws Exception {
        // Branches and ranks are grouped by their code attributes. Country B keeps its code-5
        // branch Ghost but not its rank X, and country C (code 9) is kept without its Lost branch.
        ArrayList<Country> data = parse("<CountryList><Country name='A' code='0'>"
                + "<Branch name='Army' code='0'><MilitaryRank title='A1'/><MilitaryRank title='A2'/></Branch>"
                + "<Branch name='Navy' code='1'><MilitaryRank title='N1' paygrade='E-1'/></Branch></Country>"
                + "<Country name='B' code='1'><Branch name='Guard' code='0'><MilitaryRank title='G1'/></Branch>"
                + "<Branch name='Ghost' code='5'><MilitaryRank title='X'/></Branch></Country>"
                + "<Country name='C' code='9'><Branch name='Lost' code='0'><MilitaryRank title='Y'/></Branch>"
                + "</Country></CountryList>");
        assertEquals("[A[Army[A1, A2], Navy[N1]], B[Guard[G1], Ghost[]], C[]]", shape(data));
        MilitaryRank n1 = data.get(0).branches.get(1).ranks.get(0);
        // A rank carries its country and branch names along with its own paygrade.
        assertEquals("A/Navy/E-1", n1.country + "/" + n1.branch + "/" + n1.paygrade);
        // Six messages, one per MilitaryRank element (A1, A2, N1, G1, X, Y), including the two
        // that end up dropped; index 4 is X.
        assertEquals(6, progress.size());
        assertEquals("Saving B: Ghost - X", progress.get(4));

        // A second parse leaves only its own data, so the earlier countries are gone.
        data = parse("<CountryList><Country name='D' code='0'><Branch name='Air' code='0'/></Country></CountryList>");
        assertEquals("[D[Air[]]]", shape(data));
    }

    // Bundled data: US pay grades have a chart, a branch's sections are single runs.
    @Test
    public void bundledData() throws Exception {
        ArrayList<Country> data = LaunchApp.loadedData();
        List<String> grades = Arrays.asList(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.pay_scale_pay_grades_no_detail));
        for (Country c : data) {
            for (Branch b : c.branches) {
                List<String> runs = new ArrayList<>();
                for (MilitaryRank r : b.ranks) {
                    // Only US ranks (countryCode 0) are checked. Each paygrade must appear in the
                    // grade array at an index above 0, or be "Special", "E-9 Special" or "O-10
                    // Special".
                    assertTrue(r.title, c.countryCode != 0 || grades.indexOf(r.paygrade) > 0
                            || r.paygrade.matches("(E-9 |O-10 )?Special"));
                    // Records section names with consecutive repeats collapsed, so ranks in
                    // sections [A, A, B] give runs [A, B].
                    if (runs.isEmpty() || !runs.get(runs.size() - 1).equals(r.section)) {
                        runs.add(r.section);
                    }
                }
                // A section that comes back after another, as in [A, B, A], leaves a duplicate in
                // runs, and the set size (2) then differs from the list size (3); the message
                // names the branch and its runs.
                assertEquals(b.title + runs, new HashSet<>(runs).size(), runs.size());
            }
        }
        assertEquals(2, data.size());
    }

    // MainActivity parcels its data on rotation: every field of country, branch and rank comes back.
    @Test
    public void parcelRoundTrip() throws Exception {
        MilitaryRank rank = new MilitaryRank();
        Branch branch = new Branch();
        Country country = new Country();
        // The expected values are dumped while the fields are being filled, before the objects are
        // linked, so every scalar field has a known, distinct value.
        String expected = dump(country, true) + dump(branch, true) + dump(rank, true);
        branch.ranks.add(rank);
        country.branches.add(branch);
        Parcel p = Parcel.obtain();
        country.writeToParcel(p, 0);
        // Rewinds the parcel so the read starts where the write began.
        p.setDataPosition(0);
        Country c = Country.CREATOR.createFromParcel(p);
        Branch b = c.branches.get(0);
        assertEquals(expected, dump(c, false) + dump(b, false) + dump(b.ranks.get(0), false));
        // The screens hand countries, branches and ranks on in intents, which must carry no file descriptor.
        for (Country each : LaunchApp.loadedData()) {
            for (Branch br : each.branches) {
                for (MilitaryRank r : br.ranks) {
                    // Each country, branch and rank combination put in one intent must report no
                    // file descriptors.
                    assertFalse(new Intent().putExtra("country", each).putExtra("branch", br).putExtra("rank", r).hasFileDescriptors());
                }
            }
        }
    }

    /**
     * Parses with the app's own database handler, then opens it only around the read back.
     */
    private ArrayList<Country> parse(String xml) throws Exception {
        DatabaseHandler db = ((MilitaryRanks) RuntimeEnvironment.getApplication()).getDatabase();
        Xml.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), Xml.Encoding.UTF_8,
                new CountryParser(RuntimeEnvironment.getApplication(), db, progress::add));
        db.open();
        ArrayList<Country> data = db.getAllAppData();
        db.close();
        return data;
    }

    private static String shape(List<Country> data) {
        // List.toString gives the bracketed form, for example "A[Army[A1, A2], Navy[N1]]" for one
        // country.
        return data.stream().map(c -> c.title + c.branches.stream().map(b -> b.title
                + b.ranks.stream().map(r -> r.title).collect(toList())).collect(toList())).collect(toList()).toString();
    }

    // Non-list instance fields; fill first gives them distinct values.
    private String dump(Object o, boolean fill) throws Exception {
        StringBuilder s = new StringBuilder();
        for (Field f : o.getClass().getFields()) {
            // Skips static fields such as CREATOR and list-valued fields; the lists are checked
            // through the linked objects instead.
            if (Modifier.isStatic(f.getModifiers()) || f.get(o) instanceof List) {
                continue;
            }
            if (fill) {
                // String fields get their own name, int fields the next n, and every other field
                // true, so any public field of another type would make set() throw.
                f.set(o, f.getType() == String.class ? f.getName() : f.getType() == int.class ? ++n : true);
            }
            s.append(f.get(o)).append(',');
        }
        return s.toString();
    }
}
