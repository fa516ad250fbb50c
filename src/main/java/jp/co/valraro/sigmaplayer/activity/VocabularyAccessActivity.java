/*
 * Lets the user choose a vocabulary range for one product with an on-screen digit keypad, either
 * by page or by word number, and opens VocabularyDetailActivity_ for it. The radio buttons set the
 * mode and the digit limit, and they clear both fields. Tapping the start or end field makes it
 * the keypad target, and the digit and delete buttons edit that target and refresh whether Go is
 * enabled. Go checks that start ≤ end, queries vocabulary for the chosen mode, and either shows a
 * toast for an empty result or starts the detail screen and finishes this one.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.ViewById;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.RangeMode;
import jp.co.valraro.sigmaplayer.application.Setting;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.fragment.NavigationVocabularyAccessFragment;
import jp.co.valraro.sigmaplayer.model.Vocabulary;

@EActivity(R.layout.activity_vocabulary_access)
public class VocabularyAccessActivity extends ProgressActivity{

	// <-- EXTRA

	// 教材ID
	@Extra
	public int productId;
	// 単語リスト音声データファイルURL
	@Extra
	public String vocabularyAudioDataUrl;

	// -->

	@ViewById
	public RadioButton radioButtonInputModePage;

	@ViewById
	public RadioButton radioButtonInputModeVocabularyNumber;

	@ViewById
	public TextView textViewStart;

	@ViewById
	public TextView textViewEnd;

	@ViewById
	public Button buttonGo;

	@FragmentById
	public NavigationVocabularyAccessFragment navigationFragment;

	/**
	 * The field the keypad currently edits. It is null after a mode change, so key presses are
	 * ignored until start or end is tapped.
	 */
	private TextView textViewInputTarget;

	/**
	 * Digit limits per mode: pages take up to 3 digits (999) and word numbers up to 4 (9999),
	 * which keeps buttonGo's parseInt well inside int range.
	 */
	public static final int INPUT_MAX_PAGE = 3;
	public static final int INPUT_MAX_VOCABULARY_NUMBER = 4;

	/**
	 * Set only by the radio handlers, so it stays null until afterViews checks a radio button.
	 */
	private RangeMode rangeMode;

	private int inputMax = INPUT_MAX_VOCABULARY_NUMBER;

	/**
	 * Runs before inputMax and rangeMode change, so a number typed under one mode is never carried
	 * into the other.
	 */
	private void onModeChange() {

		textViewInputTarget = null;

		textViewStart.setText("");
		textViewStart.setSelected(false);
		textViewEnd.setText("");
		textViewEnd.setSelected(false);

		inputCheck();
	}

	@CheckedChange(R.id.radioButtonInputModePage)
	public void radioButtonInputModePage(final boolean checked) {

		// Checking one radio unchecks the other, whose handler then receives false and does
		// nothing.
		if (checked) {
			onModeChange();
			inputMax = INPUT_MAX_PAGE;
			rangeMode = RangeMode.Page;
		}
	}

	@CheckedChange(R.id.radioButtonInputModeVocabularyNumber)
	public void radioButtonInputModeVocabularyNumber(final boolean checked) {

		if (checked) {
			onModeChange();
			inputMax = INPUT_MAX_VOCABULARY_NUMBER;
			rangeMode = RangeMode.VocabularyNumber;
		}
	}

	@Click(R.id.textViewStart)
	public void textViewStart() {

		textViewInputTarget = textViewStart;
		textViewStart.setSelected(true);
		textViewEnd.setSelected(false);
	}

	@Click(R.id.textViewEnd)
	public void textViewEnd() {

		textViewInputTarget = textViewEnd;
		textViewStart.setSelected(false);
		textViewEnd.setSelected(true);
	}

	@AfterViews
	public void afterViews(){
		Setting setting = new Setting(this);
		navigationFragment.setVocabularySettingCustomSettingIndex(setting.getVocabularySettingCustomSettingIndex());
		// Checking this radio fires its handler, which clears the fields and sets inputMax and
		// rangeMode. This works because the listeners are attached before afterViews is called.
		radioButtonInputModeVocabularyNumber.setChecked(true);
	}

	@Click({
			R.id.buttonNumber0,
			R.id.buttonNumber1,
			R.id.buttonNumber2,
			R.id.buttonNumber3,
			R.id.buttonNumber4,
			R.id.buttonNumber5,
			R.id.buttonNumber6,
			R.id.buttonNumber7,
			R.id.buttonNumber8,
			R.id.buttonNumber9
	})
	public void buttonNumber(final View view) {

		if (textViewInputTarget == null) {
			return;
		}

		final String currentText = textViewInputTarget.getText().toString();

		Log.d(getClass().getSimpleName(), "current number string: " + currentText);

		// Example: in page mode the text "123" is already full, so a fourth digit is dropped.
		if (currentText.length() >= inputMax) {
			return;
		}

		// Each digit button's tag holds its digit as a String, and that digit is appended to the
		// current text.
		final String number = (String) view.getTag();

		textViewInputTarget.setText(currentText + number);

		inputCheck();
	}

	@Click({
			R.id.imageViewDeleteWrapper,
			R.id.imageViewDelete
	})
	public void buttonDelete() {

		if (textViewInputTarget == null) {
			return;
		}

		final String textBeforeDelete = textViewInputTarget.getText().toString();

		Log.d(getClass().getSimpleName(), "削除前文字列: " + textBeforeDelete);

		if (textBeforeDelete.isEmpty()) {
			Log.d(getClass().getSimpleName(), "文字列見入力");
			return;
		}

		// Drops the last character; for example, "120" becomes "12".
		final String textAfterDelete = textBeforeDelete.substring(0, textBeforeDelete.length() - 1);

		Log.d(getClass().getSimpleName(), "削除後文字列: " + textAfterDelete);

		textViewInputTarget.setText(textAfterDelete);

		inputCheck();
	}

	public void inputCheck() {

		// Go is enabled only while both fields hold at least one digit, so buttonGo never parses
		// an empty string.
		buttonGo.setEnabled(textViewStart.getText().length() > 0 && textViewEnd.getText().length() > 0);
	}

	@Click(R.id.buttonGo)
	public void buttonGo() {

		final int start = Integer.parseInt(textViewStart.getText().toString());
		final int end = Integer.parseInt(textViewEnd.getText().toString());

		if (start <= end) {
			rangeOkProcess(start, end);
		} else {
			openRangeInvalidDialog();
		}
	}

	/**
	 * The query is chosen by which radio is checked, which matches rangeMode. The list only tests
	 * for an empty range, since the detail screen receives just the bounds, the mode, the product
	 * id and the audio URL. FLAG_ACTIVITY_CLEAR_TOP brings an existing VocabularyDetailActivity_
	 * in the task to the top and removes the activities above it.
	 */
	private void rangeOkProcess(final int start, final int end) {

		final ContentDatabaseHelper helper  = new ContentDatabaseHelper(this);
		final List<Vocabulary> vocabularies;

		if (radioButtonInputModeVocabularyNumber.isChecked()) {
			vocabularies = helper.selectVocabularyByWordNumber(productId, start, end);
			if (0 == vocabularies.size()) {
				// 該当単語が存在しない場合
				Toast.makeText(this, R.string.confirm_vocabulary_number, Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			vocabularies = helper.selectVocabularyByPage(productId, start, end);
			if (0 == vocabularies.size()) {
				// 該当単語が存在しない場合
				Toast.makeText(this, R.string.confirm_page_number, Toast.LENGTH_SHORT).show();
				return;
			}
		}

		Log.d(getClass().getSimpleName(), vocabularies.toString());

		final Intent intent = new Intent(this, VocabularyDetailActivity_.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// 範囲開始番号
		intent.putExtra("start", start);
		// 範囲終了番号
		intent.putExtra("end", end);
		// 単語リスト音声データファイルURL
		intent.putExtra("vocabularyAudioDataUrl", vocabularyAudioDataUrl);
		// 教材ID
		intent.putExtra("productId", productId);
		// 番号指定レンジモード
		intent.putExtra("rangeMode", rangeMode);
		startActivity(intent);

		finish();
	}

	/**
	 * 入力不正ダイアログ
	 */
	private void openRangeInvalidDialog() {

		// Shown when start > end. The OK button only dismisses the dialog, so both numbers stay in
		// place for editing.
		new AlertDialog.Builder(this)
				.setMessage(R.string.range_invalid)
				.setPositiveButton(android.R.string.ok, null)
				.create()
				.show();
	}

}
