/*
 * Drives the app through a Host as a user would and checks the library group list, the player,
 * quick access and a title's information page. Most tests start with openOwned, which launches the
 * app, gets a title on the Download tab and opens it from the Library tab; openPlayer goes one
 * step further, into a group's tracks. Between actions, host.run moves the main looper and hands
 * on started activities, and runUntil polls a condition. A purchase added to
 * BillingClient.ownedPurchases before launch makes a paid title owned; tearDown clears it after
 * each test.
 */
package jp.co.valraro.sigmaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import jp.co.valraro.sigmaplayer.activity.DownloadActivity_;
import jp.co.valraro.sigmaplayer.activity.InformationActivity_;
import jp.co.valraro.sigmaplayer.activity.LibraryDetailActivity_;
import jp.co.valraro.sigmaplayer.activity.LibraryGroupActivity_;
import jp.co.valraro.sigmaplayer.activity.MainActivity_;
import jp.co.valraro.sigmaplayer.activity.QuickAccessActivity_;
import jp.co.valraro.sigmaplayer.model.DownloadItem;

/** Jobs 9-12: group list, player, quick access and information page of a downloaded title. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * openOwned finds titles by exact equality with each DownloadItem's name, so these strings
     * must match the listed names character for character.
     */
    private static final String TITLE_11 = "Word Master 1800";
    private static final String TITLE_12 = "Reading Drills 2";
    private static final String TITLE_21 = "Listening First Steps";

    /**
     * One Host per test; its constructor sets MediaPlayer's media info, so every seek bar maximum
     * below is a WAV length read from the file's header.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        // Clears Picasso's singleton, the owned purchases and any proxy route, so a purchase or
        // cut network in one test cannot reach the next.
        Host.reset();
    }

    @Test
    public void groupListShowsTheTypesGroupsAndOpensThePlayerAtTheFirstTrack() {
        LibraryGroupActivity_ group = openOwned(R.id.radioButtonCategoryMiddleSchool, TITLE_21, R.id.buttonFreeDownloadOutlet);
        ListView list = group.listViewAudioGroup;
        // a free title whose extra content is not bought: no "Bonus" group
        assertEquals(2, list.getAdapter().getCount());
        View part1 = list.getChildAt(0);
        View part2 = list.getChildAt(1);
        assertEquals("Part 1", text(part1, R.id.textViewName));
        // The first group has no title of its own, so its title view is gone and only the name
        // shows.
        assertEquals(View.GONE, part1.findViewById(R.id.textViewTitle).getVisibility());
        assertEquals("p.1", text(part1, R.id.textViewPageNumber));
        assertEquals("Numbers", text(part2, R.id.textViewTitle));
        assertEquals("p.3", text(part2, R.id.textViewPageNumber));

        // Opening the second group lands on track 04, so track numbers run across the whole title,
        // not per group.
        list.performItemClick(part2, 1, 0);
        Activity player = host.run(300);
        assertTrue(player instanceof LibraryDetailActivity_);
        assertEquals("Part 2", text(player, R.id.textViewName));
        assertEquals("04", text(player, R.id.textViewAudioTrack));
        assertEquals("One to ten", text(player, R.id.textViewAudioTitle));
    }

    @Test
    public void playerPlaysPausesSkipsSeeksPicksAndChangesSpeed() {
        LibraryDetailActivity_ p = openPlayer(R.id.radioButtonCategoryMiddleSchool, TITLE_21, R.id.buttonFreeDownloadOutlet, 0);
        assertEquals("01", text(p, R.id.textViewAudioTrack));
        assertEquals(0, highlighted(p));
        // The maximum is the file length in milliseconds: 2000 means two seconds of data at the
        // header's byte rate.
        assertEquals(2000, p.seekBarAudio.getMax()); // t21_01_n.wav

        p.toggleButtonPlayAndStop.performClick();
        host.run(700);
        // Only the sign is checked, because progress depends on how much wall-clock time the 700
        // ms run really took.
        int played = p.seekBarAudio.getProgress();
        assertTrue(String.valueOf(played), played > 0);
        p.toggleButtonPlayAndStop.performClick();
        host.run(600);
        int paused = p.seekBarAudio.getProgress();
        host.run(600);
        assertEquals(paused, p.seekBarAudio.getProgress());

        p.findViewById(R.id.buttonNextShort).performClick();
        // The player is paused, so progress shows the seek target: any progress plus 3000 is past
        // 2000, so it is held at 2000 - 500 = 1500.
        host.run(50);
        assertEquals(1500, p.seekBarAudio.getProgress()); // 3 s on, stops 500 ms before the end
        p.findViewById(R.id.buttonPrevShort).performClick();
        // Going back 3 s from 1500 would give -1500, which is held at 0.
        host.run(50);
        assertEquals(0, p.seekBarAudio.getProgress());
        // The listener is called directly with fromUser true, as a drag would; 1200 ms shows as
        // whole seconds, "0:01".
        shadowOf(p.seekBarAudio).getOnSeekBarChangeListener().onProgressChanged(p.seekBarAudio, 1200, true);
        host.run(50);
        assertEquals("0:01", text(p, R.id.textViewTimeProgress));

        // Picking a row also starts playback, as the checked button at the end of this block
        // shows.
        p.listViewAudio.performItemClick(null, 2, 0);
        host.run(300);
        assertEquals("03", text(p, R.id.textViewAudioTrack));
        assertEquals(2, highlighted(p));
        assertTrue(p.toggleButtonPlayAndStop.isChecked());
        p.findViewById(R.id.buttonPrev).performClick();
        host.run(300);
        assertEquals("02", text(p, R.id.textViewAudioTrack));
        assertEquals(1, highlighted(p));
        p.findViewById(R.id.buttonNext).performClick();
        host.run(300);
        assertEquals("03", text(p, R.id.textViewAudioTrack));

        // Changing speed loads another file for the same track: 750 ms at high and 1250 ms at
        // slow, against the normal file.
        p.findViewById(R.id.imageButtonPlaySpeed).performClick();
        pick(R.string.high);
        host.run(200);
        assertEquals(750, p.seekBarAudio.getMax()); // t21_03_h.wav
        p.findViewById(R.id.imageButtonPlaySpeed).performClick();
        pick(R.string.slow);
        host.run(200);
        assertEquals(1250, p.seekBarAudio.getMax()); // t21_03_s.wav
        assertTrue(p.toggleButtonPlayAndStop.isChecked());
    }

    @Test
    public void playModeDecidesWhatFollowsTheEndOfATrack() {
        LibraryDetailActivity_ p = openPlayer(R.id.radioButtonCategoryMiddleSchool, TITLE_21, R.id.buttonFreeDownloadOutlet, 0);
        p.findViewById(R.id.imageButtonPlaySpeed).performClick();
        pick(R.string.high); // 01: 1.5 s, 02: 1.875 s (page 1), 03: 0.75 s (page 2)
        host.run(100);
        // Set directly so that each play mode below starts from a stopped player.
        p.toggleButtonPlayAndStop.setChecked(false);

        playMode(p, R.string.track);
        p.toggleButtonPlayAndStop.performClick();
        // Track mode stops after 01 alone (1.5 s at high speed), well inside the 4 s limit.
        assertTrue(runUntil(() -> !p.toggleButtonPlayAndStop.isChecked(), 4000));
        assertEquals("01", text(p, R.id.textViewAudioTrack));

        playMode(p, R.string.page);
        p.toggleButtonPlayAndStop.performClick();
        // Page 1 holds 01 and 02: 1.5 + 1.875 = 3.375 s of playing, then the player stops on 02.
        assertTrue(runUntil(() -> !p.toggleButtonPlayAndStop.isChecked(), 6000));
        assertEquals("02", text(p, R.id.textViewAudioTrack)); // 03 is on the next page

        playMode(p, R.string.continuous);
        p.toggleButtonPlayAndStop.performClick();
        assertTrue(runUntil(() -> "03".equals(text(p, R.id.textViewAudioTrack)), 4000));
        assertTrue(runUntil(() -> !p.toggleButtonPlayAndStop.isChecked(), 3000)); // the last track
    }

    @Test
    public void leavingWhilePlayingAsksToStopFirst() {
        LibraryDetailActivity_ p = openPlayer(R.id.radioButtonCategoryMiddleSchool, TITLE_21, R.id.buttonFreeDownloadOutlet, 0);
        p.toggleButtonPlayAndStop.performClick();
        host.run(200);
        // Sent through dispatchKeyEvent rather than host.back(), so the activity's own key
        // handling sees it and can ask first.
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(p.getString(R.string.confirm_sound_stop_to_prev), text(dialog.getWindow().getDecorView(), android.R.id.message));
        // The negative answer keeps playing, and the player stays on top of the stack.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(100);
        assertEquals(p, host.top());
        // The navigation's back button asks the same question; the positive answer stops the sound
        // and returns to the group list.
        p.navigationFragment.getView().findViewById(R.id.buttonContentBack).performClick();
        host.run(100);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.run(300) instanceof LibraryGroupActivity_);
    }

    @Test
    public void noSoundWhenTheChosenSpeedHasNoFile() {
        // Must be added before launch so the title shows as bought and its purchase-version button
        // is used.
        BillingClient.ownedPurchases.add(new Purchase("title11_full", "token11"));
        LibraryDetailActivity_ p = openPlayer(R.id.radioButtonCategoryHighSchool, TITLE_11, R.id.buttonPurchaseVersionOutlet, 1);
        // Row 2 of group 1 is track 06, whose slow file is absent.
        p.listViewAudio.performItemClick(null, 2, 0);
        host.run(200);
        assertEquals("06", text(p, R.id.textViewAudioTrack));
        p.findViewById(R.id.imageButtonPlaySpeed).performClick();
        pick(R.string.slow);
        host.run(100);
        assertEquals(p.getString(R.string.no_sound), ShadowToast.getTextOfLatestToast());
        assertFalse(p.toggleButtonPlayAndStop.isChecked());
        // With no file loaded the seek bar has no length, so its maximum falls to 0.
        assertEquals(0, p.seekBarAudio.getMax());
    }

    @Test
    public void quickAccessFindsACdTrackOrAPageAndOpensThePlayer() {
        BillingClient.ownedPurchases.add(new Purchase("title12_full", "token12"));
        LibraryGroupActivity_ group = openOwned(R.id.radioButtonCategoryHighSchool, TITLE_12, R.id.buttonPurchaseVersionOutlet);
        group.navigationFragment.buttonContentMenu.performClick();
        pick(R.string.quick_access);
        Activity q = host.run(300);
        assertTrue(q instanceof QuickAccessActivity_);
        assertEquals(TITLE_12, text(q, R.id.textViewNavigationTitle));
        // Digits are typed on the keypad's buttons, found by tag; "23" shows as "2-3".
        keys(q, "23");
        assertEquals("2-3", text(q, R.id.textViewNumber));
        q.findViewById(R.id.buttonGo).performClick();
        assertEquals(q.getString(R.string.confirm_track_number), ShadowToast.getTextOfLatestToast());
        // Delete removes the last digit: "23" becomes "2", and typing 1 gives "21", which opens
        // track 2-01.
        q.findViewById(R.id.imageViewDelete).performClick();
        keys(q, "1");
        q.findViewById(R.id.buttonGo).performClick();
        LibraryDetailActivity_ p = (LibraryDetailActivity_) host.run(300);
        assertEquals("2-01", text(p, R.id.textViewAudioTrack));
        assertEquals("Dinner", text(p, R.id.textViewAudioTitle));

        // from the player, while it plays: confirm, then by page
        p.toggleButtonPlayAndStop.performClick();
        host.run(200);
        p.navigationFragment.buttonContentMenu.performClick();
        pick(R.string.quick_access);
        host.run(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(p.getString(R.string.confirm_sound_stop_to_quick_access), text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        q = host.run(300);
        assertTrue(q instanceof QuickAccessActivity_);
        ((QuickAccessActivity_) q).radioButtonInputModePage.performClick();
        keys(q, "9");
        q.findViewById(R.id.buttonGo).performClick();
        assertEquals(q.getString(R.string.confirm_page_number), ShadowToast.getTextOfLatestToast());
        q.findViewById(R.id.imageViewDelete).performClick();
        keys(q, "6");
        q.findViewById(R.id.buttonGo).performClick();
        p = (LibraryDetailActivity_) host.run(300);
        assertEquals("1-03", text(p, R.id.textViewAudioTrack));
        assertEquals("Lunch", text(p, R.id.textViewAudioTitle));
    }

    @Test
    public void quickAccessWithoutTrackSearchTakesPagesOnly() {
        LibraryGroupActivity_ group = openOwned(R.id.radioButtonCategoryGeneral, "Travel Phrases", R.id.buttonFreeDownloadOutlet);
        group.navigationFragment.buttonContentMenu.performClick();
        pick(R.string.quick_access);
        QuickAccessActivity_ q = (QuickAccessActivity_) host.run(300);
        // This title has no track search, so the track mode is disabled and page mode is checked
        // from the start.
        assertFalse(q.radioButtonInputModeTrack.isEnabled());
        assertTrue(q.radioButtonInputModePage.isChecked());
        keys(q, "2");
        q.findViewById(R.id.buttonGo).performClick();
        Activity p = host.run(300);
        assertEquals("Check-in", text(p, R.id.textViewAudioTitle));
        assertEquals("p.2", text(p, R.id.textViewPageNumber));
    }

    @Test
    public void informationItemOpensTheTitlesInfoPage() {
        LibraryGroupActivity_ group = openOwned(R.id.radioButtonCategoryMiddleSchool, TITLE_21, R.id.buttonFreeDownloadOutlet);
        group.navigationFragment.buttonContentMenu.performClick();
        pick(R.string.information);
        Activity info = host.run(300);
        assertTrue(info instanceof InformationActivity_);
        // Robolectric's WebView only records the URL, so the check is on the address built from
        // the content server port.
        assertEquals("http://127.0.0.1:" + Host.CONTENT_SERVER_PORT + "/info/21.html",
                shadowOf((WebView) info.findViewById(R.id.webViewInformation)).getLastLoadedUrl());
    }

    /** As a user: from the app's start, gets the title on the Download tab, opens it on the Library tab. */
    private LibraryGroupActivity_ openOwned(int category, String name, int outlet) {
        // launch() waits for the content server to accept connections, then runs the app for 1.5
        // s.
        MainActivity_ main = (MainActivity_) host.launch();
        // Page 2 of the pager is the Download tab and page 1 the Library tab.
        main.viewPager.setCurrentItem(2);
        main.findViewById(category).performClick();
        host.run(100);
        ExpandableListView list = main.findViewById(R.id.downloadListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (name.equals(((DownloadItem) adapter.getChild(g, c)).getName())) {
                    // The group is expanded first, so the child has a flat list position and a row
                    // to click.
                    list.expandGroup(g);
                    host.run(50);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                }
            }
        }
        Activity title = host.run(300);
        assertTrue(title instanceof DownloadActivity_);
        title.findViewById(outlet).performClick();
        ListView library = main.findViewById(R.id.listViewLibrary);
        // Getting the title can take time: waits up to 10 s for the app to return to the main
        // screen with a non-empty library list.
        assertTrue(runUntil(() -> host.top() == main && library.getAdapter() != null && library.getAdapter().getCount() > 0, 10000));
        main.viewPager.setCurrentItem(1);
        // The first row of the library is opened, which in these tests holds the title just got.
        library.performItemClick(null, 0, 0);
        assertTrue(runUntil(() -> host.top() instanceof LibraryGroupActivity_, 3000));
        return (LibraryGroupActivity_) host.top();
    }

    private LibraryDetailActivity_ openPlayer(int category, String name, int outlet, int group) {
        // The group's index is also its row; the player opens at that group's first track.
        openOwned(category, name, outlet).listViewAudioGroup.performItemClick(null, group, 0);
        return (LibraryDetailActivity_) host.run(300);
    }

    /**
     * Checks only after each 100 ms run, so it can overshoot the limit by about one run; false
     * means the condition never held in time.
     */
    private boolean runUntil(BooleanSupplier condition, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            host.run(100);
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    private void playMode(LibraryDetailActivity_ p, int mode) {
        p.findViewById(R.id.imageButtonPlayMode).performClick();
        pick(mode);
    }

    /**
     * Takes the most recent popup, so it must follow the click that shows the menu; the listener
     * is called with the item as a tap would.
     */
    private static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    private static void keys(Activity keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            // findViewWithTag gives null for a digit with no button, so an unknown digit fails
            // here.
            keypad.getWindow().getDecorView().findViewWithTag(String.valueOf(digit)).performClick();
        }
    }

    /** The row of the track list drawn in the selected colour. */
    private static int highlighted(LibraryDetailActivity_ p) {
        // A row counts as selected when its background colour equals the selected colour; rows
        // without a ColorDrawable background make the cast fail.
        int selected = p.getColor(R.color.audio_list_item_selected_color);
        for (int i = 0; i < p.listViewAudio.getChildCount(); i++) {
            if (((ColorDrawable) p.listViewAudio.getChildAt(i).getBackground()).getColor() == selected) {
                // The child index plus the first visible position gives the adapter position; -1
                // means no visible row is selected.
                return p.listViewAudio.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // Fails if the id is absent or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
