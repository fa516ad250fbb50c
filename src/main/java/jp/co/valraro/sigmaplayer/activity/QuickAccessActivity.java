/*
 * Numeric keypad screen that jumps straight to one audio item of a product, either by track number
 * or by page number. In CD mode the track number is prefixed with a CD number and a dash. Extras
 * and views are filled in before afterViews runs. afterViews picks the starting mode and reads
 * from the product's audio rows the zero-padding width, kept in trackNumberCount. Digit and delete
 * clicks edit textViewNumber under per-mode length rules, and switching mode clears it. buttonGo
 * turns the text into an audio query, finds the hit's position in its group and replaces this
 * screen with the detail screen.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.fragment.NavigationFragment;
import jp.co.valraro.sigmaplayer.model.Audio;
import jp.co.valraro.sigmaplayer.model.DownloadItem;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.ViewById;

/**
 * クイックアクセスLIB
 */
@EActivity(R.layout.activity_quick_access)
public class QuickAccessActivity extends ProgressActivity {

    public static final String TAG = "QuickAccessActivity";

    @ViewById
    public RadioButton radioButtonInputModePage;

    @ViewById
    public RadioButton radioButtonInputModeTrack;

    @ViewById
    public TextView textViewNumber;

    @ViewById
    public ImageView imageViewNumber;

    /**
     * CD番号使用フラグ
     */
    @Extra
    public boolean cdNumberUse;

    /**
     * タイトル
     */
    @Extra
    public String title;

    /**
     * 商品ID
     */
    @Extra
    public int productId;

    @Extra
    public DownloadItem downloadItem;

    /**
     * Runs only after the views, the click and check listeners and the navigation fragment are
     * bound, so the setChecked calls below already fire the mode handlers, which clear the input
     * and set the icon. downloadItem is dereferenced here, so it has to arrive as an extra.
     */
    @AfterViews
    public void afterViews() {
        Log.d(getClass().getName(), "cdNumberUse :" + cdNumberUse);
        Log.d(getClass().getName(), "title :" + title);
        Log.d(getClass().getName(), "productId :" + productId);

        // The navigation fragment is looked up before this method runs, so its title view can be
        // set right away.
        navigationFragment.textViewNavigationTitle.setText(title);

        // 選択モード設定
        radioButtonInputModeTrack.setChecked(true);

        // When the item has no track search, track mode is disabled and page mode is checked, so
        // only page numbers can be entered.
        if (!downloadItem.isTrackSearchFlg()) {
            radioButtonInputModeTrack.setEnabled(false);
            radioButtonInputModePage.setChecked(true);
        }

        // データベースアクセスヘルパー
        ContentDatabaseHelper contentDatabaseHelper = new ContentDatabaseHelper(this);

        // 音声データリスト取得
        String sql = "SELECT *" +
                " FROM audio" +
                " WHERE content_id = " + this.productId;
        // Only the first row of this list is used below, to size the zero padding that buttonGo
        // applies to typed track numbers.
        ArrayList<Audio> audioArrayList = contentDatabaseHelper.selectAudioBySql(sql);

        // トラック番号桁数（0埋め用）を取得
        if (audioArrayList.size() > 0) {
            // The padding width comes from the first row only, so every track_number of the
            // product must have the same length. For example, "007" gives 3. With no rows it stays
            // 1, which pads nothing.
            Audio audio = audioArrayList.get(0);
            this.trackNumberCount = audio.getTrackNumber().length();
            Log.d(TAG, "trackNumberCount = " + this.trackNumberCount);
        }
    }

    /**
     * ナビゲーションフラグメント
     */
    @FragmentById
    public NavigationFragment navigationFragment;

    /**
     * トラック番号桁数
     */
    private int trackNumberCount = 1;

