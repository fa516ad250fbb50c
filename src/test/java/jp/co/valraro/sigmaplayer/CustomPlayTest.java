/*
 * Robolectric tests of the paid custom-play flow, run through Host and the static
 * BillingClient.ownedPurchases list. Each test drives screens with clicks, popup menu picks and
 * synthetic touch events. Helpers wait for the wanted activity or dialog by making bounded series
 * of host.run calls, then fail. A purchase comes either from ownedPurchases or from storePurchase,
 * which writes the purchase flag straight into preferences. openPlayer installs a media info
 * provider that notes each clip's file name and start time, and the player test uses those to
 * check order and gaps.
 */
package jp.co.valraro.sigmaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static jp.co.valraro.sigmaplayer.application.CustomPlayType.English;
import static jp.co.valraro.sigmaplayer.application.CustomPlayType.Example;
import static jp.co.valraro.sigmaplayer.application.CustomPlayType.Japanese;
import static jp.co.valraro.sigmaplayer.application.CustomPlayType.Repeat;
import static jp.co.valraro.sigmaplayer.application.CustomPlayType.Space;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.co.valraro.sigmaplayer.activity.CustomSettingActivity_;
import jp.co.valraro.sigmaplayer.activity.DownloadActivity_;
import jp.co.valraro.sigmaplayer.activity.LibraryDetailActivity_;
import jp.co.valraro.sigmaplayer.activity.LibraryGroupActivity_;
import jp.co.valraro.sigmaplayer.activity.MainActivity_;
import jp.co.valraro.sigmaplayer.activity.VocabularyAccessActivity_;
import jp.co.valraro.sigmaplayer.activity.VocabularyBuyActivity_;
import jp.co.valraro.sigmaplayer.activity.VocabularyDetailActivity_;
import jp.co.valraro.sigmaplayer.adapter.DownloadListAdapter;
import jp.co.valraro.sigmaplayer.application.Action;
import jp.co.valraro.sigmaplayer.application.CustomPlayType;
import jp.co.valraro.sigmaplayer.application.PlayModeCustom;
import jp.co.valraro.sigmaplayer.application.Setting;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;
import jp.co.valraro.sigmaplayer.fragment.NavigationContentMenuFragment;
import jp.co.valraro.sigmaplayer.model.Vocabulary;
import jp.co.valraro.sigmaplayer.view.CustomTypeBlockSettingAreaView;
import jp.co.valraro.sigmaplayer.utils.Utils;

/** Jobs 13-18: custom play gate, buy screen, setting editor, vocabulary download, range, player. */
@RunWith(RobolectricTestRunner.class)
public class CustomPlayTest {
    private final Host host = new Host();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * played and starts grow together, one entry per clip, so played[i] and starts[i] describe the
     * same clip. Both are synchronized because the player's callbacks add to them.
     */
    private final List<String> played = Collections.synchronizedList(new ArrayList<String>());
    private final List<Long> starts = Collections.synchronizedList(new ArrayList<Long>());

    @After
    public void clearPurchases() {
        Host.reset();
    }

    /** Job 13: unpaid: offline toast, online the Play query and then the buy screen. */
    @Test
    public void gateAsksPlayThenOpensBuyScreen() {
        Activity main = host.launch();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the gate must toast and leave the main screen in front.
        shadowOf(cm).setActiveNetworkInfo(null);
        headerMenu(main, R.string.custom_play_setting);
        assertEquals(app.getString(R.string.can_not_connect_to_the_network), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof MainActivity_);

        shadowOf(cm).setActiveNetworkInfo(online);
        headerMenu(main, R.string.custom_play_setting);
        // Online and unpaid, the gate opens the buy screen, with no progress showing and no
        // purchase stored.
        assertTrue(host.run(300) instanceof VocabularyBuyActivity_);
        assertFalse(Utils.isShowingProgress(main));
        assertFalse(new Setting(app).isPurchasedCustomPlay());

        host.back();
        storePurchase(); // a paying user's stored purchase: straight to the setting screen
        headerMenu(main, R.string.custom_play_setting);
        assertTrue(host.run(300) instanceof CustomSettingActivity_);
    }

