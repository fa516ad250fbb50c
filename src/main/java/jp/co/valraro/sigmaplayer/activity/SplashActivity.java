/*
 * Sends every launch on to MainActivity_, and turns a deep-link VIEW intent into extras that point
 * at one audio item. onResume starts a background thread that waits briefly and then calls
 * moveToMainActivity. An "http" link is matched to an audio row by its full URL, and a "sigma-app"
 * link is parsed into content, audio and web-URL values. Both deep-link paths then load the
 * DownloadItem and the local Library rows and start MainActivity_ with the action MOVE_TO_LIBRARY.
 * A plain launch or an unknown scheme starts MainActivity_ with no extras, a lookup that finds
 * nothing finishes the splash without starting anything, and onStop finishes it once another
 * screen covers it.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.Action;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;
import jp.co.valraro.sigmaplayer.model.Audio;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Library;

public class SplashActivity extends AppCompatActivity {

	/**
	 * moveToMainActivity fills these fields from the link and the database lookups, and also
	 * copies the values into the MainActivity_ intent as extras; dialogFlag is set only on the
	 * http path.
	 */
	DownloadItem downloadItem;
	ArrayList<Audio> audioList;
	private boolean libraryUse;
	private Library library;
	String contentId = null;
	String audioId = null;
	String webUrl = null;
	private Boolean dialogFlag;


	/**
	 * Runs on the worker thread started in onResume, not on the UI thread, which is why the toast
	 * below is posted with runOnUiThread. Each deep-link branch returns right after its own
	 * startActivity, so only plain launches and unknown schemes reach the transition at the end.
	 */
	public void moveToMainActivity() {
		Intent intent = getIntent();
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			if (uri != null) {
				String uriString = uri.toString();
				Log.d(uriString, "hostStr");
				// The scheme is the text before the first "://". A string without it comes back
				// whole, matches no case and goes to default.
				String scheme = uriString.split("://")[0];
				switch (scheme) {
					case "http": {
						ContentDatabaseHelper helper = new ContentDatabaseHelper(getApplicationContext());
						// The whole link string is matched against audio_url_scheme, and
						// sqlEscapeString quotes it as one SQL literal. Only the lowest-id match,
						// at index 0, is used below.
						audioList = helper.selectAudioBySql("SELECT * FROM audio WHERE audio_url_scheme = " + DatabaseUtils.sqlEscapeString(uriString) + " ORDER BY id");
						if(audioList==null){
							this.finish();
							return;
						}else if(audioList.size()==0){
							this.finish();
							return;
						}
						audioId = String.valueOf(audioList.get(0).getId());
						contentId = String.valueOf(audioList.get(0).getContentId());
						webUrl = String.valueOf(audioList.get(0).getAudioWebUrl());
						// 教材IDに対応するDownloadItemを取得
						downloadItem = helper.selectDownloadItemById(Integer.parseInt(contentId));

						dialogFlag = false;
						Intent mainIntent = new Intent(SplashActivity.this, MainActivity_.class);
						// 教材ID
						mainIntent.putExtra("contentId", contentId);
						// 音声ID
						mainIntent.putExtra("audioId", audioId);
						// 音声ウェブURL
						mainIntent.putExtra("webUrl", webUrl);
						mainIntent.putExtra("downloadItem", downloadItem);

						mainIntent.setAction(Action.MOVE_TO_LIBRARY);
						// A later putExtra with the same key replaces this value, so MainActivity_
						// receives "JUMP".
						mainIntent.putExtra("flag", "HTTP");
						// ローカルライブラリを利用、DownloadItemと紐づくLibraryデーターを取得
						LocalDatabaseHelper databaseHelper = new LocalDatabaseHelper(SplashActivity.this);
						List<Library> libraries = databaseHelper.selectByProductId(downloadItem.getId());
						if (libraries.size() > 0) {
							libraryUse = true;
							library = libraries.get(0);
							mainIntent.putExtra("libraryUse", true);
							mainIntent.putExtra("library", library);
						}else{
							libraryUse = false;
							mainIntent.putExtra("libraryUse", false);
						}
						// position ends as the index of the last library entry whose product id
						// equals the DownloadItem id, or 0 if none matches; for example, product
						// ids [5, 7, 5] with id 5 give 2.
						int position = 0;
						List<Library> allLibraries = databaseHelper.selectAllLibrary();
						for (int j = 0; j < allLibraries.size(); j++) {
							if (allLibraries.get(j).getProductId() == downloadItem.getId()) {
								position = j;
							}
						}
						mainIntent.putExtra("position", position);
						mainIntent.putExtra("cdNumberUse", false);
						mainIntent.putExtra("audio", audioList.get(0));
						mainIntent.putExtra("flag", "JUMP");
						// ディープリンク（ウェブからの起動）フラグ
						mainIntent.putExtra("httpFlag", "HTTP");
						startActivity(mainIntent);
						return;
					}
					case "sigma-app": {
						try{
							String queryParts[] = uriString.split("&");
							if (queryParts.length >= 1) {
								contentId = queryParts[0].split("=")[1];
							}
							if (queryParts.length >= 2) {
								audioId = queryParts[1].split("=")[1];
							}
							if (queryParts.length >= 3) {
								webUrl = queryParts[2].split("=")[1];
							}
						}
						catch(ArrayIndexOutOfBoundsException e){
							this.finish();
							return;
						}
						Log.d(contentId, "contentId");
						Log.d(audioId, "audioId");
						Log.d(webUrl, "webUrl");
						ContentDatabaseHelper helper = new ContentDatabaseHelper(getApplicationContext());
						// 教材IDに対応するDownloadItemを取得
						try {
							// parseInt throws NumberFormatException for a non-numeric or null
							// contentId, and that ends the launch the same way as a missing item
							// does.
							downloadItem = helper.selectDownloadItemById(Integer.parseInt(contentId));
						} catch (NumberFormatException e) {
							this.finish();
							return;
						}

						// 数字以外の音声IDや、ない教材は該当なしとして扱う
						if (downloadItem == null || audioId == null || !audioId.matches("\\d+")) {
							this.finish();
							return;
						}
						// audioId has passed the digits-only check above, so it is concatenated as
						// a bare number.
						audioList = helper.selectAudioBySql("SELECT * FROM audio WHERE id = " + audioId+" ORDER BY id");
						try{
							// An empty result throws IndexOutOfBoundsException here, and the catch
							// treats it like a null first row.
							if(audioList.get(0)==null){
								this.finish();
								return;
							}
						}
						catch(IndexOutOfBoundsException e){
							this.finish();
							return;
						}
						Intent mainIntent = new Intent(SplashActivity.this, MainActivity_.class);
						// 教材ID
						mainIntent.putExtra("contentId", contentId);
						// 音声ID
						mainIntent.putExtra("audioId", audioId);
						// 音声ウェブURL
						mainIntent.putExtra("webUrl", webUrl);
						mainIntent.putExtra("downloadItem", downloadItem);
						mainIntent.setAction(Action.MOVE_TO_LIBRARY);
						mainIntent.putExtra("flag", "JUMP");
						mainIntent.putExtra("httpFlag", "");

						// ローカルライブラリを利用、DownloadItemと紐づくLibraryデーターを取得
						LocalDatabaseHelper databaseHelper = new LocalDatabaseHelper(SplashActivity.this);
						List<Library> libraries = databaseHelper.selectByProductId(downloadItem.getId());
						if (libraries.size() > 0) {
							libraryUse = true;
							library = libraries.get(0);
							mainIntent.putExtra("libraryUse", true);
							mainIntent.putExtra("library", library);
						}else{
							libraryUse = false;
							mainIntent.putExtra("libraryUse", false);
						}
						int position = 0;
						List<Library> allLibraries = databaseHelper.selectAllLibrary();
						for (int j = 0; j < allLibraries.size(); j++) {
							if (allLibraries.get(j).getProductId() == downloadItem.getId()) {
								position = j;
							}
						}
						mainIntent.putExtra("position", position);
						mainIntent.putExtra("cdNumberUse", false);
						mainIntent.putExtra("audio", audioList.get(0));
						mainIntent.putExtra("flag", "JUMP");
						mainIntent.putExtra("httpFlag", "");

						startActivity(mainIntent);

						return;
					}
					// An unknown scheme shows the toast (on the UI thread) and then falls through to
					// the plain MainActivity_ start.
					default:
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(SplashActivity.this, "URLが正しくありません", Toast.LENGTH_SHORT).show();
							}
						});
						break;
				}
			}
		}

		Log.d(this.getClass().getName(), "#moveToMainActivity");
		// メイン画面へ
		Intent moveIntent = new Intent(SplashActivity.this, MainActivity_.class);
		startActivity(moveIntent);
		// The custom transition applies only on this plain-launch path.
		overridePendingTransition(R.anim.in_main_activity, R.anim.out_splash_activity);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The 200 ms sleep runs on a separate thread so the UI thread is never blocked; an
		// interrupt just cuts the wait short before the move.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					// 無視
				}
				moveToMainActivity();
			}
		});
		thread.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(this.getClass().getName(), "#onStop");
		// Finishing in onStop removes the splash once MainActivity_ covers it, so Back does not
		// return to it and no later onResume starts another launch thread.
		finish();
	}

}
