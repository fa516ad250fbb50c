/*
 * Shows the audio groups of one library entry and opens the detail screen for a tapped group.
 * afterViews picks the library by selectedIndex from the local database, configures the navigation
 * fragment, queries the content database for one row per group and fills the list. onResume can
 * forward a "JUMP" request from the launching Intent straight to the detail screen, and registers
 * a receiver for download and toast broadcasts that onPause unregisters. onUpdate hands a download
 * request to ContentDownloadService.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.Action;
import jp.co.valraro.sigmaplayer.application.MyApplication;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;
import jp.co.valraro.sigmaplayer.fragment.NavigationContentMenuFragment;
import jp.co.valraro.sigmaplayer.fragment.NavigationLibraryFragment;
import jp.co.valraro.sigmaplayer.model.Audio;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Library;
import jp.co.valraro.sigmaplayer.service.ContentDownloadService;

public class LibraryGroupActivity extends ProgressActivity implements
		AdapterView.OnItemClickListener, NavigationLibraryFragment.OnLibraryNavigationListener {
	/**
	 * downloadItem and selectedIndex must be set before afterViews runs; selectedIndex indexes the
	 * list returned by selectAllLibrary.
	 */
	public DownloadItem downloadItem;
	public int selectedIndex;

	public ListView listViewAudioGroup;
	public NavigationLibraryFragment navigationFragment;

	/**
	 * Tracks registration so that repeated resume and pause calls register and unregister the
	 * receiver at most once each.
	 */
	private boolean isReceiverRegistered;
	private Intent intent, currentIntent;


	@Override
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void onResume() {
		super.onResume();

		currentIntent = getIntent();
		
		MyApplication application = (MyApplication) getApplication();
		if(currentIntent != null && application != null) {
			currentIntent.getBooleanExtra("FLAG", false);
			// A missing TIMESTAMP reads as 0; the application object stores the value whenever it
			// differs from the previous one.
			long currentTimeStamp = currentIntent.getLongExtra("TIMESTAMP", 0);
			if(application.getPrevTimestamp() == currentTimeStamp) {
				currentIntent = getIntent();
			} else {
				application.setPrevTimestamp(currentTimeStamp);
			}
		}
		if(currentIntent.getStringExtra("flag") != null && currentIntent.getStringExtra("flag").equals("JUMP")){
			
			// The flag is removed and later overwritten with "notJUMP", so resuming again with the
			// same Intent does not forward a second time. When contentId or audioId is missing,
			// the flag is still removed and nothing opens.
			currentIntent.removeExtra("flag");
			
            String detailContentId = currentIntent.getStringExtra("contentId");
            String audioId = currentIntent.getStringExtra("audioId");
            Log.d(detailContentId,"contentId");
            Log.d(audioId,"audioId");
            if(detailContentId == null || audioId == null) {}
            else {
                
            	DownloadItem detailDownloadItem = (DownloadItem)currentIntent.getSerializableExtra("downloadItem");
            	int detailSelectedIndex  = currentIntent.getIntExtra("selectedIndex", 0);
            	Audio detailAudio = (Audio) currentIntent.getSerializableExtra("audio");
            	currentIntent.putExtra("flag","notJUMP");
            	
                currentIntent = null;
                
                // LibraryDetailActivity_ reads downloadItem, productId, cdNumberUse and audio from
                // this Intent; selectedIndex, contentId and audioId are not among the keys its
                // injectExtras_ reads, and nowSelectIndex is not set.
                Intent detailIntent  = new Intent(LibraryGroupActivity.this, LibraryDetailActivity_.class);
                detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                detailIntent.putExtra("downloadItem", detailDownloadItem);
                detailIntent.putExtra("selectedIndex", detailSelectedIndex);
				// The product id comes from the navigation fragment, where afterViews stores it.
				detailIntent.putExtra("productId", navigationFragment.getProductId());
				detailIntent.putExtra("contentId", detailContentId);
				detailIntent.putExtra("audioId", audioId);
				detailIntent.putExtra("cdNumberUse", false);
				detailIntent.putExtra("audio", detailAudio);
				startActivity(detailIntent);
			}
        }
		
		// Receives the download start, progress and complete broadcasts and toast broadcasts while
		// this activity is resumed.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Action.DOWNLOAD_START);
		filter.addAction(Action.DOWNLOAD_PROGRESS);
		filter.addAction(Action.DOWNLOAD_COMPLETE);
		filter.addAction(Action.TOAST);
		if (!isReceiverRegistered) {
			registerReceiver(broadcastReceiver, filter);
			isReceiverRegistered = true;
		}
	};

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
	}

	public void afterViews() {
		ContentDatabaseHelper contentHelper = null;
		LocalDatabaseHelper localHelper = new LocalDatabaseHelper(LibraryGroupActivity.this);
		Library library;

		ArrayList<Library> libraries = localHelper.selectAllLibrary(); 


		// An index outside the library list throws IndexOutOfBoundsException here.
		library = libraries.get(selectedIndex);

		navigationFragment.textViewNavigationTitle.setText(downloadItem
				.getName());
		navigationFragment.setInformationUrl(downloadItem.getInfo());
		navigationFragment.setProductId(library.getProductId());
		navigationFragment.setDownloadItem(downloadItem);
		navigationFragment.setOnLibraryNavigationListener(this);
		navigationFragment.goneTopDivider();
		// Any other type leaves the filter empty, so every audio row of the product is included.
		String where = "";
		// Type 1 shows only sample rows; types 2 and 4 (extra not bought) exclude extra content.
		if (library.getType() == 1)
			where = " AND sample_flg = 1";
		if (library.getType() == 2 || library.getType() == 4)
			where = " AND ex_content_flg = 0";
		// For product 12 with type 1 this yields "SELECT * FROM audio WHERE content_id = 12 AND
		// sample_flg = 1 GROUP BY group_name ORDER BY id, MIN(id)", giving one row per group name.
		String sql = "SELECT * FROM audio WHERE content_id = "
				+ library.getProductId()
				+ where
				+ " GROUP BY group_name ORDER BY id, MIN(id)";

		Log.d(getClass().getName(), "sql: " + sql);
		
		contentHelper = new ContentDatabaseHelper(LibraryGroupActivity.this);
		ArrayList<Audio> audioList = contentHelper.selectAudioBySql(sql);

		// Only the first row decides: a CD number above 0 turns CD numbering on, and an empty
		// result turns it off.
		if (audioList.size() > 0) {
			if (audioList.get(0).getCdNumber() > 0) {
				navigationFragment.setCdNumberUse(true);
			} else {
				navigationFragment.setCdNumberUse(false);
			}
		} else {
			navigationFragment.setCdNumberUse(false);
		}

		Log.d(getClass().getName(), "cdNumberUse :" + navigationFragment.isCdNumberUse());

		Log.d(getClass().getName(), "title :" + downloadItem.getName());
		Log.d(getClass().getName(), "productId :" + library.getProductId());

		AudioGroupAdapter adapter = new AudioGroupAdapter(
				LibraryGroupActivity.this);
		adapter.addAll(audioList);
		listViewAudioGroup.setAdapter(adapter);
		listViewAudioGroup.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {

		AudioGroupAdapter adapter = (AudioGroupAdapter) listViewAudioGroup
				.getAdapter();

		Audio audio = adapter.getItem(position);
		if (audio == null)
			return;

		Intent detailIntent = new Intent(LibraryGroupActivity.this,
				LibraryDetailActivity_.class);
		// CLEAR_TOP reuses an existing detail instance in the task by clearing the activities
		// above it; nowSelectIndex always starts at 0 from this screen.
		detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		detailIntent.putExtra("downloadItem", downloadItem);
		detailIntent.putExtra("audio", audio);
		detailIntent.putExtra("nowSelectIndex", 0);
		detailIntent.putExtra("productId", navigationFragment.getProductId());
		detailIntent.putExtra("cdNumberUse", navigationFragment.isCdNumberUse());
		startActivity(detailIntent);

	}

	public void downloadComplete() {

		// Pressing OK asks the navigation fragment to open the vocabulary access screen.
		new AlertDialog.Builder(LibraryGroupActivity.this)
				.setMessage(R.string.complete_download)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								navigationFragment.startVocabularyAccessActivity();
							}
						}).create().show();
	};

	@Override
	protected void onPause() {
		super.onPause();

		intent = null;
		currentIntent = null;
		// An IllegalArgumentException from unregistering is swallowed, and the flag is reset
		// either way so the next onResume registers again.
		if (isReceiverRegistered) {
			try {
				unregisterReceiver(broadcastReceiver);
			} catch (IllegalArgumentException e) {

			}
			isReceiverRegistered = false;
		}
	};

	@Override
	public void onUpdate(NavigationLibraryFragment fragment, int productId,
			DownloadItem item, boolean libraryUse, Library library,
			boolean libraryZipUpdate) {
		// Download requests go to ContentDownloadService with a null license and isCustom true;
		// the receiver registered in onResume reacts to DOWNLOAD_* broadcasts.
		Intent intent = new Intent(this, ContentDownloadService.class);
		intent.setAction(Action.DOWNLOAD);
		intent.putExtra("productId", productId);
		intent.putExtra("downloadItem", item);
		intent.putExtra("libraryUse", libraryUse);
		intent.putExtra("library", library);
		intent.putExtra("libraryZipUpdate", libraryZipUpdate);
		intent.putExtra("license", (String) null);
		intent.putExtra("isCustom", true);
		startService(intent);
	}

	@Override
	public boolean onQuickAccessSelectedListener(
			NavigationContentMenuFragment fragment) {
		// Reports the quick-access selection as handled without doing anything further.
		return true;
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Null intents, null actions and unknown actions are ignored. On completion, the
			// progress display is closed before the dialog opens, and a progress broadcast without
			// downloadRate reports 0.
			if (intent == null)
				return;

			String action = intent.getAction();
			if (action == null)
				return;
			else if (action.equals(Action.DOWNLOAD_START))
				LibraryGroupActivity.this.openDownloadProgress();
			else if (action.equals(Action.DOWNLOAD_COMPLETE)) {
				LibraryGroupActivity.this.closeDownloadProgress();
				LibraryGroupActivity.this.downloadComplete();
				
			} else if (action.equals(Action.DOWNLOAD_PROGRESS)) {
				float downloadRate = intent.getFloatExtra("downloadRate", 0);
				LibraryGroupActivity.this.setDownloadProgress(downloadRate);
			} else if (action.equals(Action.TOAST)) {
				String message = intent.getStringExtra("message");
				LibraryGroupActivity.this.showToast(message);
			}
		}
	};

	/**
	 * Passing resource 0 to the superclass works because getView inflates its own row layout.
	 */
	static class AudioGroupAdapter extends ArrayAdapter<Audio> {

		private AudioGroupAdapter(Context context) {
			super(context, 0);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.adapter_library_group, null);
			Audio item = getItem(position);
			if (item == null)
				return convertView;

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					getContext().getResources().getDimensionPixelSize(
							R.dimen.library_group_item_height));
			convertView.setLayoutParams(lp);

			TextView textViewName = (TextView) convertView
					.findViewById(R.id.textViewName);
			textViewName.setText(item.getGroupName());

			TextView textViewTitle = (TextView) convertView
					.findViewById(R.id.textViewTitle);
			// Visibility is set in both branches because recycled rows may carry the other state
			// from a previous item.
			if (item.getGroupTitle() == null
					|| item.getGroupTitle().isEmpty()) {
				textViewTitle.setVisibility(View.GONE);
			} else {
				textViewTitle.setVisibility(View.VISIBLE);
				textViewTitle.setText(item.getGroupTitle());
			}

			TextView textViewPageNumber = (TextView) convertView
					.findViewById(R.id.textViewPageNumber);
			// A page number of 5 shows "p.5"; null clears the text so a recycled row does not keep
			// an old number.
			if (item.getPageNumber() == null) {
				textViewPageNumber.setText("");
			} else {
				textViewPageNumber.setText("p." + item.getPageNumber());
			}
			return convertView;
		}
	}
}