    /** Job 14: description page, Buy through Play (unpaid), a refused licence code. */
    @Test
    public void buyScreenStaysLockedWhenUnpaidOrRefused() {
        Activity main = host.launch();
        headerMenu(main, R.string.custom_play_setting);
        VocabularyBuyActivity_ buy = (VocabularyBuyActivity_) host.run(300);
        // The buy screen's web view loads the description_url resource.
        assertEquals(app.getString(R.string.description_url), shadowOf(buy.webViewDescription).getLastLoadedUrl());

        // Buying with nothing owned in Play leaves the purchase unset and the progress hidden.
        buy.buttonBuy.performClick();
        host.run(300);
        assertFalse(Utils.isShowingProgress(buy));
        assertFalse(new Setting(app).isPurchasedCustomPlay());

        // An unknown licence code brings up license_error_message and keeps the buy screen in
        // front.
        buy.editTextLicense.setText("NOSUCH1");
        buy.findViewById(R.id.buttonDone).performClick();
        dialog(R.string.license_error_message);
        assertFalse(Utils.isShowingProgress(buy));
        assertFalse(new Setting(app).isPurchasedCustomPlay());
        assertTrue(host.top() instanceof VocabularyBuyActivity_);
    }

    /** Job 15: drag blocks, repeat rule, delete with the repeat confirmation, save, unsaved back, switch. */
    @Test
    public void settingEditorBuildsAndSavesTheOrder() {
        // Owned in Play before launch, so the gate stores the purchase and opens the editor.
        BillingClient.ownedPurchases.add(new Purchase(app.getString(R.string.feature_custom_player), "token-custom"));
        Activity main = host.launch();
        headerMenu(main, R.string.custom_play_setting);
        CustomSettingActivity_ editor = (CustomSettingActivity_) host.run(300);
        assertTrue(new Setting(app).isPurchasedCustomPlay());
        CustomTypeBlockSettingAreaView slots = editor.customTypeBlockSettingAreaView;

        // Dropping Repeat on slot 1 after the English in slot 0 gives English, Repeat, then None
        // up to CUSTOM_PLAY_ITEM_MAX.
        drag(editor, editor.blockRepeatImageView, 1);
        assertEquals(types(English, Repeat), slots.getCustomPlayTypeList());
        slots.getChildAt(1).performLongClick(); // slot 1's block: delete mode
        slots.getChildAt(20).performClick(); // its delete button
        // Deleting a Repeat block asks first. Confirming leaves the slot area empty.
        answer(dialog(R.string.confirm_delete_repeat), DialogInterface.BUTTON_POSITIVE);
        assertTrue(slots.isEmptyBlock());
        // Counts the drag area's children before the tap, to show that the tap adds no dragged
        // copy.
        int blocks = editor.movableBlockAreaView.getChildCount();
        touch(editor, MotionEvent.ACTION_DOWN, center(editor.blockRepeatImageView)); // a tap leaves delete mode
        touch(editor, MotionEvent.ACTION_UP, center(editor.blockRepeatImageView));
        host.run(800);
        assertEquals(CustomTypeBlockSettingAreaView.Status.Normal, slots.getStatus());
        assertEquals(blocks, editor.movableBlockAreaView.getChildCount()); // and drags nothing

        // Saving an empty order is refused with no_exists_audio_block.
        editor.findViewById(R.id.buttonSave).performClick();
        answer(dialog(R.string.no_exists_audio_block), DialogInterface.BUTTON_POSITIVE);
        // Repeat in slot 0 breaks the repeat rule and is refused with repeat_setting_error.
        drag(editor, editor.blockRepeatImageView, 0);
        answer(dialog(R.string.repeat_setting_error), DialogInterface.BUTTON_POSITIVE);
        // Japanese dropped on slot 3 lands in slot 0, and Example on slot 1 follows it, so blocks
        // fill from the front.
        drag(editor, editor.blockJapaneseImageView, 3);
        drag(editor, editor.blockExampleImageView, 1);
        assertEquals(types(Japanese, Example), slots.getCustomPlayTypeList());

        // Back with unsaved changes asks first. The negative answer keeps the editor open.
        editor.findViewById(R.id.buttonContentBack).performClick();
        answer(dialog(R.string.no_save_confirm), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(host.top() == editor);
        editor.findViewById(R.id.buttonSave).performClick();
        answer(dialog(R.string.save_complete), DialogInterface.BUTTON_POSITIVE);
        // After saving, setting index 0 holds the new order.
        assertEquals(types(Japanese, Example), new Setting(app).getCustomSetting(0));

        // Menu item 1 switches to the second setting, titled with 2, whose order is English then
        // Japanese.
        pick(editor.navigationContentMenuFragment.popupMenu, 1);
        assertEquals(app.getString(R.string.play_range_setting, 2), editor.navigationContentMenuFragment.textViewNavigationTitle.getText().toString());
        assertEquals(types(English, Japanese), slots.getCustomPlayTypeList());
    }

    /** Job 16: confirm, download, timestamp, range screen; then at once; then the update from the player. */
    @Test
    public void vocabularyDownloadsOnceThenOffersUpdates() {
        LibraryGroupActivity_ group = ownTitle11Sample();
        contentMenu(group.navigationFragment, R.string.custom_play); // not bought yet
        assertTrue(host.run(300) instanceof VocabularyBuyActivity_);
        host.back();
        // With the flag stored, custom play asks before downloading, with the audio size in the
        // message, then reports completion and opens the range screen.
        storePurchase();
        contentMenu(group.navigationFragment, R.string.custom_play);
        answer(dialog(app.getString(R.string.confirm_download_custom_audio, group.downloadItem.getVocabularyAudioDataCapacity())),
                DialogInterface.BUTTON_POSITIVE);
        answer(dialog(R.string.complete_download), DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.run(300) instanceof VocabularyAccessActivity_);
        // The download sent at least one DOWNLOAD_PROGRESS broadcast.
        assertTrue(sent(Action.DOWNLOAD_PROGRESS));
        // Product 11's library row gets a vocabulary timestamp, and an example clip is saved in
        // the vocab11 folder.
        assertNotNull(new LocalDatabaseHelper(app).selectByProductId(11).get(0).getVocabularyTimestamp());
        assertTrue(new File(Utils.getDownloadFilesSaveDirectory(app, "vocab11"), "v11_012_ex.wav").isFile());

        assertTrue(host.back() == group);
        // With a timestamp present, the range screen opens without a dialog.
        contentMenu(group.navigationFragment, R.string.custom_play);
        assertTrue(waitFor(VocabularyAccessActivity_.class) != null);
        host.back();

        // Position 0 opens the player for the first group.
        group.listViewAudioGroup.performItemClick(null, 0, 0);
        LibraryDetailActivity_ player = waitFor(LibraryDetailActivity_.class);
        try (SQLiteDatabase db = new LocalDatabaseHelper(app).getWritableDatabase()) {
            db.execSQL("UPDATE my_library SET vocabulary_timestamp = '2000-01-01 00:00:00'"); // fetched long ago
        }
        // From the player, an old timestamp offers an update. Afterwards the stored timestamp is
        // replaced.
        contentMenu(player.navigationFragment, R.string.custom_play);
        answer(dialog(R.string.update_information), DialogInterface.BUTTON_POSITIVE);
        answer(dialog(R.string.complete_download), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(VocabularyAccessActivity_.class) != null);
        assertFalse(new LocalDatabaseHelper(app).selectByProductId(11).get(0).getVocabularyTimestamp().startsWith("2000"));
    }

    /** Job 17: keypad and delete, range_invalid, not-found toasts, page mode, Go opens the player. */
    @Test
    public void rangeScreenChecksTheRangeAndOpensThePlayer() {
        VocabularyAccessActivity_ range = openRangeScreen();
        // Start 5 and end 2 is a reversed range and is refused with range_invalid.
        type(range, range.textViewStart, "5");
        type(range, range.textViewEnd, "2");
        range.buttonGo.performClick();
        answer(dialog(R.string.range_invalid), DialogInterface.BUTTON_POSITIVE);
        // The delete key removes the end field's digit, which leaves Go disabled.
        range.findViewById(R.id.imageViewDelete).performClick();
        assertFalse(range.buttonGo.isEnabled());
        // Each field takes at most four digits, so typing 12345 keeps 1234.
        type(range, range.textViewEnd, "12345");
        assertEquals("1234", range.textViewEnd.getText().toString());
        type(range, range.textViewStart, "00"); // start 500
        // A range of 500 to 1234 is refused with the confirm_vocabulary_number toast.
        range.buttonGo.performClick();
        assertEquals(app.getString(R.string.confirm_vocabulary_number), ShadowToast.getTextOfLatestToast());

        // Switching to page mode clears the start field.
        range.radioButtonInputModePage.performClick();
        assertEquals("", range.textViewStart.getText().toString());
        type(range, range.textViewStart, "9");
        type(range, range.textViewEnd, "9");
        // Page 9 to 9 is refused with confirm_page_number.
        range.buttonGo.performClick();
        assertEquals(app.getString(R.string.confirm_page_number), ShadowToast.getTextOfLatestToast());
        // Each field is selected and cleared with a delete control before new digits are typed.
        range.textViewStart.performClick();
        range.findViewById(R.id.imageViewDeleteWrapper).performClick();
        type(range, range.textViewStart, "2");
        range.textViewEnd.performClick();
        range.findViewById(R.id.imageViewDelete).performClick();
        type(range, range.textViewEnd, "3");
        range.buttonGo.performClick();
        VocabularyDetailActivity_ player = waitFor(VocabularyDetailActivity_.class);
        // Pages 2 to 3 hold 6 words, and the player shows that count.
        assertEquals("p.2 〜 p.3", player.textViewName.getText().toString());
        assertEquals("6", player.textViewVocabularyCount.getText().toString());
    }

    /** Job 18: the clips and pauses of the chosen setting in order, word after word; prev/next/row; leaving asks. */
    @Test
    public void vocabularyPlayerPlaysTheCustomOrder() {
        new Setting(app).setCustomSetting(0, types(English, Space, Japanese, Repeat)); // saved earlier in the editor
        VocabularyDetailActivity_ player = openPlayer("1", "2");
        // Starts playback from word 1 with the order English, Space, Japanese, Repeat.
        player.toggleButtonPlayAndStop.performClick();
        // Waits up to 100 runs until three clips have started and the index shows word 2.
        for (int i = 0; i < 100 && (played.size() < 3 || !"2".equals(player.textViewCurrentVocabularyIndex.getText().toString())); i++) {
            host.run(100); // the space and repeat timers' thread hands the word change to the UI thread
        }
        // Space and Repeat start no clip of their own, so the third clip noted is word 2's
        // English.
        assertEquals(Arrays.asList("v11_001_en.wav", "v11_001_ja.wav", "v11_002_en.wav"), new ArrayList<>(played));
        long ja = clipStart("v11_001_ja.wav");
        // Gaps are differences of currentTimeMillis readings taken when each clip was noted.
        assertTrue("space", ja - clipStart("v11_001_en.wav") >= 300);
        assertTrue("repeat: 1.5 times the clip", clipStart("v11_002_en.wav") - ja >= 1350);
        assertEquals("2", player.textViewCurrentVocabularyIndex.getText().toString());

        // Prev goes back to word 1. Next, then a click on row 0, returns to word 1 with play still
        // on.
        player.findViewById(R.id.buttonPrev).performClick();
        assertEquals("1", player.textViewCurrentVocabularyIndex.getText().toString());
        player.findViewById(R.id.buttonNext).performClick();
        player.listViewVocabulary.performItemClick(null, 0, 0);
        assertEquals("1", player.textViewCurrentVocabularyIndex.getText().toString());
        assertTrue(player.toggleButtonPlayAndStop.isChecked());
        // Leaving during playback asks to stop. Yes returns to the group list.
        player.findViewById(R.id.buttonContentBack).performClick();
        answer(dialog(R.string.confirm_sound_stop_to_prev), DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.top() instanceof LibraryGroupActivity_);
    }

    /** Job 18: order and random, setting 1/2, change method and range, no_sound for a missing clip. */
    @Test
    public void vocabularyPlayerMenus() {
        VocabularyDetailActivity_ player = openPlayer("1", "12");
        player.imageButtonPlayMode.performClick();
        // Random and order play are saved in Setting. Order play lists words 1 to 12 by word
        // number.
        pick(ShadowPopupMenu.getLatestPopupMenu(), R.string.random_play);
        assertEquals(PlayModeCustom.Random, new Setting(app).getPlayModeCustom());
        player.imageButtonPlayMode.performClick();
        pick(ShadowPopupMenu.getLatestPopupMenu(), R.string.order_play);
        ListAdapter words = player.listViewVocabulary.getAdapter();
        assertEquals(12, words.getCount());
        for (int i = 0; i < words.getCount(); i++) {
            assertEquals(i + 1, ((Vocabulary) words.getItem(i)).getWordNumber());
        }
        player.imageButtonCustomIndex.performClick();
        // Item 1 of the setting menu stores index 1.
        pick(ShadowPopupMenu.getLatestPopupMenu(), 1);
        assertEquals(1, new Setting(app).getVocabularySettingCustomSettingIndex());

        // With word 1's English clip deleted, the provider returns null for it, and play stops
        // with the no_sound toast.
        assertTrue(new File(Utils.getDownloadFilesSaveDirectory(app, "vocab11"), "v11_001_en.wav").delete());
        player.toggleButtonPlayAndStop.performClick();
        host.run(200);
        assertEquals(app.getString(R.string.no_sound), ShadowToast.getTextOfLatestToast());
        assertFalse(player.toggleButtonPlayAndStop.isChecked());

        // Change method opens the editor on setting 2. Change range reopens the range screen.
        contentMenu(player.navigationFragment, R.string.change_play_method);
        CustomSettingActivity_ editor = waitFor(CustomSettingActivity_.class);
        assertEquals(app.getString(R.string.play_range_setting, 2), editor.navigationContentMenuFragment.textViewNavigationTitle.getText().toString());
        assertTrue(host.back() == player);
        contentMenu(player.navigationFragment, R.string.change_play_range);
        waitFor(VocabularyAccessActivity_.class);
    }

    /** Buy screen: a count-over licence code is refused; a purchase Play already holds unlocks. */
    @Test
    public void buyScreenCountOverCodeAndOwnedPurchase() {
        Activity main = host.launch();
        headerMenu(main, R.string.custom_play_setting);
        VocabularyBuyActivity_ buy = (VocabularyBuyActivity_) host.run(300);
        buy.editTextLicense.setText("USEDUPCUSTOM");
        buy.findViewById(R.id.buttonDone).performClick();
        // This code is refused with license_count_over, and no purchase is stored.
        answer(dialog(R.string.license_count_over), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new Setting(app).isPurchasedCustomPlay());

        // The code field is cleared so that Buy goes through Play, where the owned purchase is
        // found and confirmed with purchased.
        buy.editTextLicense.setText("");
        BillingClient.ownedPurchases.add(new Purchase(app.getString(R.string.feature_custom_player), "token-custom"));
        buy.buttonBuy.performClick();
        answer(dialog(R.string.purchased), DialogInterface.BUTTON_POSITIVE);
        assertTrue(new Setting(app).isPurchasedCustomPlay());
        assertFalse(Utils.isShowingProgress(buy));
        waitFor(CustomSettingActivity_.class);
    }

    /** The device's back key with unsaved edits asks too, as the title bar's back does. */
    @Test
    public void editorBackKeyAsksBeforeDroppingEdits() {
        storePurchase();
        Activity main = host.launch();
        headerMenu(main, R.string.custom_play_setting);
        CustomSettingActivity_ editor = (CustomSettingActivity_) host.run(300);
        drag(editor, editor.blockExampleImageView, 1);
        // Both key down and key up are sent, since the back key acts on the up event.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        answer(dialog(R.string.no_save_confirm), DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.run(200) instanceof MainActivity_);
        // Confirming drops the edit, so setting 0 stays English alone.
        assertEquals(types(English), new Setting(app).getCustomSetting(0));
    }

    /** Offline, the vocabulary download is refused with the service's toast on the group list. */
    @Test
    public void vocabularyDownloadOfflineShowsToast() {
        storePurchase();
        LibraryGroupActivity_ group = ownTitle11Sample();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        contentMenu(group.navigationFragment, R.string.custom_play);
        // The download confirmation is taken as the latest dialog whatever its text. Yes starts a
        // download, which is refused offline.
        answer(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.can_not_connect_to_the_network), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() == group);
        // A refused download stores no timestamp.
        assertEquals(null, new LocalDatabaseHelper(app).selectByProductId(11).get(0).getVocabularyTimestamp());
    }

