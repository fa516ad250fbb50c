/*
 * Lists the user's Google Play in-app purchases as restorable content and downloads a chosen item
 * again. Once views are bound, afterViews connects a BillingClient and collects the SKUs of owned
 * purchases. It hands them to resetListView, which matches each SKU against the content database,
 * flags items already in the local library and fills the ListView through RestoreListAdapter. A
 * row's button opens a confirmation dialog whose positive choice starts ContentDownloadService.
 * That service's broadcasts drive the progress display, and on completion the list is rebuilt from
 * the same SKU list. contentIdSkuMap, hasInLibraryList and the adapter are all indexed by row
 * position, so they must be rebuilt together.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.FragmentById;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.Action;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;
import jp.co.valraro.sigmaplayer.fragment.HeaderFragment;
import jp.co.valraro.sigmaplayer.fragment.NavigationFragment;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Library;
import jp.co.valraro.sigmaplayer.service.ContentDownloadService;
import jp.co.valraro.sigmaplayer.utils.PicassoUtils;
import jp.co.valraro.sigmaplayer.utils.Utils;
import jp.co.valraro.sigmaplayer.view.BookImageView;

@EActivity(R.layout.activity_restore)
public class RestoreActivity extends ProgressActivity implements View.OnClickListener {
	/**
	 * Maps content id to the purchased SKU that selected it. It always has the same keys as the
	 * item map built in resetListView, and SparseArray keeps keys sorted, so valueAt(position) is
	 * the SKU of the list row at that position.
	 */
	private SparseArray<String> contentIdSkuMap;
	/**
	 * Index i matches adapter row i because both are filled from the same sorted SparseArray in
	 * the same order.
	 */
	private List<Boolean> hasInLibraryList; // ダウンロードアイテムごとにリストア済みかどうかのboolean値
	/**
	 * Created in queryPurchase only when the network is reachable, so it can still be null in
	 * onDestroy.
	 */
	private BillingClient billingClient;
	@ViewById
	public ListView listViewRestore;

	@FragmentById
	public HeaderFragment headerFragment;
	@FragmentById
	public NavigationFragment navigationFragment;

	/**
	 * Owned SKUs from the last successful purchase query, kept so that a finished download can
	 * rebuild the list. It stays null when there was no network or no purchase.
	 */
	private List<String> skuList;
	/**
	 * Listens for ContentDownloadService broadcasts; registered in afterViews and unregistered in
	 * onDestroy. An intent with no action, or with an action not listed, is ignored.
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
				restoreComplete();
			} else if (action.equals(Action.DOWNLOAD_PROGRESS)) {
				// A missing extra reads as 0.
				float downloadRate = intent.getFloatExtra("downloadRate", 0);
				setDownloadProgress(downloadRate);
			} else if (action.equals(Action.TOAST)) {
				String message = intent.getStringExtra("message");
				showToast(message);
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The tag is the row position set in getView; the same position indexes the adapter and
		// contentIdSkuMap.
		final int index = (int) v.getTag();
		final DownloadItem downloadItem = ((RestoreListAdapter) listViewRestore.getAdapter()).getItem(index);
		if (downloadItem == null) {
			return;
		}

		final String sku = contentIdSkuMap.valueAt(index);
		int audioDataCapacity;
		// If the purchased SKU is the item's main product id, the main audio size is shown; any
		// other SKU, including the extra-content one, shows the extra audio size.
		if (sku.equals(downloadItem.getProductIdAndroid())) {
			audioDataCapacity = downloadItem.getAudioDataCapacity();
		} else {
			audioDataCapacity = downloadItem.getExAudioDataCapacity();
		}
		// The size fills the placeholder of confirm_restore. Only the positive button starts the
		// download; cancel just closes the dialog.
		String message = getString(R.string.confirm_restore, audioDataCapacity);

		new AlertDialog.Builder(this).setMessage(message)
		                             .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
			                             @Override
			                             public void onClick(DialogInterface dialog, int which) {
				                             download(downloadItem, sku);
			                             }
		                             })
		                             .setNegativeButton(R.string.cancel, null)
		                             .create()
		                             .show();
	}

	/**
	 * 繰り返しダウンロードを始める
	 */
	private void download(final DownloadItem item, String sku) {
		String productIdAndroid;
		String exContentProductIdAndroid;
		Library library = null;
		boolean libraryUse = false;

		// An existing library row for this content id is reused: the first match goes to the
		// service with libraryUse true, and with no match library stays null.
		LocalDatabaseHelper localDatabaseHelper = new LocalDatabaseHelper(this);
		List<Library> libraryItems = localDatabaseHelper.selectByProductId(item.getId());
		if (libraryItems.size() > 0) {
			libraryUse = true;
			library = libraryItems.get(0);
		}

		productIdAndroid = item.getProductIdAndroid();
		exContentProductIdAndroid = item.getExContentProductIdAndroid();
		// 購入済みSKUに応じてダウンロード種別を決める
		int productId;
		// Checked in order: an empty main product id gives 5 before any SKU comparison; then an
		// SKU equal to the main id gives 2, equal to the extra-content id gives 3, otherwise 0.
		// Example: main id set and SKU equal to the extra-content id gives 3.
		if (Utils.isEmpty(productIdAndroid)) {
			productId = 5;
		} else if (sku.equals(productIdAndroid)) {
			productId = 2;
		} else if (sku.equals(exContentProductIdAndroid)) {
			productId = 3;
		} else {
			productId = 0;
		}
		// The service gets the item, the type code and the library row; zip update is off and the
		// license extra is an explicit null String.
		Intent intent = new Intent(RestoreActivity.this, ContentDownloadService.class);
		intent.setAction(Action.DOWNLOAD);
		intent.putExtra("productId", productId);
		intent.putExtra("downloadItem", item);
		intent.putExtra("libraryUse", libraryUse);
		intent.putExtra("library", library);
		intent.putExtra("libraryZipUpdate", false);
		intent.putExtra("license", (String) null);
		startService(intent);
	}

	@UiThread
	public void restoreComplete() {
		// Pressing OK rebuilds the list from skuList, so the restored item now shows no button.
		new AlertDialog.Builder(this).setMessage(R.string.complete_download)
		                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			                             @Override
			                             public void onClick(DialogInterface dialog, int which) {
				                             // リストビューを更新する
				                             resetListView(skuList);
			                             }
		                             })
		                             .create()
		                             .show();
	}

	@AfterViews
	public void afterViews() {
		navigationFragment.textViewNavigationTitle.setText(getString(R.string.restore));
		if (Utils.canConnectNetwork(this)) {
			queryPurchase();
		} else {
			// ネットワークに接続されていない場合は購入履歴を取得しない
			Toast.makeText(this, R.string.can_not_connect_to_the_network, Toast.LENGTH_SHORT).show();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Action.DOWNLOAD_START);
		filter.addAction(Action.DOWNLOAD_PROGRESS);
		filter.addAction(Action.DOWNLOAD_COMPLETE);
		filter.addAction(Action.TOAST);
		registerReceiver(broadcastReceiver, filter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so the hardware back button does not close this screen; other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void queryPurchase() {
		// The spinner is closed once setup has answered, or when the service disconnects.
		Utils.openProgress(this);

		// The purchase-update listener is empty: this screen only reads existing purchases and
		// starts no purchase flow.
		billingClient = BillingClient.newBuilder(this)
		                             .enablePendingPurchases()
		                             .setListener(new PurchasesUpdatedListener() {
			                             @Override
			                             public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
			                             }
		                             })
		                             .build();

		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Only a successful setup reads purchases; any other code closes the spinner and
				// shows an error dialog.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
					List<Purchase> purchasesList = purchasesResult.getPurchasesList();
					// If this query fails, no list and no message appear; the spinner is still
					// closed below.
					if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						// A null or empty list gives a toast and leaves skuList as it was. Each
						// purchase adds one SKU, and SKUs that point to the same content id are
						// merged in resetListView.
						if (purchasesList != null && purchasesList.size() > 0) {
							skuList = new ArrayList<>();
							for (Purchase purchase : purchasesList) {
								skuList.add(purchase.getSku());
							}
							resetListView(skuList);
						} else {
							showToast(getString(R.string.no_purchase_history));
						}
					}
					Utils.closeProgress(RestoreActivity.this);
				} else {
					Utils.closeProgress(RestoreActivity.this);
					showOkOnlyDialog(
							getString(R.string.error),
							getString(R.string.could_not_connect_with_google_play),
							null);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				// Closes the spinner in case setup never answered; no reconnect is attempted.
				Utils.closeProgress(RestoreActivity.this);
			}

		});
	}

	@Override
	@UiThread
	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@UiThread
	public void resetListView(List<String> skuList) {
		// Builds every row from scratch on each call (new maps, new in-library flags and a new
		// adapter), so positions from an earlier list are no longer valid.
		ContentDatabaseHelper contentDatabaseHelper = new ContentDatabaseHelper(this);

		LocalDatabaseHelper localDatabaseHelper = new LocalDatabaseHelper(this);
		List<Library> allLibraryItems = localDatabaseHelper.selectAllLibrary();
		contentIdSkuMap = new SparseArray<>();
		SparseArray<DownloadItem> downloadItemsMap = new SparseArray<>();
		// Each SKU runs two queries over visible content: one by main product id and one by
		// extra-content product id. Only the first hit of each is used.
		for (String sku : skuList) {
			List<String> whereClause = new ArrayList<>();
			whereClause.add(sku);
			ArrayList<DownloadItem> validDownloadItemContentList =
					contentDatabaseHelper.selectDownloadItemSql(
							"select content.* ,genre.name as genreName from content inner join genre on content.genre_id = genre.id WHERE hide_display_flg = 0 and product_id_android = ?", whereClause);
			ArrayList<DownloadItem> validDownloadItemExContentList =
					contentDatabaseHelper.selectDownloadItemSql(
							"select content.* ,genre.name as genreName from content inner join genre on content.genre_id = genre.id WHERE hide_display_flg = 0 and ex_content_product_id_android = ?", whereClause);

			// An extra-content hit replaces any entry for that content id, while a main-id hit is
			// added only if the id is still free. Example: SKU A matches content 7 by main id and
			// SKU B matches 7 as extra content; in either order, 7 ends up mapped to B.
			if (validDownloadItemExContentList.size() > 0) {
				// 優先的に追加コンテンツIDとの検索にヒットしたものを優先的にサポートする
				DownloadItem downloadItem = validDownloadItemExContentList.get(0);
				contentIdSkuMap.put(downloadItem.getId(), sku);
				downloadItemsMap.put(downloadItem.getId(), downloadItem);
			} else if (validDownloadItemContentList.size() > 0) {
				DownloadItem downloadItem = validDownloadItemContentList.get(0);
				if (contentIdSkuMap.get(downloadItem.getId()) == null) {
					contentIdSkuMap.put(downloadItem.getId(), sku);
					downloadItemsMap.put(downloadItem.getId(), downloadItem);
				}
			}
		}
		// Pairs each library row's content with its stored type. Rows whose content is missing
		// from the content database are skipped from both lists, so the lists stay index-aligned.
		List<DownloadItem> allDownloadItems = new ArrayList<>();
		List<Integer> allDownloadItemTypes = new ArrayList<>();
		for (Library libraryItem : allLibraryItems) {
			DownloadItem downloadItem = contentDatabaseHelper.selectDownloadItemById(libraryItem.getProductId());
			if (downloadItem == null) {
				continue;
			}
			allDownloadItems.add(downloadItem);
			allDownloadItemTypes.add(libraryItem.getType());
		}

		// Each item starts as not restored and is flagged if any library entry matches its SKU.
		// Type 2 entries compare against the main product id; every other type compares against
		// the extra-content product id.
		hasInLibraryList = new ArrayList<>();
		for (int i = 0; i < downloadItemsMap.size(); i++) {
			DownloadItem downloadItem = downloadItemsMap.valueAt(i);
			// Never null, because both maps hold the same keys.
			String sku = contentIdSkuMap.get(downloadItem.getId());
			hasInLibraryList.add(false);
			for (int j = 0; j < allDownloadItems.size(); j++) {
				int type = allDownloadItemTypes.get(j);
				if (type == 2) {
					if (sku.equals(allDownloadItems.get(j).getProductIdAndroid())) {
						// リストアに表示されるアイテムの順番に合わせる
						hasInLibraryList.set(i, true);
					}
				} else if (sku.equals(allDownloadItems.get(j).getExContentProductIdAndroid())) {
					// リストアに表示されるアイテムの順番に合わせる
					hasInLibraryList.set(i, true);
				}
			}
		}

		// Same order as hasInLibraryList, so adapter position i uses flag i.
		List<DownloadItem> downloadItems = new ArrayList<>();
		for (int i = 0; i < downloadItemsMap.size(); i++) {
			downloadItems.add(downloadItemsMap.valueAt(i));
		}

		RestoreListAdapter adapter = new RestoreListAdapter(this);
		adapter.addAll(downloadItems);
		listViewRestore.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (billingClient != null) { // BillingClientを破棄
			billingClient.endConnection();
		}

		unregisterReceiver(broadcastReceiver);
	}

	@UiThread
	public void showOkOnlyDialog(String title, String message, DialogInterface.OnClickListener onClickListenerOk) {
		new AlertDialog.Builder(this).setTitle(title)
		                             .setMessage(message)
		                             .setPositiveButton(android.R.string.ok, onClickListenerOk)
		                             .show();
	}

	/**
	 * Builds one row per item: thumbnail, title, genre, and a restore button that is hidden for
	 * items already in the library.
	 */
	public class RestoreListAdapter extends ArrayAdapter<DownloadItem> {
		private Drawable drawableBookDefault;

		private RestoreListAdapter(Context context) {
			super(context, 0);
			// Placeholder shown while a thumbnail loads and for items that have no thumbnail URL.
			drawableBookDefault = context.getDrawable(R.drawable.image_bg);
		}

		@Override
		public View getView(final int position, @Nullable View convertView, ViewGroup parent) {
			// Reuses a recycled row when one is given. Inflating with a null parent leaves no
			// layout params, so they are set explicitly below.
			@SuppressLint("InflateParams")
			View view = convertView == null ?
					LayoutInflater.from(getContext()).inflate(R.layout.adapter_restore_item, null) : convertView;
			// Each row gets full width and the download_item_height dimension.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.download_item_height));
			view.setLayoutParams(layoutParams);

			DownloadItem item = getItem(position);
			final BookImageView imageViewBook = (BookImageView) view.findViewById(R.id.imageViewBook);
			String url = item.getThumbUrl();
			// The shadow stays off until a thumbnail loads; on error the placeholder remains
			// without a shadow.
			imageViewBook.setUseShadow(false);
			if (url != null) {
				PicassoUtils.loadImage(RestoreActivity.this, url, drawableBookDefault, imageViewBook, new Callback() {
					@Override
					public void onSuccess() {
						imageViewBook.setUseShadow(true);
					}

					@Override
					public void onError(Exception e) {
					}
				});
			} else {
				// A load still pending for the row's previous item must not paint over this one.
				Picasso.get().cancelRequest(imageViewBook);
				imageViewBook.setImageDrawable(drawableBookDefault);
			}

			TextView bookTitle = (TextView) view.findViewById(R.id.textViewTitle);
			bookTitle.setText(item.getName());

			TextView bookGenre = (TextView) view.findViewById(R.id.textViewGenre);
			bookGenre.setText(item.getGenreName());

			Button btnDownload = (Button) view.findViewById(R.id.buttonRestore);
			// A recycled view may carry another row's tag and visibility, so a shown button gets
			// its position tag and listener set again every time.
			if (hasInLibraryList.get(position)) {
				btnDownload.setVisibility(View.INVISIBLE);
			} else {
				btnDownload.setTag(position);
				btnDownload.setVisibility(View.VISIBLE);
				btnDownload.setOnClickListener(RestoreActivity.this);
			}
			return view;
		}
	}
}