    /**
     * 数字ボタン押下
     *
     * @param view ボタン
     */
    @Click({R.id .buttonNumber0, R.id .buttonNumber1, R.id .buttonNumber2, R.id .buttonNumber3,
            R.id .buttonNumber4, R.id .buttonNumber5, R.id .buttonNumber6, R.id .buttonNumber7,
            R.id .buttonNumber8, R.id .buttonNumber9})
    public void buttonNumber(View view) {
        // Each digit button carries its digit as a String tag. The checks below cap the shown text
        // per mode, and presses past the cap are ignored.
        String number = (String) view.getTag();
        String currentNumberString = this.textViewNumber.getText().toString();

        Log.d(getClass().getName(), "input number: " + number);
        Log.d(getClass().getName(), "current number string: " + currentNumberString);
        Log.d(getClass().getName(), "cd number use: " + cdNumberUse);
        Log.d(getClass().getName(), "select mode : " + (radioButtonInputModeTrack
                .isChecked() ? "track" : "page"));

        // With CD numbers in track mode, the first digit becomes the CD number and a dash is added
        // at once. Later digits fill the track part until the text reaches 4 characters, so
        // pressing 3, 1, 2 gives "3-", "3-1", "3-12". Page mode here allows up to 4 plain digits.
        if (this.cdNumberUse) {
            // CD番号使用
            if (this.radioButtonInputModeTrack.isChecked() && currentNumberString.length() == 0) {
                // トラック選択モード かつ 入力済み文字無し トラックモードの場合
                if (currentNumberString.length() == 0) {
                    this.textViewNumber.setText(number + "-");
                }
            } else {
                // セパレータ無し
                if (currentNumberString.length() < 4) {
                    this.textViewNumber.setText(currentNumberString + number);
                }
            }
        } else {
            // CD番号不使用
            if (this.radioButtonInputModeTrack.isChecked()) {
                // トラック選択モード
                if (currentNumberString.length() < 2) {
                    // Without CD numbers a track number has at most 2 digits: after "12" a third
                    // press is ignored.
                    this.textViewNumber.setText(currentNumberString + number);
                }
            } else {
                // ページ選択モード
                if (currentNumberString.length() < 4) {
                    // Page numbers allow up to 4 digits, e.g. "1024".
                    this.textViewNumber.setText(currentNumberString + number);
                }
            }
        }
    }

    /**
     * 詳細画面へ遷移
     */
    @Click(R.id .buttonGo)
    public void buttonGo() {
        // 入力済み文字取得
        String currentNumberString = textViewNumber.getText().toString();

        // 問い合わせSQL作成
        String sql = null;

        // 問い合わせメッセージ
        int messageId;

        // Track mode re-pads the typed number to the stored width, while page mode uses the digits
        // exactly as typed.
        if (radioButtonInputModeTrack.isChecked()) {
            // トラック選択モード

            // 文字列フォーマット
            String formatString = "%0" + trackNumberCount + "d";

            // formatString pads to the width read in afterViews: with trackNumberCount 3, a typed
            // "7" becomes "007", the form in which track_number is compared as quoted text.
            messageId = R.string.confirm_track_number;

            Log.d(getClass().getName(), "トラックモード");
            if (cdNumberUse) {
                Log.d(getClass().getName(), "CD番号使用");

                // CD番号使用
                String[] splitStrings = currentNumberString.split("-");
                // split drops trailing empty strings, so "3-" with no track digit yields one part
                // and leaves sql null, while "3-12" yields "3" and "12".
                if (splitStrings.length == 2) {
                    String cdNumber = splitStrings[0];
                    // The track part is parsed and re-padded, so "3-05" with width 3 gives CD
                    // number "3" and track "005".
                    String trackNumber = String.format(formatString, Integer.parseInt(splitStrings[1]));

                    sql = "SELECT *" +
                            " FROM audio" +
                            " WHERE content_id = " + productId +
                            " AND cd_number = " + cdNumber +
                            " AND track_number = '" + trackNumber + "'";
                }
            } else {
                Log.d(getClass().getName(), "CD番号不使用");

                // CD番号未使用
                if (!currentNumberString.isEmpty()) {
                    // The text here holds only the 1 or 2 digits the keypad allows, so parseInt
                    // gets plain digits; "5" with width 2 becomes "05".
                    String trackNumber = String.format(formatString, Integer.parseInt(currentNumberString));
                    sql = "SELECT *" +
                            " FROM audio" +
                            " WHERE content_id = " + productId +
                            " AND track_number = '" + trackNumber + "'";
                }
            }
        } else {
            // ページ選択モード

            // 問い合わせメッセージ
            messageId = R.string.confirm_page_number;

            Log.d(getClass().getName(), "ページモード");

            // ページ選択モード
            if (!currentNumberString.isEmpty()) {
                sql = "SELECT *" +
                        " FROM audio" +
                        " WHERE content_id = " + productId +
                        " AND page_number = " + currentNumberString +
                        " ORDER BY id";
            }
        }

        // A null query means the text could not form a number, such as empty input or "3-"; the
        // mode's confirmation message is shown instead of navigating.
        if (sql == null) {
            Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
        } else {
            // データベースアクセスヘルパー
            ContentDatabaseHelper contentDatabaseHelper = new ContentDatabaseHelper(this);

            // 音声データリスト取得
            ArrayList<Audio> audioList = contentDatabaseHelper.selectAudioBySql(sql);

            // The same message covers a number that parses but matches no row.
            if (audioList.size() == 0) {
                // 対象がなかった場合
                Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
            } else {
                // Only the first match is opened; in page mode ORDER BY id makes that the lowest
                // id on the page.
                Audio audio = audioList.get(0);
                // 音声詳細画面へ

                // 音声一覧取得
                sql = "SELECT *" +
                        " FROM audio" +
                        " WHERE group_name = ?" +
                        " AND content_id = " + this.productId +
                        " ORDER BY id";
                // group_name is bound as a parameter. The rows of that group within the product,
                // in id order, form the list whose position is passed to the detail screen.
                ArrayList<Audio> audioArrayList = contentDatabaseHelper.selectAudioBySql(sql, audio.getGroupName());

                // 現在選択インデックス
                int nowIndex = 0;

                // 一覧からIndexを取得
                for (int i = 0; i < audioArrayList.size(); i++) {
                    Audio groupAudio = audioArrayList.get(i);

                    // The loop keeps the last index whose id matches; if none matches, nowIndex
                    // stays 0.
                    if (audio.getId() == groupAudio.getId()) {
                        // 同じIDなら保持
                        nowIndex = i;
                    }
                }

                // 起動するActivity指定
                Intent intent = new Intent(this, LibraryDetailActivity_.class);
                // CLEAR_TOP makes an already running detail screen in this task come forward with
                // the activities above it closed, instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("downloadItem", downloadItem);

                // 対象音声設定
                intent.putExtra("audio", audio);

                // CD番号使用時フラグ
                intent.putExtra("cdNumberUse", cdNumberUse);

                // 商品ID
                intent.putExtra("productId", this.productId);

                // 現在選択インデックス
                intent.putExtra("nowSelectIndex", nowIndex);

                // 再生フラグ
                intent.putExtra("isPlay", true);

                // ページ番号
                intent.putExtra("pageNumber", audioArrayList.get(0).getPageNumber());

                // The passed page number comes from the first row of the group, not from the
                // matched row. finish removes this keypad before the detail screen starts.
                finish();
                // Activity開始
                startActivity(intent);
            }
        }
    }

