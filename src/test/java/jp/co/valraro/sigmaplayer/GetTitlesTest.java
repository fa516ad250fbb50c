/*
 * Robolectric tests that drive the app the way a user would and then check what each path leaves
 * behind. Each test launches MainActivity and opens a title from the download tab by its id. It
 * taps one of the title screen's buttons and waits until ContentDownloadService is gone. It then
 * reads the local library database, the audio files under the app's files directory and the rows
 * of the library tab. The two overlay counters are filled by a hierarchy listener that launch()
 * puts on the main activity's root. BillingClient.ownedPurchases and Host's static methods change
 * what later calls see, so tests set them before the tap they affect.
 */
package jp.co.valraro.sigmaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.valraro.sigmaplayer.activity.DownloadActivity_;
import jp.co.valraro.sigmaplayer.activity.LibraryGroupActivity_;
import jp.co.valraro.sigmaplayer.activity.MainActivity_;
import jp.co.valraro.sigmaplayer.adapter.DownloadListAdapter;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;
import jp.co.valraro.sigmaplayer.fragment.DownloadFragment_;
import jp.co.valraro.sigmaplayer.fragment.LibraryFragment_;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Library;
import jp.co.valraro.sigmaplayer.service.ContentDownloadService;
import jp.co.valraro.sigmaplayer.utils.Utils;