    // ---- helpers ----

    /** Taps the header's settings button and picks an item of its menu. */
    private void headerMenu(Activity activity, int itemId) {
        activity.findViewById(R.id.buttonSetting).performClick();
        // The header's menu is found as the latest popup menu shown.
        pick(ShadowPopupMenu.getLatestPopupMenu(), itemId);
    }

    /** Taps the title bar's menu button and picks an item. */
    private void contentMenu(NavigationContentMenuFragment navigation, int itemId) {
        navigation.buttonContentMenu.performClick();
        pick(navigation.popupMenu, itemId);
    }

    private void pick(PopupMenu popup, int itemId) {
        // Runs the item's action as a tap would, then runs Host so the result can show.
        popup.getMenu().performIdentifierAction(itemId, 0);
        host.run(200);
    }

    private Dialog waitForDialog() {
        // Returns the latest dialog after up to 50 runs even if none is showing, so callers fail
        // on a null or closed dialog.
        for (int i = 0; i < 50 && (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()); i++) {
            host.run(100);
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // Null for a dialog whose layout has no android.R.id.message view.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }


    private VocabularyDetailActivity_ openPlayer(String start, String end) {
        VocabularyAccessActivity_ range = openRangeScreen();
        type(range, range.textViewStart, start);
        type(range, range.textViewEnd, end);
        range.buttonGo.performClick();
        VocabularyDetailActivity_ player = waitFor(VocabularyDetailActivity_.class);
        // Installed after the player opens, so only clips loaded from now on are noted. The
        // duration comes from Host.wavMillis, and a missing file gives null media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> { // the host's provider, noting what plays and when
            // Reads the shadow player's dataSource field by reflection and expects a file path
            // string.
            File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
            played.add(file.getName());
            starts.add(System.currentTimeMillis());
            return file.isFile() ? new ShadowMediaPlayer.MediaInfo(Host.wavMillis(file), 0) : null;
        });
        return player;
    }