    /**
     * 一文字削除
     */
    @Click({R.id .imageViewDeleteWrapper, R.id .imageViewDelete})
    public void buttonDelete() {
        // 入力済み文字取得
        String currentNumberString = this.textViewNumber.getText().toString();

        // Removes the last character, with one exception: in CD track mode a two-character text
        // such as "3-" is cleared whole, so the CD number and its dash go together.
        Log.d(getClass().getName(), "削除前文字列: " + currentNumberString);

        // Delete on empty text only logs.
        if (currentNumberString.isEmpty()) {
            // 文字列未入力
            Log.d(getClass().getName(), "文字列見入力");
        } else {

            // deleteNumberString stays empty in the clearing case, so the final setText also
            // writes an empty text there.
            String deleteNumberString = "";

            if (this.radioButtonInputModeTrack.isChecked() && currentNumberString.length() == 2 && cdNumberUse) {
                this.textViewNumber.setText("");
            } else {
                deleteNumberString = currentNumberString.substring(0, currentNumberString.length() - 1);
            }
            Log.d(getClass().getName(), "削除後文字列: " + deleteNumberString);

            this.textViewNumber.setText(deleteNumberString);
        }
    }

    /**
     * ページモードラジオボタンチェンジ
     *
     * @param isChecked チェックされたかどうか
     */
    @CheckedChange(R.id .radioButtonInputModePage)
    public void radioButtonInputModePage(boolean isChecked) {
        // チェックされたときのみ処理をする

        if (isChecked) {
            // Switching modes clears the input because the modes differ in format and limits:
            // leftover "3-" would not parse as a page number.
            this.textViewNumber.setText("");

            this.imageViewNumber.setImageDrawable(getDrawable(R.drawable.quick_icon_page));
        }
    }

    /**
     * トラックモードラジオボタンチェンジ
     *
     * @param isChecked チェックされたかどうか
     */
    @CheckedChange(R.id .radioButtonInputModeTrack)
    public void radioButtonInputModeTrack(boolean isChecked) {
        // チェックされたときのみ処理をする

        if (isChecked) {
            // Only the newly checked button acts; the uncheck call of the other button is ignored.
            this.textViewNumber.setText("");

            this.imageViewNumber.setImageDrawable(getDrawable(R.drawable.quick_icon_truck));
        }
    }
}
