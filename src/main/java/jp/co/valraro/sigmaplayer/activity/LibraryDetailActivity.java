/*
 * Shows one group of audio tracks from a downloaded library item and plays them. It lets the user
 * play, pause, seek, step between tracks, and pick a play speed and play mode. It also turns
 * download-service broadcasts into progress and completion UI. afterViews loads the group's tracks
 * from the local database, fills the list, applies the saved mode and speed, and prepares the
 * selected track without starting it. Player callbacks then drive the seek bar, a 500 ms position
 * timer and automatic advance. The player field is always read and written under playerLock, and
 * nowSelectIndex is shared by navigation, playback and row highlighting. afterViews reads audio,
 * downloadItem, navigationFragment and the views, so these must be assigned before it runs.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.Action;
import jp.co.valraro.sigmaplayer.application.PlayMode;
import jp.co.valraro.sigmaplayer.application.PlaySpeed;
import jp.co.valraro.sigmaplayer.application.Player;
import jp.co.valraro.sigmaplayer.application.Setting;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.fragment.NavigationContentMenuFragment;
import jp.co.valraro.sigmaplayer.fragment.NavigationFragment;
import jp.co.valraro.sigmaplayer.fragment.NavigationLibraryFragment;
import jp.co.valraro.sigmaplayer.model.Audio;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Library;
import jp.co.valraro.sigmaplayer.service.ContentDownloadService;
import jp.co.valraro.sigmaplayer.utils.Utils;

public class LibraryDetailActivity extends ProgressActivity implements
		AdapterView.OnItemClickListener,
	PopupMenu.OnMenuItemClickListener,
	Player.onPlayerListener,
	NavigationFragment.OnNavigationListener,
	NavigationLibraryFragment.OnLibraryNavigationListener,
	SeekBar.OnSeekBarChangeListener{
	
	/**
	 * Step in milliseconds for the short skip buttons, so each press moves playback by 3 seconds.
	 */
	private final static int AUDIO_MOVE_MILLISECOND = 3000;
	
	/**
	 * Track the screen opened with; afterViews uses its group name and content id to query the
	 * other tracks of the same group.
	 */
	public Audio audio;
	/**
	 * Tracks of the current group ordered by id; the adapter is filled from this list, so list
	 * positions and adapter positions match.
	 */
	private ArrayList<Audio> audioList; 
	/**
	 * Index of the current track in audioList and the adapter; rows at this index are highlighted,
	 * so reloadAudioListView must follow any change.
	 */
	public int nowSelectIndex;
	public int productId;
	/**
	 * When non-zero, this page number is shown in place of the track's own page number.
	 */
	public int pageNumber;
	public DownloadItem downloadItem;
	public boolean cdNumberUse;
	
	public NavigationLibraryFragment navigationFragment;
	public TextView textViewName;
	public TextView textViewTitle;
	public TextView textViewPageNumber;
	public ListView listViewAudio;
	public TextView textViewAudioTitle;
	public TextView textViewAudioTrack;
	public TextView textViewDuration;
	public TextView textViewTimeProgress;
	public SeekBar seekBarAudio;
	public ImageButton imageButtonPlaySpeed;
	public ImageButton imageButtonPlayMode;
	public ToggleButton toggleButtonPlayAndStop;
	
	public boolean isPlay;
	/**
	 * Null while no track is loaded; stopAudio sets it back to null, so the next play builds a
	 * fresh Player.
	 */
	private Player player = null;
	private final Object playerLock = new Object();
	/**
	 * Recreated on every onStarted and cancelled by cancelPlaybackTimer.
	 */
	private TimerTask timerTaskPlaybackPosition;
	private Timer timerPlaybackPosition;
	
	/**
	 * Pressing OK on the completion dialog opens the vocabulary access screen through the
	 * navigation fragment.
	 */
	public void downloadComplete() {
		new AlertDialog.Builder(this).setMessage(R.string.complete_download)
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							navigationFragment.startVocabularyAccessActivity();
						}
				}).create().show();
	}
	
	@Override
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * A non-empty audioId extra resets playback to the track at nowSelectIndex. The receiver is
	 * registered here and unregistered in onPause, so broadcasts are handled only while the screen
	 * is in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		String contentId = intent.getStringExtra("contentId");
		final String audioId = intent.getStringExtra("audioId");
		Log.d(contentId, "contentId");
		Log.d(audioId, "audioId");
		
		if(audioId!=null && !audioId.equals("")){
			stopAudio();
			reloadAudioListView();
			AudioListAdapter audioListAdapter = (AudioListAdapter) listViewAudio.getAdapter();
			Audio audio = audioListAdapter.getItem(nowSelectIndex);
			if(audio == null){
				return;
			}
			showAudioInformation(audio);
			toggleButtonPlayAndStop.setChecked(true);
		}
		
		// These four actions are the ones broadcastReceiver dispatches on.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Action.DOWNLOAD_PROGRESS);
		filter.addAction(Action.DOWNLOAD_START);
		filter.addAction(Action.DOWNLOAD_COMPLETE);
		filter.addAction(Action.TOAST);
		
		registerReceiver(broadcastReceiver, filter);
	}
	
	@Override 
    protected void onPause(){
    	
    	super.onPause();
    	// Pairs with the registerReceiver in onResume, so each resume and pause registers and
    	// unregisters exactly once.
    	unregisterReceiver(broadcastReceiver);
    }
	
	/**
	 * Dispatches on the intent action; intents with no action, or an action not listed here, are
	 * ignored.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals(Action.DOWNLOAD_START)) {
				openDownloadProgress();
			} else if (action.equals(Action.DOWNLOAD_COMPLETE)) {
				closeDownloadProgress();
				downloadComplete();
			} else if (action.equals(Action.DOWNLOAD_PROGRESS)) {
				// A missing downloadRate extra reads as 0.0, which shows an empty progress.
				float percent = intent.getFloatExtra("downloadRate", 0.0f);
				setDownloadProgress(percent);
			} else if(action.equals(Action.TOAST)){
				String message = intent.getStringExtra("message");
				showToast(message);
			}
			
		}
	};
	
	/**
	 * Replacing the stored intent lets onResume read the new extras through getIntent();
	 * afterViews then rebuilds the screen for them.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		
		afterViews();
	}
	
	/**
	 * Fills the navigation bar and header, loads the group's tracks, selects the opening track,
	 * wires the seek bar and list, applies saved settings and prepares playback.
	 */
	public void afterViews() {
		navigationFragment.textViewNavigationTitle.setText(downloadItem.getName());
		navigationFragment.setInformationUrl(downloadItem.getInfo());
		navigationFragment.setProductId(productId);
		navigationFragment.setCdNumberUse(cdNumberUse);
		navigationFragment.setDownloadItem(downloadItem);
		navigationFragment.setOnNavigationListener(this);
		navigationFragment.setOnLibraryNavigationListener(this);
		navigationFragment.goneTopDivider();
		textViewName.setText(audio.getGroupName());
		String title = audio.getGroupTitle();
		// The title row is hidden when the group title is null or empty.
		if((title != null) && (!audio.getGroupTitle().isEmpty())){
			textViewTitle.setVisibility(View.VISIBLE);
			textViewTitle.setText(audio.getGroupTitle());
		} else {
			textViewTitle.setVisibility(View.GONE);
		}
		// An explicit pageNumber wins; otherwise the track's page is used, or blank when it has
		// none. For example, pageNumber 0 with track page 12 gives "p.12".
		if(pageNumber != 0){
			textViewPageNumber.setText("p." + pageNumber);
		} else {
			if(audio.getPageNumber() == null) {
				textViewPageNumber.setText("");
			} else {
				textViewPageNumber.setText("p." + audio.getPageNumber());
			}
		}
		
		Log.d(this.getClass().getName(), "cdNumberUse :" + navigationFragment.isCdNumberUse());
		Log.d(this.getClass().getName(), "title :" + downloadItem.getName());
		Log.d(this.getClass().getName(), "productId :" + productId);
		
		// Selects every track with the same group name and content id, ordered by id. A single
		// quote in the name is doubled so it stays inside the SQL string literal.
		ContentDatabaseHelper helper = new ContentDatabaseHelper(this);
		String sql = "SELECT * FROM audio WHERE group_name = '";
		String groupName = audio.getGroupName();
		if (groupName.contains("'") ) {
			groupName = groupName.replace("'", "''");
		}
		sql += groupName;
		sql += "'and content_id = ";
		sql += audio.getContentId();
		sql += " ORDER BY id";
		audioList = helper.selectAudioBySql(sql);
		
		// With no rows, nothing below runs: no adapter, seek listener or player is set up.
		if(audioList.size() == 0){
			return;
		}
		
		// Finds the opening track by id; if none matches, nowSelectIndex keeps its earlier value,
		// and with duplicate ids the last match wins.
		for(int i = 0; i < audioList.size(); i ++){
			if(audio.getId() == audioList.get(i).getId()){
				nowSelectIndex = i;
			}
		}
		showAudioInformation(audioList.get(nowSelectIndex));
		
		// Half the thumb size is used as the thumb offset.
		int offset = getResources().getDimensionPixelOffset(R.dimen.seek_bar_thumb_size) / 2;
		seekBarAudio.setThumbOffset(offset);
		seekBarAudio.setOnSeekBarChangeListener(this);
		
		AudioListAdapter adapter = new AudioListAdapter(this);
		adapter.addAll(audioList);
		listViewAudio.setAdapter(adapter);
		listViewAudio.setOnItemClickListener(this);
		listViewAudio.setSelection(nowSelectIndex);
		
		Setting setting = new Setting(this);
		setPlayMode(setting.getPlayMode());
		setPlaySpeed(setting.getPlaySpeed());
		
		// prepareOnly is true, so the file is loaded but not started, and a failed prepare here
		// shows no "no sound" toast.
		playAudio(audioList.get(nowSelectIndex), true);
	}
	
	/**
	 * Fills the now-playing area. The track label gets a CD prefix when the CD number is non-zero,
	 * so CD 2, track "05" shows as "2-05".
	 */
	private void showAudioInformation(Audio audio){
		Log.d(this.getClass().getName(), "isPlay: " + isPlay);
		
		textViewAudioTitle.setEllipsize(null);
		textViewAudioTitle.setText(audio.getTitle());
		textViewAudioTitle.setEllipsize(TextUtils.TruncateAt.END);
		String audioTrackNumber = audio.getTrackNumber();
		if(audio.getCdNumber() == 0){
			textViewAudioTrack.setText(audioTrackNumber);
		} else {
			textViewAudioTrack.setText(audio.getCdNumber() + "-" + audioTrackNumber);
		}
		// This stored duration text is replaced with the player's measured duration in onPrepared.
		textViewDuration.setText(audio.getAudioDuration());
	}
	
	/**
	 * Writes the duration, given in milliseconds, as m:ss.
	 */
	public void updateAudioDurationTextView(int duration){
		textViewDuration.setText(toFormatTimeString(duration));
	}
	
	/**
	 * Only swaps the button image; the stored setting is written by applyPlayMode.
	 */
	private void setPlayMode(PlayMode playMode){
		int resourceId = 0;
		switch(playMode){
		case Continuous:
			resourceId = R.drawable.button_play_mode_continuous;
			break;
		case Track:
			resourceId = R.drawable.button_play_mode_track;
			break;
		case Page:
			resourceId = R.drawable.button_play_mode_page;
			break;
		}
		imageButtonPlayMode.setBackground(getDrawable(resourceId));
	}
	
	private void setPlaySpeed(PlaySpeed playSpeed){
		int resourceId = 0;
		switch(playSpeed){
		case High:
			resourceId = R.drawable.button_play_speed_high;
			break;
		case Normal:
			resourceId = R.drawable.button_play_speed_normal;
			break;
		case Slow:
			resourceId = R.drawable.button_play_speed_slow;
			break;
		}
		imageButtonPlaySpeed.setBackground(getDrawable(resourceId));
	}
	
	/**
	 * Stops the current player, moves the selection to the tapped row, refreshes the highlight,
	 * and sets the play toggle to checked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		stopAudio();
		nowSelectIndex = position;
		reloadAudioListView();
		AudioListAdapter audioListAdapter = (AudioListAdapter) listViewAudio.getAdapter();
		Audio audio = audioListAdapter.getItem(position);
		if(audio == null){
			return;
		}
		showAudioInformation(audio);
		toggleButtonPlayAndStop.setChecked(true);
	}
	
	/**
	 * Redraws every row so the highlight follows nowSelectIndex.
	 */
	public void reloadAudioListView(){
		AudioListAdapter audioListAdapter = (AudioListAdapter) listViewAudio.getAdapter();
		audioListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * A cancelled java.util.Timer cannot schedule again, which is why onStarted always creates a
	 * new one.
	 */
	private void cancelPlaybackTimer(){
		if(timerTaskPlaybackPosition != null){
			timerTaskPlaybackPosition.cancel();
		}
		if(timerPlaybackPosition != null){
			timerPlaybackPosition.cancel();
		}
	}
	
	/**
	 * Does nothing on the first track.
	 */
	public void buttonPrev(){
		if(nowSelectIndex > 0){
			stopAudio();
			nowSelectIndex--;
			Audio audio = audioList.get(nowSelectIndex);
			reloadAudioListView();
			showAudioInformation(audio);
			toggleButtonPlayAndStop.setChecked(true);
		}
	}
	
	/**
	 * Rewinds by 3 seconds without going below 0; at 2000 ms the target is -1000, which clamps to
	 * 0.
	 */
	public void buttonPrevShort(){
		synchronized (playerLock) {
			if(player != null){
				int seekToPosition = player.getCurrentPosition() - AUDIO_MOVE_MILLISECOND;
				if(seekToPosition < 0){
					seekToPosition = 0;
				}
				player.seekTo(seekToPosition);
				updatePlaybackPosition();
			}
		}
	}
	
	/**
	 * Checked with no player, it builds and starts one for the current track; if that track has no
	 * file for the current speed, noSoundSetting runs. Unchecked, it pauses but keeps the player,
	 * so checking again resumes from the same position.
	 */
	public void toggleButtonPlayAndStop(boolean isChecked){
		if(isChecked){
			synchronized (playerLock) {
				if(player == null){
					if(!playAudio(audioList.get(nowSelectIndex))){
						noSoundSetting();
					}
				} else {
					// 一次停止状態から再生再開させる場合
					if(!player.isPlaying()) {
						player.start();
					}
				}
			}
		} else {
			synchronized (playerLock) {
				if(player != null){
					if(player.isPlaying()){
						player.pause();
					}
				}
			}
			cancelPlaybackTimer();
		}
	}
	
	/**
	 * Drops the player so the next play creates a new one, stops the timer and unchecks the
	 * toggle.
	 */
	private void stopAudio(){
		synchronized (playerLock) {
			if(player != null){
				player.stop();
				player = null;
			}
		}
		cancelPlaybackTimer();
		toggleButtonPlayAndStop.setChecked(false);
	}
	
	/**
	 * With a duration of 60000 ms at position 58000, the target of 61000 is clamped to 59500.
	 */
	public void buttonNextShort(){
		synchronized (playerLock) {
			if(player != null){
				int seekToPosition = player.getCurrentPosition() + AUDIO_MOVE_MILLISECOND;
				// 最終位置の500ms手前で止める
				if(seekToPosition > player.getDuration()-500) {
					seekToPosition = player.getDuration()-500;
				}
				player.seekTo(seekToPosition);
				updatePlaybackPosition();
			}
		}
	}
	
	/**
	 * Does nothing on the last track.
	 */
	public void buttonNext(){
		if(nowSelectIndex + 1 < audioList.size()){
			stopAudio();
			nowSelectIndex++;
			Audio audio = audioList.get(nowSelectIndex);
			reloadAudioListView();
			showAudioInformation(audio);
			toggleButtonPlayAndStop.setChecked(true);
		}
	}
	
	/**
	 * Each menu item uses its string resource id as its item id, which is what onMenuItemClick
	 * switches on.
	 */
	public void imageButtonPlaySpeed(){
		PopupMenu popup = new PopupMenu(this, imageButtonPlaySpeed);
		popup.setOnMenuItemClickListener(this);
		Menu menu = popup.getMenu();
		menu.add(0, R.string.high, 0, getString(R.string.high));
		menu.add(0, R.string.normal, 0, getString(R.string.normal));
		menu.add(0, R.string.slow, 0, getString(R.string.slow));
		popup.show();
	}
	
	public void imageButtonPlayMode(){
		PopupMenu popup = new PopupMenu(this, imageButtonPlayMode);
		popup.setOnMenuItemClickListener(this);
		Menu menu = popup.getMenu();
		menu.add(0, R.string.continuous, 0, getString(R.string.continuous));
		menu.add(0, R.string.page, 0, getString(R.string.page));
		menu.add(0, R.string.track, 0, getString(R.string.track));
		popup.show();
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch(item.getItemId()){
		case R.string.continuous:
			applyPlayMode(PlayMode.Continuous);
			break;
		case R.string.track:
			applyPlayMode(PlayMode.Track);
			break;
		case R.string.page:
			applyPlayMode(PlayMode.Page);
			break;
		case R.string.high:
			applyPlaySpeedAndPlay(PlaySpeed.High);
			break;
		case R.string.normal:
			applyPlaySpeedAndPlay(PlaySpeed.Normal);
			break;
		case R.string.slow:
			applyPlaySpeedAndPlay(PlaySpeed.Slow);
			break;
		}
		return false;
	}
	
	/**
	 * Stores the mode and redraws the button from the stored value; playback is untouched, and the
	 * mode is next read in onCompleted.
	 */
	private void applyPlayMode(PlayMode playMode){
		Setting setting = new Setting(this);
		setting.setPlayMode(playMode);
		setPlayMode(setting.getPlayMode());
	}
	
	/**
	 * Each speed uses its own audio file, so after storing the speed the current player is stopped
	 * and the toggle is set to checked again.
	 */
	private void applyPlaySpeedAndPlay(PlaySpeed playSpeed){
		Setting setting = new Setting(this);
		setting.setPlaySpeed(playSpeed);
		setPlaySpeed(setting.getPlaySpeed());
		stopAudio();
		toggleButtonPlayAndStop.setChecked(true);
	}
	
	/**
	 * Picks the file for the saved speed and returns false if there is none. Otherwise it returns
	 * true, even when prepare fails; that failure triggers noSoundSetting only when prepareOnly is
	 * false.
	 */
	private boolean playAudio(Audio audio, boolean prepareOnly){
		 
		Setting setting = new Setting(this);
		String audioFilename = null;
		switch(setting.getPlaySpeed()){
		case High:
			audioFilename = audio.getAudioFilenameHighSpeed();
			break;
		case Normal:
			audioFilename = audio.getAudioFilenameNormalSpeed();
			break;
		case Slow:
			audioFilename = audio.getAudioFilenameSlowSpeed();
			break;
		}
		if((audioFilename == null) || audioFilename.isEmpty()){
			return false;
		}
		
		String zipFileUrl = downloadItem.getAudioDataUrl();
		Log.d(this.getClass().getSimpleName(), "zip file url: " + zipFileUrl);
		// The folder name is the zip file's name without ".zip"; for ".../lesson1.zip" the path
		// becomes the save directory for "lesson1", then "/", then the audio file name.
		String fileName = new File(zipFileUrl).getName().replace(".zip", "");
		String libraryDirectory = Utils.getDownloadFilesSaveDirectory(this, fileName);
		Log.d(this.getClass().getSimpleName(), "download files save dir: " + libraryDirectory);
		String audioPath = libraryDirectory + "/" + audioFilename;
		Log.d(this.getClass().getSimpleName(), "audioPath: " + audioPath);
		synchronized (playerLock) {
			// The player being replaced (a reloaded screen) stops and releases its file first.
			if(player != null){
				player.stop();
			}
			player = new Player();
			player.setOnPlayerListener(this);
			if(player != null){
				if(! player.prepare(audioPath, prepareOnly)){
					// 準備に失敗した場合の処理
					if(! prepareOnly){
						noSoundSetting();
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Prepares and starts playback at once.
	 */
	private boolean playAudio(Audio audio){
		return playAudio(audio, false);
	}
	
	/**
	 * 125000 ms gives 125 s, which is "2:05"; minutes are not wrapped, so 3725000 ms gives
	 * "62:05".
	 */
	private String toFormatTimeString(int ms){
		int time = ms / 1000;
		int second = time % 60;
		int minute = time / 60;
		return String.format("%01d:%02d", minute, second);
	}
	
	/**
	 * Resets the seek bar and elapsed-time label to zero and tells the user the track has no
	 * sound.
	 */
	private void noSoundSetting(){
		stopAudio();
		seekBarAudio.setMax(0);
		seekBarAudio.setProgress(0);
		textViewTimeProgress.setText(toFormatTimeString(0));
		toggleButtonPlayAndStop.setChecked(false);
		Toast.makeText(this, R.string.no_sound, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The seek bar's maximum becomes the duration in milliseconds, so every progress value is a
	 * playback position in milliseconds.
	 */
	@Override
	public void onPrepared(Player player) {
		setSeekBarMax(player.getDuration());
		updateAudioDurationTextView(player.getDuration());
		nextAudioToLastPosition();
	}
	
	/**
	 * 機能:次回再生の音声ファイルを最終行に表示
	 */
	public void nextAudioToLastPosition(){
		// If the next track is at or past the last visible row, scrolls so the current row sits
		// two row heights above the bottom, keeping the next row in view. With rows 0 to 7 visible
		// and the current row at 6, 7 >= 7 triggers the scroll.
		int lastIndex = listViewAudio.getLastVisiblePosition();
		int height = getResources().getDimensionPixelSize(
				R.dimen.library_group_item_height);
		if(nowSelectIndex + 1 >= lastIndex){
			listViewAudio.setSelectionFromTop(nowSelectIndex, listViewAudio.getHeight() - height * 2);
		}
	}
	

	@Override
	public void onStarted(Player player) {
		// Any earlier timer is cancelled first, so only one timer updates the position at a time.
		cancelPlaybackTimer();
		
		timerTaskPlaybackPosition = new TimerTask() {
			@Override
			public void run() {
				// The views belong to the UI thread, so each update is handed to it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updatePlaybackPosition();
					}
				});
			}
		};
		timerPlaybackPosition = new Timer();
		// The first update runs at once, then every 500 ms, ticked by the Timer's own thread.
		timerPlaybackPosition.schedule(timerTaskPlaybackPosition, 0, 500);
	}
	
	/**
	 * Nothing to do here; the pause path in toggleButtonPlayAndStop already cancels the timer.
	 */
	@Override
	public void onPaused(Player player) {
		
	}

	/**
	 * Rewinds the finished track to 0, then acts on the stored play mode. Continuous moves to the
	 * next track until the list ends, and Track always stops.
	 */
	@Override
	public void onCompleted(Player player) {
		player.seekTo(0);
		updatePlaybackPosition();
		Setting setting = new Setting(this);
		Log.d(getClass().getSimpleName(), "#onCompleted()");
		switch(setting.getPlayMode()){
		case Continuous:
			if(nowSelectIndex + 1 < audioList.size()){ 
				++nowSelectIndex;
				Audio audio = audioList.get(nowSelectIndex);
				reloadAudioListView();
				showAudioInformation(audio);
				if(!playAudio(audio)){
					noSoundSetting();
				}
			} else {
				stopAudio();
			}
			break;
		// Moves on only when both tracks carry the same non-zero page, with a missing page counted
		// as 0. Page 12 followed by 12 continues, 12 followed by 13 stops, and two missing pages
		// also stop.
		case Page:
			int currentPage = 0;
			int nextPage = 0;
			if(nowSelectIndex + 1 < audioList.size()){
				Audio currentAudio = audioList.get(nowSelectIndex);
				if(currentAudio.getPageNumber() != null){
					currentPage = currentAudio.getPageNumber();
				}
				Audio audio = audioList.get(nowSelectIndex + 1);
				if(audio.getPageNumber() != null){
					nextPage = audio.getPageNumber();
				}
				if(currentPage != nextPage
					|| (currentPage == 0 && nextPage == 0)){
					stopAudio();
				} else {
					++nowSelectIndex;
					reloadAudioListView();
					showAudioInformation(audio);
					if(!playAudio(audio)){
						noSoundSetting();
					}
				}
			} else {
				stopAudio();
			}
			break;
		case Track:
			stopAudio();
			break;
		}
	}

	/**
	 * Any player error is shown to the user as "no sound".
	 */
	@Override
	public void onError(Player player, int what, int extra) {
		noSoundSetting();
	}
	
	public void setSeekBarMax(int max) {
		seekBarAudio.setMax(max);
	}
	
	/**
	 * Reads the position under the lock and shows 0 when there is no player, so the bar and label
	 * reset after a stop; the timer calls this on the UI thread.
	 */
	public void updatePlaybackPosition() {
		int pos = 0;
		synchronized (playerLock) {
			if(player != null){
				pos = player.getCurrentPosition();
			}
		}
		seekBarAudio.setProgress(pos);
		textViewTimeProgress.setText(toFormatTimeString(pos));
	}
	
	/**
	 * Back always consumes the event: while audio plays it asks for confirmation, otherwise it
	 * finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			synchronized (playerLock) {
				if(player != null && player.isPlaying()){
					showConfirmBack();
				} else {
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A paused or prepared player is released too when the screen closes.
		stopAudio();
	}
	
	/**
	 * Yes cancels the timer, stops playback and finishes the activity; No only closes the dialog.
	 */
	public void showConfirmBack(){
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(R.string.confirm_sound_stop_to_prev)
			.setNegativeButton(R.string.no, null)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancelPlaybackTimer();
					stopAudio();
					finish();
				}
			}).create().show();
	}
	
	/**
	 * Returns false when the confirmation dialog is shown, and true otherwise; the dialog's Yes
	 * then finishes the activity itself.
	 */
	@Override
	public boolean onBackSelectedListener(NavigationFragment navigationFragment) {
		synchronized (playerLock) {
			if(player != null){
				if(player.isPlaying()){
					showConfirmBack();	
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Same pattern as onBackSelectedListener, but Yes stops playback and opens quick access
	 * through the navigation fragment.
	 */
	@Override
	public boolean onQuickAccessSelectedListener(NavigationContentMenuFragment navigationFragment) {
		synchronized (playerLock) {
			if(player != null){
				if(player.isPlaying()){
					new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(R.string.confirm_sound_stop_to_quick_access)
						.setNegativeButton(R.string.no, null)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								cancelPlaybackTimer();
								stopAudio();
								LibraryDetailActivity.this.navigationFragment.showQuickAccess();
							}
						}).create().show();
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Only user drags seek the player; setProgress calls from updatePlaybackPosition report
	 * fromUser as false, so they do not seek again.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if(fromUser){
			synchronized (playerLock) {
				if(player != null){
					player.seekTo(progress);
					updatePlaybackPosition();
				}
			}
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Builds list rows for audioList, highlighting the row at nowSelectIndex. The resource id 0
	 * passed to the super constructor is never used, because getView inflates its own layout.
	 */
	private class AudioListAdapter extends ArrayAdapter<Audio> {

		private AudioListAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused, so every field below is set again for each row.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_library_detail, null);
			}
			Audio audio = getItem(position);
			if (audio == null) {
				return convertView;
			}
			// Row height comes from the same dimension that nextAudioToLastPosition uses for its
			// scroll offset.
			convertView.setLayoutParams(
				new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					getResources().getDimensionPixelSize(R.dimen.library_group_item_height)));
			// Background and text colours switch together based on whether this row is the current
			// track.
			boolean selected = position == nowSelectIndex;
			convertView.setBackground(
				getDrawable(selected ?
					R.color.audio_list_item_selected_color :
						R.color.audio_list_item_unselected_color));
			int color = selected ?
				R.color.audio_list_item_selected_text_color :
					R.color.audio_list_item_unselected_text_color;

			TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
			textViewName.setText(audio.getTitle());
			textViewName.setTextColor(getResources().getColor(color));

			TextView textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
			// Uses the same CD-track label format as showAudioInformation.
			String audioTrackNumber = audio.getTrackNumber();
			if(audio.getCdNumber() != 0){
				audioTrackNumber = audio.getCdNumber() + "-" + audioTrackNumber;
			}
			textViewTitle.setText(audioTrackNumber);
			textViewTitle.setTextColor(getResources().getColor(color));
			TextView textViewDuration = (TextView) convertView.findViewById(R.id.textViewDuration);
			textViewDuration.setText(audio.getAudioDuration());
			textViewDuration.setTextColor(getResources().getColor(color));
			return convertView;
		}
	}

	/**
	 * Asks ContentDownloadService to download the item with the DOWNLOAD action. The receiver
	 * registered in onResume handles the DOWNLOAD_START, DOWNLOAD_PROGRESS and DOWNLOAD_COMPLETE
	 * broadcasts.
	 */
	@Override
	public void onUpdate(NavigationLibraryFragment navigationLibraryFragment, int productId, DownloadItem downloadItem, boolean libraryUse, Library library, boolean libraryZipUpdate) {
		Intent intent = new Intent(this, ContentDownloadService.class);
		intent.setAction(Action.DOWNLOAD);
		intent.putExtra("productId", productId);
		intent.putExtra("downloadItem", downloadItem);
		intent.putExtra("libraryUse", libraryUse);
		intent.putExtra("library", library);
		intent.putExtra("libraryZipUpdate", libraryZipUpdate);
		intent.putExtra("license", (String) null);
		
		intent.putExtra("isCustom", true);
		startService(intent);
	}
}