    private long clipStart(String name) {
        // Uses the first time the name was played. A name never played gives index -1 and an
        // exception.
        return starts.get(played.indexOf(name));
    }

    private boolean sent(String action) {
        // Scans every broadcast the application has sent so far in this test.
        for (Intent intent : shadowOf((Application) app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private void storePurchase() {
        // Writes the purchase flag straight into the "setting" preferences, with no Play query.
        // commit writes it before returning.
        app.getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putBoolean("key_purchased_custom_play", true).commit();
    }

    /** Owns title 11's sample, downloads its vocabulary audio from the group list, opens the range screen. */
    private VocabularyAccessActivity_ openRangeScreen() {
        // Stores the purchase first, so custom play goes to the download and not to the buy
        // screen.
        storePurchase();
        LibraryGroupActivity_ group = ownTitle11Sample();
        contentMenu(group.navigationFragment, R.string.custom_play);
        answer(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        answer(dialog(R.string.complete_download), DialogInterface.BUTTON_POSITIVE);
        return waitFor(VocabularyAccessActivity_.class);
    }

    /** Taps the field and the keypad digits. */
    private void type(Activity range, TextView field, String digits) {
        // The field tap picks where digits go. Each digit is looked up by the resource name
        // buttonNumber plus the digit, for example buttonNumber0 for '0'.
        field.performClick();
        for (char digit : digits.toCharArray()) {
            range.findViewById(app.getResources().getIdentifier("buttonNumber" + digit, "id", app.getPackageName())).performClick();
        }
    }

    private static List<CustomPlayType> types(CustomPlayType... first) {
        // Pads with None up to CUSTOM_PLAY_ITEM_MAX. For example, types(English) gives English
        // followed by None in every other slot.
        List<CustomPlayType> list = new ArrayList<>(Arrays.asList(first));
        while (list.size() < Setting.CUSTOM_PLAY_ITEM_MAX) {
            list.add(CustomPlayType.None);
        }
        return list;
    }

    /** Long-presses a palette block, then moves the finger onto a slot and lifts it. */
    private void drag(CustomSettingActivity_ editor, View block, int slot) {
        int[] from = center(block);
        // Slot views sit at even child indexes of the setting area, so slot n is child 2n.
        int[] to = center(editor.customTypeBlockSettingAreaView.getChildAt(slot * 2));
        int before = editor.movableBlockAreaView.getChildCount();
        touch(editor, MotionEvent.ACTION_DOWN, from);
        // The long press puts a copy into movableBlockAreaView, which shows as a rise in its child
        // count. The loop allows up to 30 runs.
        for (int i = 0; i < 30 && editor.movableBlockAreaView.getChildCount() == before; i++) {
            host.run(100); // until the long press puts the dragged copy up
        }
        // Moves once in place and once to the target before lifting the finger.
        touch(editor, MotionEvent.ACTION_MOVE, from);
        touch(editor, MotionEvent.ACTION_MOVE, to);
        touch(editor, MotionEvent.ACTION_UP, to);
        host.run(100);
    }

    private static int[] center(View view) {
        int[] at = new int[2];
        // Window coordinates, matching what the activity's dispatchTouchEvent receives.
        view.getLocationInWindow(at);
        return new int[] {at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    private static void touch(Activity activity, int action, int[] at) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The pooled event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0], at[1], 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T waitFor(Class<T> type) {
        // Up to 50 runs. The assertion message names the activity actually on top.
        for (int i = 0; i < 50 && !type.isInstance(host.top()); i++) {
            host.run(100);
        }
        assertTrue(String.valueOf(host.top()), type.isInstance(host.top()));
        return (T) host.top();
    }

    private Dialog dialog(int messageId) {
        return dialog(app.getString(messageId));
    }

    /** Waits for a shown dialog with this message. */
    private Dialog dialog(String message) {
        Dialog dialog = null;
        // Only the latest dialog is checked on each pass, so a dialog covered by a newer one is
        // never matched.
        for (int i = 0; i < 50; i++) {
            dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && message.equals(message(dialog))) {
                return dialog;
            }
            host.run(100);
        }
        throw new AssertionError("no dialog \"" + message + "\", latest: " + (dialog == null ? null : message(dialog)));
    }

    private void answer(Dialog dialog, int which) {
        // button1 and button2 are the positive and negative buttons. Any value other than positive
        // picks button2.
        dialog.findViewById(which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2).performClick();
        host.run(200);
    }

    /** Launches, gets title 11's sample from its title screen and opens its group list. */
    private LibraryGroupActivity_ ownTitle11Sample() {
        MainActivity_ main = (MainActivity_) host.launch();
        ExpandableListView list = main.findViewById(R.id.downloadListView);
        DownloadListAdapter adapter = (DownloadListAdapter) list.getExpandableListAdapter();
        // Expands each group and clicks every child whose id is 11.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            list.expandGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getChild(g, c).getId() == 11) {
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // A null view is passed, so the list handles the click by position and id.
                    list.performItemClick(null, flat, 11);
                }
            }
        }
        DownloadActivity_ title = (DownloadActivity_) host.run(300);
        // Taking the free sample returns to main. The empty-body loop waits up to 50 runs for main
        // to be on top with a library row.
        title.buttonFreeDownloadOutlet.performClick();
        for (int i = 0; i < 50 && !(host.run(100) instanceof MainActivity_ && libraryCount(main) > 0); i++) { }
        host.run(500);
        ListView library = main.findViewById(R.id.listViewLibrary);
        // Row 0 is taken to be the sample just added. The loop waits up to 30 runs for its group
        // list.
        library.performItemClick(null, 0, 0);
        for (int i = 0; i < 30 && !(host.run(100) instanceof LibraryGroupActivity_); i++) { }
        return (LibraryGroupActivity_) host.top();
    }

    private static int libraryCount(MainActivity_ main) {
        ListView library = main.findViewById(R.id.listViewLibrary);
        // Zero until the library list has an adapter.
        return library.getAdapter() == null ? 0 : library.getAdapter().getCount();
    }
}
