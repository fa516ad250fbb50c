/*
 * Drives the app under Robolectric the way a user would, to check three things: restoring
 * purchases, opening titles from http and sigma-app links, and the about and privacy policy
 * screens. Each test starts the app with host.launch and taps views, popup menus and dialogs. It
 * then calls host.run with a number of milliseconds and casts the activity that call returns to
 * the screen it expects next. Purchases come from the billing stub's static ownedPurchases list,
 * so tests add to it before opening the restore screen. Titles are owned by downloading free ones,
 * and the outcome is read back through LocalDatabaseHelper.
 */
package jp.co.valraro.sigmaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import jp.co.valraro.sigmaplayer.activity.AboutAppActivity_;
import jp.co.valraro.sigmaplayer.activity.DownloadActivity_;
import jp.co.valraro.sigmaplayer.activity.LibraryDetailActivity_;
import jp.co.valraro.sigmaplayer.activity.MainActivity_;
import jp.co.valraro.sigmaplayer.activity.PrivacyPolicyActivity_;
import jp.co.valraro.sigmaplayer.activity.RestoreActivity_;
import jp.co.valraro.sigmaplayer.activity.SplashActivity;
import jp.co.valraro.sigmaplayer.application.Player;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;
import jp.co.valraro.sigmaplayer.model.DownloadItem;

/** Jobs 19-21: restore purchases, deep links on the splash screen, about and privacy policy. */
@RunWith(RobolectricTestRunner.class)
public class RestoreAndLinksTest {
    /**
     * Base of the http links under test; a suffix such as 21-01 is appended, where 21 is the
     * product id the player is later asserted to show.
     */
    private static final String LINK = "http://127.0.0.1:" + Host.CONTENT_SERVER_PORT + "/link/";

    /**
     * JUnit makes a new test instance for every test method, so each test gets its own Host.
     */
    private final Host host = new Host();

    /**
     * JUnit runs this after every test, even a failed one, so Host's static state is reset each
     * time.
     */
    @After
    public void tearDown() {
        Host.reset();
    }

    // ---- job 19: restore purchases ----

