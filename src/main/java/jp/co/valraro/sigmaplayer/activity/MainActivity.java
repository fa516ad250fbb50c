/*
 * Runs the app's main screen: three pager pages (search, library, download) with matching tabs,
 * plus the start of content downloads and Play Billing purchases. When resumed, it reads extras
 * from the launching intent to handle a QR jump. It may follow a choice remembered for the same
 * day in the "QRdate" preferences, show a chooser dialog, offer download or website when the
 * content is not in the library, or forward to LibraryGroupActivity_. A download starts from
 * startDownloadActivity, whose result lands in onActivityResult and is stored in the
 * downloadProcess* fields. It then either starts ContentDownloadService at once or first runs a
 * purchase, whose listener starts the service with those stored fields. While resumed, a broadcast
 * receiver turns service broadcasts into progress, toast, dialog and page changes.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.Action;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;
import jp.co.valraro.sigmaplayer.fragment.DownloadFragment;
import jp.co.valraro.sigmaplayer.fragment.DownloadFragment_;
import jp.co.valraro.sigmaplayer.fragment.LibraryFragment;
import jp.co.valraro.sigmaplayer.fragment.LibraryFragment_;
import jp.co.valraro.sigmaplayer.fragment.SearchFragment;
import jp.co.valraro.sigmaplayer.fragment.SearchFragment_;
import jp.co.valraro.sigmaplayer.model.Audio;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Library;
import jp.co.valraro.sigmaplayer.service.ContentDownloadService;
import jp.co.valraro.sigmaplayer.utils.Utils;

@EActivity(R.layout.activity_main)
public class MainActivity extends ProgressActivity
        implements SearchFragment.OnSearchFragmentListener, LibraryFragment.OnLibraryFragmentListener, DownloadFragment.OnDownloadFragmentListener {
    private static final String TAG = "MainActivity";
    /**
     * Number of fragment onAfterViews callbacks (search and download) that must arrive before
     * contentDatabaseFileCheck runs.
     */
    private static final int SHOULD_PREPARE_FRAGMENT_COUNT = 2;

    /**
     * Request code for the download screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_DOWNLOAD_ACTIVITY = 10001;

    @ViewById
    public TabLayout tabLayout;
    @ViewById
    public ViewPager viewPager;
    @ViewById
    public TabItem tabItemSearch;

    /**
     * Raised only by countUpPreparedFragment; compared against SHOULD_PREPARE_FRAGMENT_COUNT.
     */
    private int preparedFragmentCount = 0;

    /**
     * Assigned by SectionsPagerAdapter.getItem for page 0; null until the pager creates that page,
     * and the database methods below return early while it is null.
     */
    private SearchFragment_ searchFragment;

    private LibraryFragment_ libraryFragment;
    /**
     * Selected index read from the "position" extra and forwarded as "selectedIndex" to
     * LibraryGroupActivity_.
     */
    public int position;
    public String flag;
    /**
     * Starts true; onResume resets it to true, may overwrite it from the "libraryUse" extra, and
     * sets it to false at the end of a normal pass; afterViews reads it to choose the first page.
     */
    private boolean libraryUse = true;
    /**
     * Cleared in onResume when dialogFlag is set; the jump branches use local variables of the
     * same name instead.
     */
    public DownloadItem downloadItem;
    /**
     * Set true when a QR choice opened a web URL; the checks after dialogs then finish this
     * activity, and the next onResume resets it.
     */
    private boolean dialogFlag;


    /**
     * Page 2 of the pager, assigned by getItem; null until created, so every use below checks it
     * first except applyContentDatabaseFile.
     */
    private DownloadFragment_ downloadFragment;

    /**
     * Tracks registration so onResume registers the receiver once and onPause unregisters it only
     * when registered.
     */
    private boolean isReceiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalDatabaseHelper.createLocalDatabase(this);
        dialogFlag = false;
    }

    /**
     * viewが生成された際に呼ばれる
     */
    @AfterViews
    public void afterViews() {
        // FragmentPagerAdapter creates the fragments and stores them in the activity fields; an
        // offscreen limit of 3 covers all three pages, so created pages stay attached while the
        // user swipes.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(sectionsPagerAdapter);
        viewPager.setOffscreenPageLimit(3);
        // Keeps the tab indicator in step when the user swipes between pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Switches the pager when a tab is tapped; the overrides only add logging, and their super
        // calls do the switching, so they must stay.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                Log.d(MainActivity.this.getClass().getName(), "selected tab text :" + tab.getText());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                super.onTabUnselected(tab);
                Log.d(MainActivity.this.getClass().getName(), "unselected tab text :" + tab.getText());
            }
        });
        // Picks the first page: no saved libraries, or libraryUse false, opens the download page
        // (2); otherwise the library page (1). The libraryUse branch also restores it to true.
        List<?> localLibraries = new LocalDatabaseHelper(this).selectAllLibrary();

        if (localLibraries.size() == 0) {
            setPage(2);
        }
        else if(!libraryUse){
            setPage(2);
            libraryUse = true;
        }else{
            setPage(1);
        }
        // Only builds the client; the Play connection is opened later, on demand, in
        // onActivityResult.
        initBillingClient();
    }

    @Override
    protected void onPause() {
        // Receiving stops while paused, so progress and page broadcasts are handled only while
        // this screen is in front.
        super.onPause();

        if (isReceiverRegistered) {
            try{
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; it is swallowed so onPause keeps going and the flag is reset.
                unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e){
            }
            isReceiverRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset before the "libraryUse" extra is read, so an intent without that extra counts as
        // library use.
        libraryUse = true;
        // A true flag means an earlier pass opened a browser; the pending item and the flag are
        // cleared so this pass starts fresh.
        if(dialogFlag){
            downloadItem = null;
            dialogFlag = false;
        }
        // "QRdate" holds "date" (milliseconds when the last choice was saved) and "choice" ("web"
        // or "sp2"); the editor is shared with the dialog listeners below.
        SharedPreferences qrPreferences = getSharedPreferences("QRdate", MODE_PRIVATE);
        SharedPreferences.Editor editor = qrPreferences.edit();

        // A one-element array lets the anonymous listeners read the intent and lets the code set
        // intent[0] to null as a "handled" marker, because captured locals cannot be reassigned.
        Intent[] intent = {getIntent()};
        // Only intents carrying both "flag" and "httpFlag" extras are handled; any other resume
        // goes straight to receiver registration.
        if ((intent[0].getStringExtra("flag") != null)&&(intent[0].getStringExtra("httpFlag") != null)) {
            // "HTTP" leads to the remembered-choice and chooser path; any other httpFlag value
            // goes to the direct jump in the else branch.
            if((intent[0].getStringExtra("httpFlag")).equals("HTTP") ){
                // QRコードがHTTPの場合の処理　同じ日に選択済みならその選択に従い、ダイアログを表示する
                intent[0].putExtra("httpFlag","");
                //　ダイアログの項目を用意し、タイトルを「中央揃え」で表示
                final String [] items = new String[2];
                // Item order must match the listener's switch: index 0 is the SP2 jump, index 1
                // the website.
                items[0] = getString(R.string.alert_item1);
                items[1] = getString(R.string.alert_item2);
                String webUrl = intent[0].getStringExtra("webUrl");

                // A missing "date" defaults to 0, the start of the epoch, so compareByDate will
                // not report the same day and the chooser is shown.
                long savedTime = qrPreferences.getLong ("date", 0);
                Date savedDate = new Date(savedTime);
                Calendar savedCalendar = Calendar.getInstance();
                savedCalendar.setTime(savedDate);

                Date date = new Date();
                Calendar nowCalendar = Calendar.getInstance();
                nowCalendar.setTime(date);

                // 0 means both calendars fall on the same calendar day in the default time zone;
                // only then is the stored choice reused.
                int result = compareByDate(nowCalendar,savedCalendar);
                if(result == 0) {
                    switch (qrPreferences.getString("choice",null)) {
                        //WEBサイトに飛ぶ場合
                        case "web":
                            // An empty URL does nothing here; intent[0] stays set, so the chooser
                            // dialog below is still shown.
                            if(!webUrl.equals("")){
                                final Uri uri = Uri.parse(webUrl);
                                Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);

                                // Activity 起動制御のフラグを設定する
                                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent2);
                                // Makes the check after the switch finish this activity once the
                                // browser has been launched.
                                dialogFlag = true;
                            }
                            break;
                        // SP2に飛ぶ場合
                        case "sp2":
                            // The jump needs flag "JUMP" plus both contentId and audioId extras;
                            // otherwise the case breaks and the chooser is shown.
                            if((intent[0].getStringExtra("flag").equals("JUMP"))&&(intent[0].getStringExtra("contentId") != null && intent[0].getStringExtra("audioId") != null)){
                                // 現時刻を保存
                                editor.putLong("date", date.getTime());
                                // Saving the time again keeps the remembered "sp2" choice valid
                                // for the rest of today.
                                editor.putString("choice","sp2");
                                editor.apply();

                                final String contentID = intent[0].getStringExtra("contentId");
                                final String audioID = intent[0].getStringExtra("audioId");
                                final String webURL = intent[0].getStringExtra("webUrl");
                                // The item and audio arrive as Serializable extras and are cast
                                // back to their model types.
                                final DownloadItem downloadItem = (DownloadItem) intent[0].getSerializableExtra("downloadItem");
                                position = intent[0].getIntExtra("position", 0);
                                final Audio audio = (Audio) intent[0].getSerializableExtra("audio");
                                // Rewriting the flag on the held intent stops a later resume with
                                // the same intent from repeating the jump.
                                intent[0].putExtra("flag","notJUMP");
                                // A false "libraryUse" extra means the content is not in the
                                // library yet, so the user chooses between download and website
                                // instead of jumping.
                                libraryUse = intent[0].getBooleanExtra("libraryUse", true);
                                if(libraryUse == false){
                                    //　ダイアログの項目を用意し、タイトルを「中央揃え」で表示
                                    final String [] qrItems = new String[2];
                                    qrItems[0] = getString(R.string.alert_qr_download);
                                    qrItems[1] = getString(R.string.alert_qr_url);

                                    // A custom TextView title allows centred text and the item
                                    // name; autosizing is turned off on Android O and later, where
                                    // that API exists.
                                    TextView title = new TextView(this);
                                    title.setText( downloadItem.getName() + "\n" + getString(R.string.alert_qr_message));
                                    title.setTextColor(Color.BLACK);
                                    title.setPadding(20, 20, 20, 20);
                                    title.setGravity(Gravity.CENTER);
                                    title.setTextSize(16);
                                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        title.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                                    }

                                    //　アイテムを選択した際の処理
                                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                        // which is the tapped item index in qrItems: 0 starts a
                                        // download, 1 opens the web URL.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                // Download Button
                                                case 0:
                                                    // With no download fragment yet, tapping Download
                                                    // does nothing; otherwise category buttons are
                                                    // enabled, page 2 shown, and the download screen
                                                    // opened for result.
                                                    if(downloadFragment != null){
                                                        downloadFragment.setEnableCategoryButtons(true);
                                                        //   ダウンロード画面へ移動
                                                        setPage(2);
                                                        // Intent で startDownloadActivity
                                                        startDownloadActivity(downloadItem);

                                                    }
                                                    break;

                                                // WebSite Button
                                                case 1:
                                                    // Only a non-empty URL is opened; the flag makes the
                                                    // next onResume clear the pending item.
                                                    if(!webURL.equals("")){
                                                        final Uri uri = Uri.parse(webURL);
                                                        Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);

                                                        // Activity 起動制御のフラグを設定する
                                                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                                        startActivity(intent2);
                                                        dialogFlag = true;
                                                    }
                                                    break;

                                            }

                                        }
                                    };

                                    // Items are shown without buttons; tapping one dismisses the
                                    // dialog and runs the listener.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                    builder.setCustomTitle(title)
                                            .setItems(qrItems, listener);
                                    AlertDialog dialog = builder.create();
                                    dialog.show();

                                    // show() returns at once, before any tap, so this check sees
                                    // dialogFlag only as set earlier in this onResume call.
                                    if (dialogFlag) {
                                        dialog.dismiss();
                                        intent[0] = null;
                                        finish();
                                    }
                                    // Shows the download page behind the dialog. The return below
                                    // skips the libraryUse reset and receiver registration at the
                                    // end of onResume.
                                    if(downloadFragment != null){
                                        downloadFragment.setEnableCategoryButtons(true);
                                        //   ダウンロード画面へ移動
                                        setPage(2);
                                    }
                                    return;
                                }

                                // Hands the jump to LibraryGroupActivity_ with the item, index,
                                // ids and audio; "cdNumberUse" is false and "TIMESTAMP" carries
                                // the current time.
                                Intent libraryIntent = new Intent(this, LibraryGroupActivity_.class);
                                libraryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                libraryIntent.putExtra("downloadItem",downloadItem);
                                libraryIntent.putExtra("selectedIndex", position);
                                libraryIntent.putExtra("contentId",contentID);
                                libraryIntent.putExtra("audioId",audioID);
                                libraryIntent.putExtra("cdNumberUse", false);
                                libraryIntent.putExtra("audio", audio);
                                libraryIntent.putExtra("flag","JUMP");
                                libraryIntent.putExtra("TIMESTAMP", System.currentTimeMillis());

                                startActivity(libraryIntent);

                                // 現時刻を保存
                                editor.putLong("date", date.getTime());
                                editor.putString("choice","sp2");
                                editor.apply();
                                // Marks the intent handled, so the check below returns before the
                                // chooser dialog is built.
                                intent[0] = null;

                            }
                            break;
                    }

                }else{
                    // A different day forgets the stored choice so the user is asked again;
                    // apply() writes in the background.
                    editor.putString("choice",null);
                    editor.apply();

                }
                // Finishes this activity after the remembered web choice opened the browser.
                if (dialogFlag) {
                    intent[0] = null;
                    finish();
                }
                // 同じ日に選択済みでその選択に従った場合はダイアログを表示しない
                if (intent[0] == null) {
                    return;
                }
                // Title for the chooser, built like the title in the sp2 branch.
                TextView title = new TextView(this);
                title.setText(getString(R.string.alert_title));
                title.setTextColor(Color.BLACK);
                title.setPadding(20, 20, 20, 20);
                title.setGravity(Gravity.CENTER);
                title.setTextSize(16);
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    title.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                }

                //　アイテムを選択した際の処理
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    // Runs when a chooser item is tapped: 0 repeats the sp2 logic above and saves
                    // "sp2", 1 opens the web URL and saves "web".
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // SP2 Button
                            case 0:
                                // The date and choice are saved before checking libraryUse, so
                                // even the download-or-website dialog path remembers "sp2".
                                if((intent[0].getStringExtra("flag").equals("JUMP"))&&(intent[0].getStringExtra("contentId") != null && intent[0].getStringExtra("audioId") != null)){
                                        // 現時刻を保存
                                        editor.putLong("date", date.getTime());
                                        editor.putString("choice","sp2");
                                        editor.apply();

                                    final String contentID = intent[0].getStringExtra("contentId");
                                    final String audioID = intent[0].getStringExtra("audioId");
                                    final String webURL = intent[0].getStringExtra("webUrl");
                                    final DownloadItem downloadItem = (DownloadItem) intent[0].getSerializableExtra("downloadItem");
                                    position = intent[0].getIntExtra("position", 0);
                                    final Audio audio = (Audio) intent[0].getSerializableExtra("audio");
                                    // Same guard against repeating the jump as in the
                                    // remembered-choice branch.
                                    intent[0].putExtra("flag","notJUMP");
                                    libraryUse = intent[0].getBooleanExtra("libraryUse", true);
                                    // Content not in the library: show the download-or-website
                                    // dialog instead of jumping.
                                    if(libraryUse == false){
                                        //　ダイアログの項目を用意し、タイトルを「中央揃え」で表示
                                        final String [] items = new String[2];
                                        items[0] = getString(R.string.alert_qr_download);
                                        items[1] = getString(R.string.alert_qr_url);

                                        // MainActivity.this is needed as the context because this
                                        // code runs inside the listener's anonymous class.
                                        TextView title = new TextView(MainActivity.this);
                                        title.setText( downloadItem.getName() + "\n" + getString(R.string.alert_qr_message));
                                        title.setTextColor(Color.BLACK);
                                        title.setPadding(20, 20, 20, 20);
                                        title.setGravity(Gravity.CENTER);
                                        title.setTextSize(16);
                                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                            title.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                                        }

                                        //　アイテムを選択した際の処理
                                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                            // Same item order as the outer dialog's items: 0
                                            // download, 1 website.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                switch (which) {
                                                    // Download Button
                                                    case 0:
                                                        if(downloadFragment != null){
                                                            downloadFragment.setEnableCategoryButtons(true);
                                                            //   ダウンロード画面へ移動
                                                            setPage(2);
                                                            // Intent で startDownloadActivity
                                                            startDownloadActivity(downloadItem);
                                                        }
                                                        break;

                                                    // WebSite Button
                                                    case 1:
                                                        if(!webURL.equals("")){
                                                            final Uri uri = Uri.parse(webURL);
                                                            Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);

                                                            // Activity 起動制御のフラグを設定する
                                                            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                            startActivity(intent2);
                                                        }
                                                        break;

                                                }
                                            }
                                        };

                                        // Built from the listener after the chooser item was
                                        // tapped, so this second dialog appears after the first
                                        // one closes.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                        builder.setCustomTitle(title)
                                                .setItems(items, listener);
                                        AlertDialog qrDialog = builder.create();
                                        qrDialog.show();

                                        // dialogFlag is read right after show(), before the user
                                        // taps an item in this dialog.
                                        if (dialogFlag) {
                                            qrDialog.dismiss();
                                            intent[0] = null;
                                            finish();
                                        }
                                        if(downloadFragment != null){
                                            downloadFragment.setEnableCategoryButtons(true);
                                            //   ダウンロード画面へ移動
                                            setPage(2);
                                        }
                                        return;
                                    }

                                    // Same hand-off to LibraryGroupActivity_ as in the
                                    // remembered-choice branch.
                                    Intent libraryIntent = new Intent(MainActivity.this, LibraryGroupActivity_.class);
                                    libraryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    libraryIntent.putExtra("downloadItem",downloadItem);
                                    libraryIntent.putExtra("selectedIndex", position);
                                    libraryIntent.putExtra("contentId",contentID);
                                    libraryIntent.putExtra("audioId",audioID);
                                    libraryIntent.putExtra("cdNumberUse", false);
                                    libraryIntent.putExtra("audio", audio);
                                    libraryIntent.putExtra("flag","JUMP");
                                    libraryIntent.putExtra("TIMESTAMP", System.currentTimeMillis());
                                    startActivity(libraryIntent);

                                    // 現時刻を保存
                                    editor.putLong("date", date.getTime());
                                    editor.putString("choice","sp2");
                                    editor.apply();
                                    // Marks the held intent handled once the jump has started.
                                    intent[0] = null;

                                }
                                break;

                            // WebSite Button
                            case 1:
                                // Opening the site saves "web" with the current time, so a later
                                // same-day QR scan goes straight to the browser.
                                if(!webUrl.equals("")){
                                    final Uri uri = Uri.parse(webUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                                    // Activity 起動制御のフラグを設定する
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                    startActivity(intent);
                                    // Lets the next onResume clear the pending item and flag.
                                    dialogFlag = true;
                                    // 現時刻を保存
                                    editor.putLong("date", date.getTime());
                                    editor.putString("choice","web");
                                    editor.apply();
                                }
                                break;

                        }

                    }
                };

                // The chooser is shown only when no remembered choice handled the intent.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCustomTitle(title)
                        .setItems(items, listener);
                AlertDialog dialog = builder.create();
                dialog.show();

                // Read right after show(); a tap sets the flag later, from the listener.
                if (dialogFlag) {
                    dialog.dismiss();
                    finish();
                }
            }else{
                // Non-HTTP QR: jump directly when flag, contentId and audioId are present; nothing
                // is read from or written to the "QRdate" preferences.
                if((intent[0].getStringExtra("flag").equals("JUMP"))&&(intent[0].getStringExtra("contentId") != null && intent[0].getStringExtra("audioId") != null)){
                    final String contentID = intent[0].getStringExtra("contentId");
                    final String audioID = intent[0].getStringExtra("audioId");
                    final String webURL = intent[0].getStringExtra("webUrl");
                    final DownloadItem downloadItem = (DownloadItem) intent[0].getSerializableExtra("downloadItem");
                    position = intent[0].getIntExtra("position", 0);
                    final Audio audio = (Audio) intent[0].getSerializableExtra("audio");
                    // Prevents the same intent from jumping again on a later resume.
                    intent[0].putExtra("flag","notJUMP");
                    libraryUse = intent[0].getBooleanExtra("libraryUse", true);
                    // Same download-or-website dialog as the HTTP branch, shown when the content
                    // is not in the library.
                    if(libraryUse == false){
                        //　ダイアログの項目を用意し、タイトルを「中央揃え」で表示
                        final String [] items = new String[2];
                        items[0] = getString(R.string.alert_qr_download);
                        items[1] = getString(R.string.alert_qr_url);

                        // Title with the item name and message; downloadItem comes from the intent
                        // extra.
                        TextView title = new TextView(this);
                        title.setText( downloadItem.getName() + "\n" + getString(R.string.alert_qr_message));
                        title.setTextColor(Color.BLACK);
                        title.setPadding(20, 20, 20, 20);
                        title.setGravity(Gravity.CENTER);
                        title.setTextSize(16);
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            title.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                        }

                        //　アイテムを選択した際の処理
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 0 enables categories, shows page 2 and opens the download
                                // screen; 1 opens the web URL.
                                switch (which) {
                                    // Download Button
                                    case 0:
                                        if(downloadFragment != null){
                                            downloadFragment.setEnableCategoryButtons(true);
                                            //   ダウンロード画面へ移動
                                            setPage(2);
                                            // Intent で startDownloadActivity
                                            startDownloadActivity(downloadItem);

                                        }
                                        break;

                                    // WebSite Button
                                    case 1:
                                        if(!webURL.equals("")){
                                            final Uri uri = Uri.parse(webURL);
                                            Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);

                                            // Activity 起動制御のフラグを設定する
                                            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                            startActivity(intent2);
                                            dialogFlag = true;
                                        }
                                        break;

                                }

                            }
                        };

                        // this is the activity here, because the builder runs in onResume itself,
                        // not in a listener.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setCustomTitle(title)
                                .setItems(items, listener);
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        // Read right after show(), before any tap in this dialog.
                        if (dialogFlag) {
                            dialog.dismiss();
                            intent[0] = null;
                            finish();
                        }
                        // Shows the download page behind the dialog; the return below skips
                        // receiver registration.
                        if(downloadFragment != null){
                            downloadFragment.setEnableCategoryButtons(true);
                            //   ダウンロード画面へ移動
                            setPage(2);
                        }
                        return;
                    }

                    // Direct hand-off to the library screen when the content is already in the
                    // library.
                    Intent libraryIntent = new Intent(this, LibraryGroupActivity_.class);
                    libraryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    libraryIntent.putExtra("downloadItem",downloadItem);
                    libraryIntent.putExtra("selectedIndex", position);
                    libraryIntent.putExtra("contentId",contentID);
                    libraryIntent.putExtra("audioId",audioID);
                    libraryIntent.putExtra("cdNumberUse", false);
                    libraryIntent.putExtra("audio", audio);
                    libraryIntent.putExtra("flag","JUMP");
                    libraryIntent.putExtra("TIMESTAMP", System.currentTimeMillis());

                    startActivity(libraryIntent);
                    // Marks the held intent handled.
                    intent[0] = null;

                }
            }

        }

        // Reached only when no branch returned early; afterViews reads the field on a later view
        // setup.
        libraryUse = false;


        // Actions for the service broadcasts that the receiver below turns into progress, toast,
        // dialog and page changes.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Action.DOWNLOAD_PROGRESS);
        intentFilter.addAction(Action.MOVE_TO_LIBRARY);
        intentFilter.addAction(Action.DOWNLOAD_START);
        intentFilter.addAction(Action.DOWNLOAD_COMPLETE);
        intentFilter.addAction(Action.TOAST);
        intentFilter.addAction(Action.DOWNLOADABLE_UPDATE_START);
        intentFilter.addAction(Action.DOWNLOADABLE_UPDATE_END);
        intentFilter.addAction(Action.JUMP_FROM_QR);

        // The flag stops a second registration when onResume runs again without an onPause in
        // between.
        if (!isReceiverRegistered) {
            registerReceiver(broadcastReceiver, intentFilter);
            isReceiverRegistered = true;
        }

    }

    // 日付比較
    public int compareByDate(Calendar calendarA ,Calendar calendarB){
        int year1 = calendarA.get (Calendar.YEAR);
        int year2 = calendarB.get (Calendar.YEAR);
        if(year1 == year2 ){
            int dayOfYear1 = calendarA.get(Calendar.DAY_OF_YEAR);
            int dayOfYear2 = calendarB.get(Calendar.DAY_OF_YEAR);

            return (dayOfYear1-dayOfYear2);
        }else {
            return (year1-year2);
        }
    }

    /**
     * Built in afterViews; connected lazily in onActivityResult and released in onDestroy.
     */
    private BillingClient billingClient;

    /**
     * Pending purchases are enabled, and the listener continues the stored download request after
     * a purchase succeeds.
     */
    private void initBillingClient() {
        billingClient =
                BillingClient.newBuilder(this)
                        .enablePendingPurchases()
                        .setListener(new PurchasesUpdatedListener() {
                            @Override
                            public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                                           @Nullable List<Purchase> purchases) {
                                // OK with purchases, or ITEM_ALREADY_OWNED, starts the download
                                // from the downloadProcess* fields saved in onActivityResult with
                                // a null license; any other code, a cancel for example, starts
                                // nothing.
                                int resultCode = billingResult.getResponseCode();
                                if (resultCode == BillingClient.BillingResponseCode.OK
                                        && purchases != null) {
                                    selectedDownloadContent(downloadProcessProductId, downloadProcessDownloadItem, downloadProcessLibraryUse, downloadProcessLibrary, downloadProcessLibraryZipUpdate, null);
                                } else if (resultCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                    selectedDownloadContent(downloadProcessProductId, downloadProcessDownloadItem, downloadProcessLibraryUse, downloadProcessLibrary, downloadProcessLibraryZipUpdate, null);
                                }
                            }
                        })
                        .build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Null when onDestroy runs before afterViews built the client.
        if(billingClient != null){
            billingClient.endConnection();
        }
    }

    /**
     * OKボタンのみダイアログを表示
     *
     * @param title
     * @param message
     * @param onClickListenerOk OKボタン押下時の処理
     */
    public void showOkOnlyDialog(String title, String message, DialogInterface.OnClickListener onClickListenerOk) {
        // Used with a null title and null listener by the receiver; with a null listener the OK
        // button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListenerOk)
                .show();
    }

    /**
     * @see ProgressActivity#contentDatabaseFileCheck()
     */
    @Override
    public void contentDatabaseFileCheck() {

        // 一覧画面の生成が終わっていなければ処理を止める
        if (searchFragment == null) {
            return;
        }
        // Counted fragment readiness leads here; the superclass check then runs only once the
        // search page exists.
        super.contentDatabaseFileCheck();
    }

    /**
     * @see ProgressActivity#applyContentDatabaseFile()
     */
    @Override
    protected void applyContentDatabaseFile() {

        // Without the search page there is nothing to refresh yet.
        if (searchFragment == null) {
            Log.d(TAG, "applyContentDatabaseFile() searchFragment == null");
            return;
        }
        Log.d(TAG, "applyContentDatabaseFile() データベース内容をUIに反映");
        // Refreshes genres, re-enables download categories and reloads the library list from the
        // applied database.
        searchFragment.loadGenre();
        downloadFragment.setEnableCategoryButtons(true);

        libraryFragment.resetLibraryList();
    }

    /**
     * Snapshot of the last download-screen result, kept in fields so the asynchronous purchase
     * listener can start the same download later.
     */
    private int downloadProcessProductId;
    private DownloadItem downloadProcessDownloadItem;
    private boolean downloadProcessLibraryUse;
    private Library downloadProcessLibrary;
    private boolean downloadProcessLibraryZipUpdate;

    /**
     * 選択したコンテンツダウンロードを開始
     *
     * @param productId       選択したコンテンツID
     * @param downloadItem    選択されたDownloadItem
     * @param libraryUse      選択したライブラリ使用有無
     * @param library         選択したライブラリ情報
     * @param libraryZipUpdate ライブラリZIPアップデート有無
     */
    public void selectedDownloadContent(int productId, DownloadItem downloadItem, boolean libraryUse, Library library, boolean libraryZipUpdate, String license) {
        // Packs the request into an Action.DOWNLOAD intent for ContentDownloadService; progress
        // and completion come back through the broadcasts handled below.
        Intent service = new Intent(this, ContentDownloadService.class);
        service.setAction(Action.DOWNLOAD);
        service.putExtra("productId", productId);
        service.putExtra("downloadItem", downloadItem);
        service.putExtra("libraryUse", libraryUse);
        service.putExtra("library", library);
        service.putExtra("libraryZipUpdate", libraryZipUpdate);
        service.putExtra("license", license);
        startService(service);
    }

    /**
     * ページ番号(画面)を変える
     */
    public void setPage(int page) {
        // Pages outside 0..2 are ignored (setPage(3) does nothing); valid pages change with a
        // smooth scroll.
        if (page >= 0 && page <= 2) {
            viewPager.setCurrentItem(page, true);
        }
    }

    /**
     * FragmentがafterViews処理完了されたこの中でカウントされる
     */
    @Override
    public void onAfterViews(SearchFragment searchFragment) {
        // Only the search and download fragments report here, matching
        // SHOULD_PREPARE_FRAGMENT_COUNT of 2.
        countUpPreparedFragment();
    }

    @Override
    public void onAfterViews(DownloadFragment downloadFragment) {
        countUpPreparedFragment();
    }

    /**
     * 準備完了したFragmentの数をカウント
     * カウント完了されたときに処理が走る
     */
    public synchronized void countUpPreparedFragment() {
        // Pre-increment means the check runs when the second call brings the count to 2; a third
        // call makes it 3, so the check does not repeat. synchronized keeps the count correct if
        // fragments report from different threads.
        if (++preparedFragmentCount == SHOULD_PREPARE_FRAGMENT_COUNT) {
            Log.d(TAG, "countUpPreparedFragment() preparedFragmentCount == SHOULD_PREPARE_FRAGMENT_COUNT");
            contentDatabaseFileCheck();
        }
    }

    @Override
    public void onUpdate(int productId, DownloadItem downloadItem, boolean libraryUse, Library library, boolean libraryZipUpdate) {
        // Update requests from the download fragment start the service directly, with no purchase
        // and a null license.
        selectedDownloadContent(productId, downloadItem, libraryUse, library, libraryZipUpdate, null);
    }

    /**
     * DownloadActivityからの返信
     *
     * @param requestCode リクエストコード
     * @param resultCode  結果コード
     * @param data        返信された情報
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the download screen starts anything; other results are ignored.
        if (requestCode == REQUEST_CODE_DOWNLOAD_ACTIVITY && resultCode == RESULT_OK) {
            // The database file is applied first so the UI reflects it before the download or
            // purchase begins.
            applyContentDatabaseFile(); // DBファイルを適用
            downloadProcessProductId = data.getIntExtra("productId", 0);
            downloadProcessDownloadItem = (DownloadItem) data.getSerializableExtra("downloadItem");
            // Missing boolean extras default to false and productId to 0.
            downloadProcessLibraryUse = data.getBooleanExtra("libraryUse", false);
            downloadProcessLibrary = (Library) data.getSerializableExtra("library");
            downloadProcessLibraryZipUpdate = data.getBooleanExtra("libraryZipUpdate", false);
            String license = data.getStringExtra("license");
            // A null license means the content may need a purchase before downloading.
            if (license == null) {
                String skuId = null;
                // productId 2 buys the item's own product id; 3 and 5 buy its extra-content
                // product id. Any other id leaves skuId null, so the code falls through and
                // downloads with the null license.
                switch (downloadProcessProductId) {
                    case 2:
                        skuId = downloadProcessDownloadItem.getProductIdAndroid();
                        break;
                    case 3:
                    case 5:
                        skuId = downloadProcessDownloadItem.getExContentProductIdAndroid();
                        break;
                }
                // An empty product id also skips billing and goes straight to the download.
                if (skuId != null && !skuId.isEmpty()) {
                    Log.d(getClass().getSimpleName(), "sku id :" + skuId);
                    // A connected client buys at once; otherwise the connection is opened first
                    // and the purchase waits for setup to finish.
                    if (billingClient.isReady()) {
                        buyItem(skuId);
                    } else {
                        // An effectively final copy is needed for capture by the anonymous
                        // listener.
                        final String finalSkuId = skuId;
                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                                    buyItem(finalSkuId);
                                } else {
                                    // Setup failure shows an error dialog, and no download starts
                                    // for this result.
                                    showOkOnlyDialog(getString(R.string.error), getString(R.string.could_not_connect_with_google_play), null);
                                }
                            }

                            // Nothing is done on disconnect; the next onActivityResult sees
                            // isReady() false and connects again.
                            @Override
                            public void onBillingServiceDisconnected() {

                            }
                        });
                    }
                    // Returns so the download starts from onPurchasesUpdated after payment, not
                    // here.
                    return;
                }
            }
            // Reached with a license, or with no product id that needs a purchase.
            selectedDownloadContent(downloadProcessProductId, downloadProcessDownloadItem, downloadProcessLibraryUse, downloadProcessLibrary, downloadProcessLibraryZipUpdate, license);
        }
    }

    /**
     * Looks up one in-app SKU and launches the purchase flow with the returned details; the
     * outcome arrives in the PurchasesUpdatedListener. Non-OK lookups do nothing.
     */
    private void buyItem(String skuId) {
        List<String> skuList = new ArrayList<String>();
        skuList.add(skuId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                            SkuDetails skuDetails = skuDetailsList.get(0);
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                            billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
                        }
                    }
                });
    }

    /**
     * DownloadActivityに移動する
     *
     * @param downloadItem　移動するActivityの情報
     */
    public void startDownloadActivity(DownloadItem downloadItem) {
        // Opens the download screen for result so onActivityResult gets its choice; CLEAR_TOP is
        // set and both transition animations are turned off.
        Intent intent = new Intent(this, DownloadActivity_.class);
        intent.putExtra("downloadItem", downloadItem);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_DOWNLOAD_ACTIVITY);
        overridePendingTransition(0, 0);
    }

    /**
     * fragmentを表示するためのクラス
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // FragmentPagerAdapter calls getItem only when the fragment manager has no fragment
            // for a position, so each field is set when its page is first created.
            switch (position) {
                case 0:
                    searchFragment = new SearchFragment_();
                    fragment = searchFragment;
                    break;
                case 1:
                    libraryFragment = new LibraryFragment_();
                    fragment = libraryFragment;
                    break;
                case 2:
                    downloadFragment = new DownloadFragment_();
                    fragment = downloadFragment;
                    break;
                default:
                    throw new IllegalArgumentException("フラグメントの数が3を超えている");
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the getItem cases and the 0..2 range in setPage.
            return 3;
        }

    }


    /**
     * Registered only between onResume and onPause; it dispatches on the broadcast action and
     * ignores null intents or actions.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String action = intent.getAction();
            if (action == null)
                return;
            if (action.equals(Action.DOWNLOAD_START)) {
                // Download start and end open and close the progress UI inherited from
                // ProgressActivity.
                openDownloadProgress();
            } else if (action.equals(Action.DOWNLOAD_COMPLETE)) {
                closeDownloadProgress();
                // statusCode defaults to 0; only 503 adds the service-unavailable toast after the
                // progress closes.
                int statusCode = intent.getIntExtra("statusCode", 0);
                if (statusCode == 503) { // Service Temporarily Unavailable
                    showToast(getString(R.string.service_temporarily_unavailable));
                }
            } else if (action.equals(Action.DOWNLOAD_PROGRESS)) {
                // Rate defaults to 0.0 when the extra is missing.
                float downloadRate = intent.getFloatExtra("downloadRate", 0.0f);
                setDownloadProgress(downloadRate);
            } else if (action.equals(Action.MOVE_TO_LIBRARY)) {
                // Refreshes the library and switches to page 1 only once the library page exists.
                if (libraryFragment != null) {
                    libraryFragment.resetLibraryList();
                    setPage(1);
                }
            } else if (action.equals(Action.TOAST)) {
                String toastMessage = intent.getStringExtra("message");
                showToast(toastMessage);
            } else if (action.equals(Action.DOWNLOADABLE_UPDATE_START)) {
                // The downloadable-list update shows a separate progress indicator through Utils.
                Utils.openProgress(MainActivity.this);
            } else if (action.equals(Action.DOWNLOADABLE_UPDATE_END)) {
                Utils.closeProgress(MainActivity.this);
                // -1 marks a missing count, and no dialog is shown; a count of 0 still shows one.
                int count = intent.getIntExtra("downloadable_count", -1);
                if (count != -1) {
                    String message = getString(R.string.complete_download_downloadable_count, count);
                    showOkOnlyDialog(null, message, null);
                }
                // The same 503 handling as on download completion.
                int statusCode = intent.getIntExtra("statusCode", 0);
                if (statusCode == 503) { // Service Temporarily Unavailable
                    showToast(getString(R.string.service_temporarily_unavailable));
                }
            }
        }
    };
}
