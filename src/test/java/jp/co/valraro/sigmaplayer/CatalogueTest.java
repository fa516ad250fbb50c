/*
 * Robolectric tests that drive the main screen through Host, whose launch, run and back calls
 * return an activity. Each test launches MainActivity_ and checks the catalogue database file, the
 * download tab's expandable list, or the search tab's genre grid and results. rows() expands every
 * series before reading, so assertions compare each series name followed by its "title / genre"
 * lines in screen order. tearDown calls Host.reset after each test.
 */
package jp.co.valraro.sigmaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.valraro.sigmaplayer.activity.DownloadActivity_;
import jp.co.valraro.sigmaplayer.activity.MainActivity_;
import jp.co.valraro.sigmaplayer.application.Action;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.fragment.DownloadFragment_;
import jp.co.valraro.sigmaplayer.fragment.SearchFragment_;
import jp.co.valraro.sigmaplayer.utils.Utils;

/** Jobs 1-3: start and catalogue sync, browsing by school level, search. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * Set as the database file's modification time so that a later fetch shows up as a larger
     * value.
     */
    private static final long PAST = 1_000_000_000_000L; // 2001

    private final Host host = new Host();

    @After
    public void tearDown() {
        Host.reset();
    }

    @Test
    public void startFetchesCatalogueThenHeadChecksIt() throws Exception {
        MainActivity_ main = (MainActivity_) host.launch();
        // Three tabs. The search tab is at index 0, as the search tests select it.
        assertEquals(3, main.tabLayout.getTabCount());
        File db = Utils.getContentDatabaseFile(main);
        assertTrue(db.exists());
        // An enabled category button is taken as the sign that the download tab got the catalogue.
        assertTrue(fragment(main, DownloadFragment_.class).radioButtonCategoryGeneral.isEnabled());

        // The file time is compared across launches. An unchanged time means the second start
        // wrote nothing.
        long fetched = db.lastModified();
        host.launch(); // unchanged on the server: no download
        assertEquals(fetched, db.lastModified());

        assertTrue(db.setLastModified(PAST)); // the server's copy is newer
        host.launch();
        assertTrue(db.lastModified() > PAST);

        // With the server cut, the file kept from the previous launch must still be read and
        // shown.
        Host.cutServer(); // no answer to the check: the local copy is shown
        main = (MainActivity_) host.launch();
        assertTrue(fragment(main, DownloadFragment_.class).radioButtonCategoryGeneral.isEnabled());
    }

    @Test
    public void downloadTabListsSeriesTitlesAndOpensTitle() {
        MainActivity_ main = (MainActivity_) host.launch();
        DownloadFragment_ download = fragment(main, DownloadFragment_.class);
        ExpandableListView list = download.downloadListView;

        // Each list is a series name followed by its titles as "title / genre". The tab opens on
        // the high school category.
        assertEquals(Arrays.asList("Senior High Words and Reading", "Word Master 1800 / Vocabulary",
                "Reading Drills 2 / Reading"), rows(list));
        download.radioButtonCategoryMiddleSchool.performClick();
        assertEquals(Arrays.asList("Junior High Listening", "Listening First Steps / Listening"), rows(list));
        download.radioButtonCategoryElementary.performClick();
        // The elementary category has no titles and gives an empty list.
        assertEquals(0, rows(list).size());
        download.radioButtonCategoryGeneral.performClick();
        assertEquals(Arrays.asList("Everyday English", "Travel Phrases / Conversation"), rows(list));

        // Row 1 is the first title under the series header. Its thumbnail arrives later, so the
        // loop makes up to 50 host.run(100) calls until a bitmap is set.
        ImageView book = list.getChildAt(1).findViewById(R.id.imageViewBook);
        for (int i = 0; i < 50 && !(book.getDrawable() instanceof BitmapDrawable); i++) {
            host.run(100);
        }
        assertTrue(book.getDrawable() instanceof BitmapDrawable); // thumbnail from the stand-in

        // Clicking flat position 1 opens that title's screen, whose title text must match the list
        // row.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Activity title = host.run(300);
        assertTrue(title instanceof DownloadActivity_);
        assertEquals("Travel Phrases", ((DownloadActivity_) title).textViewTitle.getText().toString());
    }

    @Test
    public void searchTabNarrowsGenresAndFindsTitles() {
        MainActivity_ main = (MainActivity_) host.launch();
        // Tab 0 is search. host.run lets the tab switch settle before the fragment is read.
        main.tabLayout.getTabAt(0).select();
        host.run(300);
        SearchFragment_ search = fragment(main, SearchFragment_.class);
        // Seven genre buttons show when no school level is chosen.
        assertEquals(7, search.gridLayoutGenre.getChildCount());

        // The high school level narrows the grid to three genres.
        search.toggleButtonHighSchool.performClick();
        assertEquals(Arrays.asList("Vocabulary", "Listening", "Reading"), genres(search.gridLayoutGenre));
        search.toggleButtonGeneral.performClick();
        // Levels act as exclusive choices: checking General unchecks High School and leaves only
        // Conversation.
        assertFalse(search.toggleButtonHighSchool.isChecked());
        assertEquals(Arrays.asList("Conversation"), genres(search.gridLayoutGenre));
        search.toggleButtonGeneral.performClick(); // unchecked: every genre again
        host.run(100);
        assertEquals(7, search.gridLayoutGenre.getChildCount());

        // Child 0 of the full grid is Vocabulary. Choosing it alone finds one series with its
        // Vocabulary title.
        search.gridLayoutGenre.getChildAt(0).performClick(); // genre: Vocabulary
        search.buttonSearch.performClick();
        assertEquals(Arrays.asList("Senior High Words and Reading", "Word Master 1800 / Vocabulary"),
                rows(search.listViewSearchResult));
        back(search);
        // A second click clears the genre, so the next search uses only the level.
        search.gridLayoutGenre.getChildAt(0).performClick();

        search.toggleButtonMiddleSchool.performClick(); // target
        search.buttonSearch.performClick();
        assertEquals(Arrays.asList("Junior High Listening", "Listening First Steps / Listening"),
                rows(search.listViewSearchResult));
        back(search);
        // Unchecks the level again before the keyword searches.
        search.toggleButtonMiddleSchool.performClick();

        // A keyword with no match shows the empty view in place of the list.
        search.editTextSearch.setText("zzz");
        search.buttonSearchTop.performClick();
        assertEquals(View.VISIBLE, search.viewEmptySearchResult.getVisibility());
        assertEquals(View.GONE, search.listViewSearchResult.getVisibility());
        back(search);

        search.editTextSearch.setText("travel"); // keyword
        search.buttonSearchTop.performClick();
        ExpandableListView list = search.listViewSearchResult;
        assertEquals(Arrays.asList("Everyday English", "Travel Phrases / Conversation"), rows(list));
        // The keyword result opens the same title screen as the download tab does.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Activity title = host.run(300);
        assertTrue(title instanceof DownloadActivity_);
        assertEquals("Travel Phrases", ((DownloadActivity_) title).textViewTitle.getText().toString());
    }

    @Test
    public void searchOrsTheGenresAndAndsTheKeyword() {
        MainActivity_ main = (MainActivity_) host.launch();
        main.tabLayout.getTabAt(0).select();
        SearchFragment_ search = fragment(main, SearchFragment_.class);
        search.gridLayoutGenre.getChildAt(0).performClick(); // Vocabulary
        search.gridLayoutGenre.getChildAt(5).performClick(); // Reading
        // Two genres match titles in either one, so three rows come back. The keyword below then
        // keeps only the rows that also match it, leaving two.
        search.buttonSearch.performClick();
        assertEquals(Arrays.asList("Senior High Words and Reading", "Word Master 1800 / Vocabulary",
                "Reading Drills 2 / Reading"), rows(search.listViewSearchResult));
        back(search);

        search.editTextSearch.setText("drills"); // in search_word and name of one of them
        search.buttonSearch.performClick();
        assertEquals(Arrays.asList("Senior High Words and Reading", "Reading Drills 2 / Reading"),
                rows(search.listViewSearchResult));
    }

    @Test
    public void offlineWithoutCatalogueToastsAndOffersRetry() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection at launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity_ main = (MainActivity_) host.launch();
        assertEquals(main.getString(R.string.network_timeout_or_can_not_connect), ShadowToast.getTextOfLatestToast());
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirm_update), shadowOf(retry).getMessage().toString());
        // No catalogue file is written while offline.
        assertFalse(Utils.getContentDatabaseFile(main).exists());

        // The saved NetworkInfo is restored before tapping the retry dialog's positive button, so
        // the retry fetch can succeed.
        shadowOf(cm).setActiveNetworkInfo(online);
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the retry fetch time to finish before the file is checked.
        host.run(1000);
        assertTrue(Utils.getContentDatabaseFile(main).exists());
        assertTrue(fragment(main, DownloadFragment_.class).radioButtonCategoryHighSchool.isEnabled());
    }

    @Test
    public void unusableLocalCatalogueIsFetchedAgain() throws Exception {
        MainActivity_ main = (MainActivity_) host.launch();
        File db = Utils.getContentDatabaseFile(main);
        // Overwrites the fetched file with bytes that are not a database. The next launch must
        // notice this and fetch a fresh copy.
        try (FileOutputStream out = new FileOutputStream(db)) {
            out.write("not a database".getBytes());
        }
        host.launch();
        // unavailable() returning false means the helper can read the catalogue again.
        assertFalse(new ContentDatabaseHelper(main).unavailable());
    }

    @Test
    public void comingBackToForegroundChecksCatalogueAgain() {
        MainActivity_ main = (MainActivity_) host.launch();
        ExpandableListView list = fragment(main, DownloadFragment_.class).downloadListView;
        // Called for its side effect: it runs Host and expands every series, so child 1 is a title
        // row.
        rows(list);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1)); // a title, and back
        assertTrue(host.run(300) instanceof DownloadActivity_);
        // covered, the main screen takes no broadcasts
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Action.MOVE_TO_LIBRARY)));
        assertTrue(host.back() instanceof MainActivity_);
        File db = Utils.getContentDatabaseFile(main);
        // Back-dates the file so that the foreground check has something newer to fetch.
        assertTrue(db.setLastModified(PAST));
        // Leaving for home and returning must start a new check. The loop waits up to 20 runs for
        // the file to be rewritten.
        host.homeAndReturn();
        for (int i = 0; i < 20 && db.lastModified() == PAST; i++) {
            host.run(100);
        }
        assertNotEquals(PAST, db.lastModified());
    }

    /**
     * Returns the first attached fragment of the type from the support fragment manager. It fails
     * the test instead of returning null.
     */
    private static <T extends Fragment> T fragment(MainActivity_ main, Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Expands every series and returns its rows: series names and "title / genre" lines. */
    private List<String> rows(ExpandableListView list) {
        // Lets pending work finish so the adapter and the row views exist before groups are
        // counted.
        host.run(100);
        // The adapter is checked on each pass because it can still be null. With no adapter
        // nothing is expanded, and the rows are read as they are.
        for (int g = 0; list.getExpandableListAdapter() != null && g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // A group's flat position moves down by the children already expanded above it. For
            // example, group 1 after a two-child group 0 sits at flat 3, so the position is
            // converted on each pass.
            int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g));
            // Clicking a header toggles the group, so groups must start collapsed for every one to
            // end up open.
            list.performItemClick(list.getChildAt(flat), flat, list.getItemIdAtPosition(flat)); // tap the series
            host.run(100);
        }
        List<String> rows = new ArrayList<>();
        // Reads only child views the list has laid out. Rows beyond the visible area are not read.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView section = row.findViewById(R.id.textViewSectionText);
            // A row with textViewSectionText is a series header. Any other row must have title and
            // genre views, or getText is called on null.
            rows.add(section != null ? section.getText().toString()
                    : ((TextView) row.findViewById(R.id.textViewTitle)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.textViewGenre)).getText());
        }
        return rows;
    }

    /**
     * Reads each child's label in grid order. Every child must be a ToggleButton.
     */
    private static List<String> genres(GridLayout grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((ToggleButton) grid.getChildAt(i)).getText().toString());
        }
        return names;
    }

    /**
     * Taps the result screen's back button, then checks that the form is shown again and the
     * results are hidden.
     */
    private void back(SearchFragment_ search) {
        search.getView().findViewById(R.id.buttonSearchBack).performClick();
        assertEquals(View.VISIBLE, search.viewSearch.getVisibility());
        assertEquals(View.GONE, search.viewSearchResult.getVisibility());
    }
}