    @Test
    public void restoreListsPurchasesAndDownloadsOne() {
        // Two owned skus give two rows; the first row is expected to be title 11, the one named
        // Word Master 1800 elsewhere in these tests.
        BillingClient.ownedPurchases.add(new Purchase("title11_full", "token11"));
        BillingClient.ownedPurchases.add(new Purchase("title21_extra", "token21"));
        RestoreActivity_ restore = (RestoreActivity_) menu(host.launch(), R.string.restore);
        ListView list = restore.listViewRestore;
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Word Master 1800", ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Vocabulary", ((TextView) row.findViewById(R.id.textViewGenre)).getText().toString());
        row.findViewById(R.id.buttonRestore).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The expected message is confirm_restore filled with the first row's audio data capacity,
        // read from its DownloadItem rather than written as a number.
        int megabytes = ((DownloadItem) list.getAdapter().getItem(0)).getAudioDataCapacity();
        assertEquals(restore.getString(R.string.confirm_restore, megabytes), shadowOf(confirm).getMessage().toString());
        // A one-element array lets the anonymous listener set a flag the test reads later. The
        // listener marks whether any view added next to the list contains viewProgressCircle. It
        // must be installed before the positive click, or the progress view would be added unseen.
        final boolean[] progress = new boolean[1];
        ((ViewGroup) restore.listViewRestore.getParent()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                progress[0] |= child.findViewById(R.id.viewProgressCircle) != null;
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog done = confirm;
        // Polls until a dialog other than the confirmation is the latest one, up to 100 rounds of
        // host.run(100); if none appears, done stays the confirmation and the message check fails.
        for (int i = 0; i < 100 && done == confirm; i++) {
            done = ShadowAlertDialog.getLatestAlertDialog();
            host.run(100);
        }
        assertTrue(progress[0]);
        assertEquals(restore.getString(R.string.complete_download), shadowOf(done).getMessage().toString());
        // One restored title means exactly one library row.
        assertEquals(1, new LocalDatabaseHelper(restore).selectAllLibrary().size());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(200);
        // The row is rebuilt from the adapter so its views show the state after the restore.
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.buttonRestore).getVisibility());
        restore.navigationFragment.getView().findViewById(R.id.buttonContentBack).performClick();
        assertTrue(host.run(300) instanceof MainActivity_);
    }

    @Test
    public void restoreWithoutPurchasesSaysSo() {
        RestoreActivity_ restore = (RestoreActivity_) menu(host.launch(), R.string.restore);
        assertEquals(restore.getString(R.string.no_purchase_history), ShadowToast.getTextOfLatestToast());
        assertEquals(0, restore.listViewRestore.getCount());
    }

    @Test
    public void restoreOfflineTellsTheNetworkIsDown() {
        BillingClient.ownedPurchases.add(new Purchase("title11_full", "token11"));
        RestoreActivity_ restore = (RestoreActivity_) menu(host.launch(), R.string.restore);
        ConnectivityManager network = (ConnectivityManager) restore.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The list was filled while the network was still up; clearing the active network only now
        // makes the restore click itself meet no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        restore.listViewRestore.getAdapter().getView(0, null, restore.listViewRestore)
                .findViewById(R.id.buttonRestore).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(300);
        assertEquals(restore.getString(R.string.can_not_connect_to_the_network), ShadowToast.getTextOfLatestToast());
    }

    // ---- job 20: deep links ----

    @Test
    public void httpLinkToSecondOwnedTitleOpensPlayerThere() {
        MainActivity_ main = (MainActivity_) host.launch();
        // the library lists the newest first: the linked title is second
        own(main, R.id.radioButtonCategoryMiddleSchool, 1); // Listening First Steps (21)
        own(main, R.id.radioButtonCategoryGeneral, 2); // Travel Phrases (41)
        Host.setTimestamp(main, 41, "2100-01-01 00:00:00"); // newer, even when both came within a second
        // Checks the library order before the link is opened, so a failure here points at the
        // order rather than at link handling.
        assertEquals(21, new LocalDatabaseHelper(main).selectAllLibrary().get(1).getProductId());
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "21-01")));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // A link to an owned title asks a question with two items; item 0 opens the player.
        assertEquals(Arrays.asList(main.getString(R.string.alert_item1), main.getString(R.string.alert_item2)),
                Arrays.asList(shadowOf(question).getItems()));
        shadowOf(question).clickOnItem(0);
        LibraryDetailActivity_ player = (LibraryDetailActivity_) host.run(800);
        assertEquals("Listening First Steps", player.navigationFragment.textViewNavigationTitle.getText().toString());
        assertEquals("Sounds", player.textViewAudioTitle.getText().toString());
        assertEquals(21, player.productId);
        // The private field player is read by reflection to prove playback has started.
        assertTrue(((Player) ReflectionHelpers.getField(player, "player")).isPlaying());
    }

    @Test
    public void sameDayChoiceOpensPlayerWithoutAskingAgain() {
        MainActivity_ main = (MainActivity_) host.launch();
        own(main, R.id.radioButtonCategoryMiddleSchool, 1);
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "21-01")));
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(question).clickOnItem(0);
        host.run(800);
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "21-01")));
        host.run(500);
        assertTrue(host.top() instanceof LibraryDetailActivity_);
        // With no new dialog, the latest dialog is still the first question, already dismissed by
        // the click, so isShowing being false shows no second question was made.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // not asked again
    }

    @Test
    public void sigmaAppLinkToTitleNotOwnedOffersDownloadOrWebsite() {
        MainActivity_ main = (MainActivity_) host.launch();
        host.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("sigma-app://play?contentId=11&audioId=4&webUrl=http://127.0.0.1/web/11-04.html")));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList(main.getString(R.string.alert_qr_download), main.getString(R.string.alert_qr_url)),
                Arrays.asList(shadowOf(offer).getItems()));
        // Item 0 of the offer opens the download screen for contentId 11.
        shadowOf(offer).clickOnItem(0);
        DownloadActivity_ title = (DownloadActivity_) host.run(500);
        assertEquals("Word Master 1800", title.textViewTitle.getText().toString());
    }

    @Test
    public void linksToNothingLeaveTheSplash() {
        host.launch();
        // The explicit component sends this https intent straight to SplashActivity instead of
        // depending on intent-filter matching.
        Intent secure = new Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/link/21-01"));
        secure.setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        assertTrue(host.launch(secure) instanceof MainActivity_); // another scheme: a toast, then the app
        assertEquals("URLが正しくありません", ShadowToast.getTextOfLatestToast());
        // Non-numeric ids and the ids 99 and 999 must each still end on MainActivity_; the link is
        // the assertion message, so a failure names it.
        for (String link : Arrays.asList("sigma-app://play?contentId=x&audioId=4", "sigma-app://play?contentId=99&audioId=4",
                "sigma-app://play?contentId=11&audioId=x", "sigma-app://play?contentId=11&audioId=999")) {
            assertTrue(link, host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))) instanceof MainActivity_);
        }
    }

    // ---- job 21: about the app, privacy policy ----

    @Test
    public void aboutAndPrivacyPolicyShowAndCloseWithBack() {
        MainActivity_ main = (MainActivity_) host.launch();
        AboutAppActivity_ about = (AboutAppActivity_) menu(main, R.string.about_app);
        assertEquals(BuildConfig.VERSION_NAME, about.textViewVersion.getText().toString());
        assertEquals(main.getString(R.string.about_app), about.navigationFragment.textViewNavigationTitle.getText().toString());
        // host.back is expected to return to the same MainActivity_ instance, not a new one.
        assertSame(main, host.back());
        PrivacyPolicyActivity_ policy = (PrivacyPolicyActivity_) menu(main, R.string.privacy_policy);
        assertEquals(main.getString(R.string.privacy_policy_url), shadowOf(policy.webViewPrivacyPolicy).getLastLoadedUrl());
        assertSame(main, host.back());
    }

    /** Picks an item of the header's settings menu. */
    private Activity menu(Activity activity, int item) {
        activity.findViewById(R.id.buttonSetting).performClick();
        // performIdentifierAction looks up a menu item by its id, and callers pass string resource
        // ids such as R.string.restore, so the menu items must use those as their ids.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        return host.run(500);
    }

    /** Downloads a free title from the Download tab as a user does: category, title, free download. */
    private void own(MainActivity_ main, int category, int count) {
        // Tab index 2 is the Download tab.
        main.tabLayout.getTabAt(2).select();
        host.run(100);
        main.findViewById(category).performClick();
        ExpandableListView list = main.findViewById(R.id.downloadListView);
        // With group 0 expanded, flat position 0 is the group header and position 1 its first
        // child, so the first title of the category is clicked.
        list.expandGroup(0);
        list.performItemClick(null, 1, 0);
        DownloadActivity_ title = (DownloadActivity_) host.run(300);
        title.buttonFreeDownloadOutlet.performClick();
        LocalDatabaseHelper library = new LocalDatabaseHelper(main);
        // count is the total library size expected, so a second call passes 2; polls up to 100
        // rounds of 100 ms, then runs 300 ms more before asserting.
        for (int i = 0; i < 100 && library.selectAllLibrary().size() < count; i++) {
            host.run(100);
        }
        host.run(300);
        assertEquals(count, library.selectAllLibrary().size());
    }
}