/** Jobs 4-8: free and sample download, purchase, licence code, library update, library menu. */
@RunWith(RobolectricTestRunner.class)
public class GetTitlesTest {
    /**
     * Host gives the tests the top activity and a running service by class, and advances the app
     * with run(ms).
     */
    private final Host host = new Host();
    /** Overlays (layout_download_progress) added to and removed from MainActivity's root. */
    private int overlaysShown;
    /**
     * Incremented by the listener installed in launch(). Like overlaysShown, it counts only
     * removed children that contain viewProgressCircle.
     */
    private int overlaysClosed;

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so a server cut, a reroute or a changed
        // timestamp does not carry into the next test.
        Host.reset();
    }

    // ---- job 4 ----------------------------------------------------------------------------

    @Test
    public void freeTitleDownloadsWithProgressIntoLibrary() {
        MainActivity_ main = launch();
        download(main, 41, R.id.buttonFreeDownloadOutlet);

        // One overlay shown and one removed shows that the progress view was closed once the
        // download ended.
        assertEquals(1, overlaysShown);
        assertEquals(1, overlaysClosed);
        assertTrue(new File(titleDir(main, "title41"), "t41_1_n.wav").isFile());
        // The tests expect the stored type to be 4 after a free download, 1 after a sample, 2
        // after a full purchase and 5 after extra content.
        assertEquals(4, row(main, 41).getType());
        // Page 1 is the library tab, the same tab that tapLibraryRow and openItemMenu select.
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals("Travel Phrases", libraryTitles(main).get(0));
    }

    @Test
    public void paidTitleSampleDownloadsAsTypeOne() {
        MainActivity_ main = launch();
        download(main, 11, R.id.buttonFreeDownloadOutlet);

        assertEquals(1, overlaysClosed);
        assertEquals(1, row(main, 11).getType());
        assertTrue(new File(titleDir(main, "title11"), "t11_01_n.wav").isFile());
        // The sample holds t11_01 but not t11_04; sampleThenPurchasedFullVersionReplacesTheRow
        // shows t11_04 arriving only with the full version.
        assertFalse(new File(titleDir(main, "title11"), "t11_04_n.wav").exists());
        assertEquals("Word Master 1800", libraryTitles(main).get(0));
    }

    @Test
    public void offlineDownloadShowsToastAndRecordsNothing() {
        MainActivity_ main = launch();
        DownloadActivity_ title = openTitle(main, 41);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the tap.
        shadowOf(cm).setActiveNetworkInfo(null);
        title.buttonFreeDownloadOutlet.performClick();
        host.run(300);

        assertEquals(main.getString(R.string.can_not_connect_to_the_network), ShadowToast.getTextOfLatestToast());
        // With no connection the download never starts, so no library row may exist for 41.
        assertTrue(new LocalDatabaseHelper(main).selectByProductId(41).isEmpty());
        assertEquals(0, overlaysShown);
    }

    // ---- job 5 ----------------------------------------------------------------------------

    @Test
    public void fullVersionUnpaidDownloadsNothingPurchasedDownloads() {
        MainActivity_ main = launch();
        openTitle(main, 12).buttonPurchaseVersionOutlet.performClick();
        host.run(500);
        // Without an owned purchase the tap ends back on MainActivity with no service running and
        // no row written.
        assertTrue(host.top() instanceof MainActivity_);
        assertNull(host.service(ContentDownloadService.class));
        assertTrue(new LocalDatabaseHelper(main).selectByProductId(12).isEmpty());

        // The SKU is the title name plus "_full"; the extra-content SKU uses "_extra" in the same
        // way.
        BillingClient.ownedPurchases.add(new Purchase("title12_full", "token12"));
        download(main, 12, R.id.buttonPurchaseVersionOutlet);
        assertEquals(2, row(main, 12).getType());
        assertTrue(new File(titleDir(main, "title12"), "t12_1_01_n.wav").isFile());
    }

    @Test
    public void extraContentOfFreeTitleNeedsPurchase() {
        MainActivity_ main = launch();
        download(main, 21, R.id.buttonFreeDownloadOutlet);
        DownloadActivity_ title = openTitle(main, 21);
        // After the free download the extra button is enabled, but tapping it unpaid leaves the
        // type at 4 and writes no t21_05 file.
        assertTrue(title.buttonExtraContentOutlet.isEnabled());
        title.buttonExtraContentOutlet.performClick();
        host.run(500);
        assertEquals(4, row(main, 21).getType());
        assertFalse(new File(titleDir(main, "title21"), "t21_05_n.wav").exists());

        BillingClient.ownedPurchases.add(new Purchase("title21_extra", "token21"));
        download(main, 21, R.id.buttonExtraContentOutlet);
        assertEquals(5, row(main, 21).getType());
        assertTrue(new File(titleDir(main, "title21"), "t21_05_n.wav").isFile());
        // Still exactly one row, so the extra download updates the free row instead of adding a
        // second one.
        assertEquals(1, new LocalDatabaseHelper(main).selectByProductId(21).size());
    }

    // ---- job 6 ----------------------------------------------------------------------------

    @Test
    public void licenceCodeIsFilteredAndRefused() {
        MainActivity_ main = launch();
        DownloadActivity_ title = openTitle(main, 11);
        assertEquals(View.VISIBLE, title.viewLicense.getVisibility());
        title.editTextLicense.setText("ab-c");
        // The licence field drops input it does not accept; "ab-c" leaves it empty.
        assertEquals("", title.editTextLicense.getText().toString());
        title.editTextLicense.setText("USEDUP11");
        title.buttonDone.performClick();

        // The server refuses "USEDUP11", so the licence error dialog shows and the title screen
        // stays on top without a download.
        assertEquals(main.getString(R.string.license_error_message), latestDialogMessage(title));
        assertTrue(host.top() instanceof DownloadActivity_);
        assertNull(host.service(ContentDownloadService.class));
    }

    @Test
    public void licenceCheckWithoutAnswerShowsNetworkDialog() throws IOException {
        MainActivity_ main = launch();
        DownloadActivity_ title = openTitle(main, 11);
        title.editTextLicense.setText("ABC123");
        // The server is cut after the code is typed, so only the licence check goes unanswered.
        Host.cutServer();
        title.buttonDone.performClick();

        assertEquals(main.getString(R.string.can_not_connect_to_the_network), latestDialogMessage(title));
        // The progress view must be gone from the title screen once the check fails.
        assertNull(title.findViewById(R.id.progressView));
    }

    // ---- job 7 ----------------------------------------------------------------------------

    @Test
    public void libraryTapOpensGroupListWhenUpToDate() {
        MainActivity_ main = launch();
        download(main, 41, R.id.buttonFreeDownloadOutlet);
        tapLibraryRow(main, 0);
        Activity top = waitFor(LibraryGroupActivity_.class);
        // LibraryGroupActivity receives the tapped title as the "downloadItem" extra.
        assertEquals(41, ((DownloadItem) top.getIntent().getSerializableExtra("downloadItem")).getId());
    }

    @Test
    public void libraryTapOffersUpdateWhenServerZipIsNewer() {
        MainActivity_ main = launch();
        download(main, 41, R.id.buttonFreeDownloadOutlet);
        // An old stored timestamp makes the server's zip count as newer. The library is then shown
        // again so the list picks up the change.
        Host.setTimestamp(main, 41, "2000-01-01 00:00:00");
        showLibraryAgain(main);
        tapLibraryRow(main, 0);
        AlertDialog dialog = waitForAlertDialog();
        // The update question is asked on MainActivity, before any group screen opens.
        assertTrue(host.top() instanceof MainActivity_);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDownload();

        // The second overlay belongs to the update download, so the first download and the update
        // each showed one.
        assertEquals(2, overlaysShown);
        Library library = row(main, 41);
        assertEquals(4, library.getType());
        // The update writes a new timestamp into the same single row.
        assertNotEquals("2000-01-01 00:00:00", library.getTimestamp());
        assertEquals(1, new LocalDatabaseHelper(main).selectByProductId(41).size());
    }

    // ---- job 8 ----------------------------------------------------------------------------

    @Test
    public void libraryMenuDeleteRemovesRowAndFiles() {
        MainActivity_ main = launch();
        download(main, 41, R.id.buttonFreeDownloadOutlet);
        File dir = new File(titleDir(main, "title41"));
        assertTrue(dir.list().length > 0);
        PopupMenu menu = openItemMenu(main, 0);
        // Menu item ids are string resource ids, so a free title's menu has no purchase entry.
        assertNull(menu.getMenu().findItem(R.string.menu_item_paid_content_purchase));
        menu.getMenu().performIdentifierAction(R.string.delete, 0);
        // Delete asks for confirmation first; the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(200);

        assertTrue(new LocalDatabaseHelper(main).selectByProductId(41).isEmpty());
        assertFalse(dir.exists());
        assertTrue(libraryTitles(main).isEmpty());
    }

    @Test
    public void libraryMenuPurchaseOpensTitleScreen() {
        MainActivity_ main = launch();
        download(main, 11, R.id.buttonFreeDownloadOutlet);
        PopupMenu menu = openItemMenu(main, 0);
        menu.getMenu().performIdentifierAction(R.string.menu_item_paid_content_purchase, 0);
        Activity top = host.run(300);
        assertTrue(top instanceof DownloadActivity_);
        assertEquals(11, ((DownloadActivity_) top).downloadItem.getId());
        // The free button is disabled because the sample of 11 is already in the library.
        assertFalse(((DownloadActivity_) top).buttonFreeDownloadOutlet.isEnabled());
    }

    // ---- rules and error paths the jobs rest on -------------------------------------------

    @Test
    public void sampleThenPurchasedFullVersionReplacesTheRow() {
        MainActivity_ main = launch();
        download(main, 11, R.id.buttonFreeDownloadOutlet);
        DownloadActivity_ title = openTitle(main, 11);
        assertFalse(title.buttonFreeDownloadOutlet.isEnabled());
        // Once the sample is stored, the free and extra buttons are both disabled; the extra
        // button becomes enabled only after the full version is bought.
        assertFalse(title.buttonExtraContentOutlet.isEnabled());
        // Closing the title screen returns to MainActivity before the purchase is made.
        title.findViewById(R.id.buttonClose).performClick();
        host.run(200);

        BillingClient.ownedPurchases.add(new Purchase("title11_full", "token11"));
        download(main, 11, R.id.buttonPurchaseVersionOutlet);
        assertEquals(2, row(main, 11).getType());
        assertTrue(new File(titleDir(main, "title11"), "t11_04_n.wav").isFile());
        assertTrue(openTitle(main, 11).buttonExtraContentOutlet.isEnabled());
    }

    @Test
    public void downloadFailureClosesOverlayAndRecordsNothing() throws IOException {
        MainActivity_ main = launch();
        DownloadActivity_ title = openTitle(main, 41);
        Host.cutServer();
        title.buttonFreeDownloadOutlet.performClick();
        // The server is cut before the tap, so the download starts, shows its overlay and fails.
        waitForDownload();

        assertEquals(1, overlaysShown);
        assertEquals(1, overlaysClosed);
        assertTrue(new LocalDatabaseHelper(main).selectByProductId(41).isEmpty());
        // A failed download still closes its overlay and returns to MainActivity without a row.
        assertTrue(host.top() instanceof MainActivity_);
    }

    @Test
    public void libraryTapOpensGroupListWhenNoCheckIsPossible() throws IOException {
        MainActivity_ main = launch();
        download(main, 41, R.id.buttonFreeDownloadOutlet);
        Host.setTimestamp(main, 41, "2000-01-01 00:00:00");
        showLibraryAgain(main);
        // Three cases follow in which the update check cannot decide: no server, a server with no
        // Last-Modified, and no network. Each must open the group list directly.
        Host.cutServer();
        tapLibraryRow(main, 0);
        waitFor(LibraryGroupActivity_.class);
        host.back();

        // Port 0 lets the system pick a free port, which routeTo then points the app at.
        HttpServer undated = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // 200, no Last-Modified
        undated.createContext("/", exchange -> {
            // A length of -1 sends the 200 with no body and no Last-Modified header.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        undated.start();
        Host.routeTo(undated.getAddress().getPort());
        tapLibraryRow(main, 0);
        waitFor(LibraryGroupActivity_.class);
        host.back();
        // stop(0) closes the server at once, with no grace period.
        undated.stop(0);

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        tapLibraryRow(main, 0);
        assertTrue(host.run(300) instanceof LibraryGroupActivity_);
        // Offline, no update dialog may appear at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void libraryRowsLeaveOutTitlesGoneFromCatalogue() {
        MainActivity_ main = launch();
        download(main, 21, R.id.buttonFreeDownloadOutlet);
        download(main, 41, R.id.buttonFreeDownloadOutlet);
        Host.setTimestamp(main, 41, "2100-01-01 00:00:00"); // listed first, even when both came within a second
        // The catalogue database file is edited directly; try-with-resources closes it before the
        // library is reread.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(Utils.getContentDatabaseFile(main).getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("DELETE FROM content WHERE id = 41"); // no longer in the catalogue
        }
        showLibraryAgain(main);
        // Title 41 still has a library row, but with no catalogue entry it is left out of the
        // list.
        assertEquals(Collections.singletonList("Listening First Steps"), libraryTitles(main));
        tapLibraryRow(main, 0);
        // The only remaining row, 21, is the one the group screen opens.
        assertEquals(21, ((LibraryGroupActivity_) waitFor(LibraryGroupActivity_.class)).navigationFragment.getProductId());
    }

    @Test
    public void twoDownloadsAtOnceRecordEachTitle() {
        MainActivity_ main = launch();
        ContentDatabaseHelper catalogue = new ContentDatabaseHelper(main);
        // Two downloads are queued straight through MainActivity, skipping the title screen.
        main.selectedDownloadContent(4, catalogue.selectDownloadItemById(41), false, null, false, null);
        main.selectedDownloadContent(4, catalogue.selectDownloadItemById(21), false, null, false, null);
        ContentDownloadService service = Robolectric.buildService(ContentDownloadService.class).create().get();
        // Both started intents go to one service instance with start ids 1 and 2, so the second
        // starts before the first has finished.
        service.onStartCommand(shadowOf(main.getApplication()).getNextStartedService(), 0, 1); // the second starts
        service.onStartCommand(shadowOf(main.getApplication()).getNextStartedService(), 0, 2); // before the first is in
        // Polls for up to 50 × 100 ms until both library rows exist.
        for (int i = 0; i < 50 && new LocalDatabaseHelper(main).selectAllLibrary().size() < 2; i++) {
            host.run(100);
        }
        assertEquals(4, row(main, 41).getType());
        assertEquals(4, row(main, 21).getType());
    }

    // ---- the app as a user drives it -------------------------------------------------------

    private MainActivity_ launch() {
        MainActivity_ main = (MainActivity_) host.launch();
        // The overlays are added to the first child of the content frame, so the listener goes
        // there.
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        root.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                // findViewById also matches the child itself, so an overlay counts whether
                // viewProgressCircle is its root or one of its descendants.
                if (child.findViewById(R.id.viewProgressCircle) != null) {
                    overlaysShown++;
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (child.findViewById(R.id.viewProgressCircle) != null) {
                    overlaysClosed++;
                }
            }
        });
        return main;
    }

    /** Download tab: finds the title under its school-level button and taps it. */
    private DownloadActivity_ openTitle(MainActivity_ main, int id) {
        // Tab 2 is the download tab.
        main.tabLayout.getTabAt(2).select();
        host.run(100);
        DownloadFragment_ fragment = fragment(main, DownloadFragment_.class);
        // Categories are tried in this order, and the first one that lists the id wins.
        RadioButton[] categories = {fragment.radioButtonCategoryHighSchool, fragment.radioButtonCategoryMiddleSchool,
                fragment.radioButtonCategoryElementary, fragment.radioButtonCategoryGeneral};
        for (RadioButton category : categories) {
            category.performClick();
            ExpandableListView list = fragment.downloadListView;
            DownloadListAdapter adapter = (DownloadListAdapter) list.getExpandableListAdapter();
            for (int g = 0; g < adapter.getGroupCount(); g++) {
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    if (adapter.getChild(g, c).getId() == id) {
                        list.expandGroup(g);
                        // performItemClick takes flat positions, which count group headers as
                        // well. If group 0 is collapsed and group 1 is expanded, child 2 of group
                        // 1 is at flat position 1 + 1 + 2 = 4.
                        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                        list.performItemClick(null, flat, 0);
                        // The cast fails with ClassCastException if the tap did not open the title
                        // screen.
                        return (DownloadActivity_) host.run(300);
                    }
                }
            }
        }
        // Reached when no category lists the id.
        throw new AssertionError("title " + id + " not listed");
    }

    private void download(MainActivity_ main, int id, int buttonId) {
        // buttonId picks which download the title screen starts: free, purchase or extra.
        openTitle(main, id).findViewById(buttonId).performClick();
        waitForDownload();
    }

    private void waitForDownload() {
        // Waits 300 ms for the service to start, then polls for up to 50 × 100 ms until it stops.
        // A service still running fails the test, and a last 100 ms lets the UI apply the finished
        // download.
        host.run(300);
        for (int i = 0; i < 50 && host.service(ContentDownloadService.class) != null; i++) {
            host.run(100);
        }
        assertNull(host.service(ContentDownloadService.class));
        host.run(100);
    }

    /** The library list is read again when MainActivity comes back (here from a title screen). */
    private void showLibraryAgain(MainActivity_ main) {
        // Title 12 serves only as a screen to close; returning to MainActivity makes it read the
        // library list again.
        openTitle(main, 12).findViewById(R.id.buttonClose).performClick();
        host.run(200);
    }

    private void tapLibraryRow(MainActivity_ main, int position) {
        main.tabLayout.getTabAt(1).select();
        host.run(100);
        ListView list = fragment(main, LibraryFragment_.class).listViewLibrary;
        // The adapter builds a fresh row view to pass as the clicked view, because the list may
        // have laid out no rows in the test.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    private PopupMenu openItemMenu(MainActivity_ main, int position) {
        main.tabLayout.getTabAt(1).select();
        host.run(100);
        ListView list = fragment(main, LibraryFragment_.class).listViewLibrary;
        // The option icon on a freshly built row opens the popup, and Robolectric keeps the latest
        // popup for the test to use.
        list.getAdapter().getView(position, null, list).findViewById(R.id.imageViewOption).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private List<String> libraryTitles(MainActivity_ main) {
        ListView list = fragment(main, LibraryFragment_.class).listViewLibrary;
        List<String> titles = new ArrayList<>();
        // With no adapter the loop does not run, so an empty library gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    private Activity waitFor(Class<? extends Activity> type) {
        // Polls for up to 30 × 100 ms; the failure message names whatever activity is on top
        // instead.
        for (int i = 0; i < 30 && !type.isInstance(host.top()); i++) {
            host.run(100);
        }
        assertTrue(String.valueOf(host.top()), type.isInstance(host.top()));
        return host.top();
    }

    private AlertDialog waitForAlertDialog() {
        // Polls for up to 30 × 100 ms for any alert dialog to appear.
        for (int i = 0; i < 30 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            host.run(100);
        }
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The message of the latest dialog (the title screen uses the support library's AlertDialog). */
    private String latestDialogMessage(Activity activity) {
        // ShadowDialog also sees the support library dialogs that the title screen uses, which
        // ShadowAlertDialog may not report.
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == null; i++) {
            host.run(100);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // One more run before reading, so the message text is set on the shown dialog.
        host.run(100);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static <T extends Fragment> T fragment(MainActivity_ main, Class<T> type) {
        // Returns the first attached fragment of the class, and fails if that tab's fragment has
        // not been created.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static Library row(Context context, int productId) {
        List<Library> rows = new LocalDatabaseHelper(context).selectByProductId(productId);
        // Exactly one row is required, so a duplicate row for a title fails every test that reads
        // it.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static String titleDir(Context context, String name) {
        // Gives files/<download directory>/<title name>, where each title's audio files are
        // written and which delete removes.
        return context.getFilesDir() + "/" + context.getString(R.string.download_files_save_directory) + "/" + name;
    }
}
