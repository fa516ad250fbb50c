/*
 * Shows the user's downloaded library as a list, and handles taps, updates and deletion for its
 * entries. resetLibraryList reads every Library row from the local database, pairs each with its
 * DownloadItem from the content database, and fills a LibraryAdapter, recording in libraryIndexes
 * where each row's Library sits. Tapping a row (when online) compares the server's last-modified
 * time for the item's audio with the library timestamp: it either asks to update through the
 * host's OnLibraryFragmentListener or opens LibraryGroupActivity_. A row's option icon stores the
 * tapped pair in libraryOptionSelected and downloadItemOptionSelected, then shows a popup whose
 * choices onMenuItemClick and deleteLibrary carry out using those fields. mContext and the
 * listener live from onAttach to onDetach.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.activity.LibraryGroupActivity_;
import jp.co.valraro.sigmaplayer.activity.MainActivity;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.db.LocalDatabaseHelper;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Library;
import jp.co.valraro.sigmaplayer.utils.OkHttpUtils;
import jp.co.valraro.sigmaplayer.utils.PicassoUtils;
import jp.co.valraro.sigmaplayer.utils.Utils;
import jp.co.valraro.sigmaplayer.view.BookImageView;

@EFragment(R.layout.fragment_library)
public class LibraryFragment
        extends Fragment
        implements PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener
{
    private final static String TAG = LibraryFragment.class.getSimpleName();

    @ViewById
    public ListView listViewLibrary;

    /**
     * Set in afterViews; serves as the thumbnail placeholder and as the image for rows without a
     * thumbnail URL.
     */
    private Drawable drawableBookDefault;

    /**
     * onItemClick and the option popup read this list at the index that libraryIndexes gives for
     * the adapter position of the tapped row.
     */
    private ArrayList<Library> libraryList;

    /**
     * For each row, the index of its entry in libraryList (the full list, which
     * LibraryGroupActivity_ indexes too). Entries without a DownloadItem have no row.
     */
    private ArrayList<Integer> libraryIndexes;

    /**
     * リストの項目をタップ時のポップアップメニューで選択された項目
     */
    private Library libraryOptionSelected;

    /**
     * リストの項目をタップ時のポップアップメニューで選択された項目
     */
    private DownloadItem downloadItemOptionSelected;

    /**
     * コンテキスト
     */
    private Context mContext;

    /**
     * リスナ
     */
    private OnLibraryFragmentListener onLibraryFragmentListener;

    /**
     * Implemented by the host activity, which onAttach picks up; the only call here passes true
     * for both the confirm-dialog flag and the reload flag.
     */
    public interface OnLibraryFragmentListener {
        void onUpdate(int type, DownloadItem downloadItem, boolean isShowConfirmDialog, Library library, boolean reloadContents);
    }

    /**
     * ライブラリを削除します。
     */
    private void deleteLibrary() {
        // Needs libraryOptionSelected and downloadItemOptionSelected, which the option icon's
        // click sets before the popup can appear.
        LocalDatabaseHelper libraryDatabase = new LocalDatabaseHelper(getContext());
        // データ削除
        String audioDataUrl;
        // The database row goes first; the files are then removed from disk.
        libraryDatabase.deleteByProductId(downloadItemOptionSelected.getId());

        // Picks the archive URL whose name gives the save directory: types 2 and 4 use the full
        // audio, 3 and 5 the extra content, and 1 or any other value the sample.
        switch (libraryOptionSelected.getType()) {
            case 1:
                audioDataUrl = downloadItemOptionSelected.getSampleAudioDataUrl();
                break;
            case 2:
                audioDataUrl = downloadItemOptionSelected.getAudioDataUrl();
                break;
            case 3:
                audioDataUrl = downloadItemOptionSelected.getExContentAudioDataUrl();
                break;
            case 4:
                audioDataUrl = downloadItemOptionSelected.getAudioDataUrl();
                break;
            case 5:
                audioDataUrl = downloadItemOptionSelected.getExContentAudioDataUrl();
                break;
            default:
                audioDataUrl = downloadItemOptionSelected.getSampleAudioDataUrl();
        }

        // getName keeps the last path segment, so a URL ending in /abc.zip gives abc.zip, and the
        // next line gives the directory name abc.
        String fileName = new File(audioDataUrl).getName();
        String fileRootDirectoryName = fileName.replace(".zip", "");

        String dir = Utils.getDownloadFilesSaveDirectory(getContext(), fileRootDirectoryName);
        Log.d(getClass().getName(), "ライブラリの削除。ディレクトリ: " + dir);

        // ファイル削除
        File dirFile = new File(dir);
        // Nothing on disk to remove if the directory was never created.
        if (dirFile.exists()) {
            Utils.recursiveDeleteFile(dirFile);
        }

        // 対応している場合は単語ファイル削除
        String vocabularyAudioDataUrl = downloadItemOptionSelected.getVocabularyAudioDataUrl();
        // Only items with a vocabulary archive have this second directory, named the same way from
        // its file name.
        if (vocabularyAudioDataUrl != null) {
            String vocabularyAudioFileName = new File(vocabularyAudioDataUrl).getName();
            String vocabularyAudioDir = Utils.getDownloadFilesSaveDirectory(getContext(), vocabularyAudioFileName.replace(".zip", ""));

            Log.d(getClass().getSimpleName(), "ライブラリの削除（単語）。ディレクトリ: " + vocabularyAudioDir);

            File vocabularyAudioDirFile = new File(vocabularyAudioDir);
            if (vocabularyAudioDirFile.exists()) {
                Utils.recursiveDeleteFile(vocabularyAudioDirFile);
            }
        }

        // Rebuilds the rows so the deleted entry disappears; in LibraryFragment_ this runs as a
        // queued main-thread task.
        resetLibraryList();
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Item ids are the string resource ids that the option popup uses when it adds its items.
        switch (menuItem.getItemId()) {
            // Deletion happens only from the dialog's positive button; cancelling or dismissing
            // leaves the data as it is.
            case R.string.delete:
                // 削除
                new AlertDialog.Builder(getContext())
                        .setMessage(getString(R.string.confirm_data_delete))
                        .setPositiveButton(R.string.delete,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteLibrary();
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null)
                        .setCancelable(true)
                        .show();

                break;
            case R.string.menu_item_paid_content_purchase:
                // 製品購入
                Context context = getContext();
                // Purchase opens only when the host is MainActivity; otherwise nothing happens,
                // but the click still counts as handled.
                if (context instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) context;
                    mainActivity.startDownloadActivity(downloadItemOptionSelected);
                }
                return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from the databases on every resume, so coming back from another screen shows
        // current contents.
        resetLibraryList();
    }

    @AfterViews
    public void afterViews() {
        // Context.getDrawable(int) needs API level 21 or higher.
        drawableBookDefault = getContext().getDrawable(R.drawable.image_bg);
        listViewLibrary.setOnItemClickListener(this);
        Log.d(getClass().getName(), "#afterViews");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        LibraryFragment.LibraryAdapter libraryAdapter = (LibraryFragment.LibraryAdapter)parent.getAdapter();
        // Rows come only from resetLibraryList, so the adapter is a LibraryAdapter.
        final DownloadItem downloadItem = libraryAdapter.getItem(position);
        if (downloadItem == null) {
            return;
        }

        // Example: with three library entries where the middle one has no DownloadItem, rows 0 and
        // 1 map to indexes 0 and 2, so tapping row 1 uses libraryList entry 2.
        final int index = libraryIndexes.get(position);
        final Library library = libraryList.get(index);

        String audioDataUrl;
        // Same type-to-URL choice as deleteLibrary; this URL is the one whose server timestamp is
        // checked.
        switch (library.getType()) {
            case 1:
                audioDataUrl = downloadItem.getSampleAudioDataUrl();
                break;
            case 2:
                audioDataUrl = downloadItem.getAudioDataUrl();
                break;
            case 3:
                audioDataUrl = downloadItem.getExContentAudioDataUrl();
                break;
            case 4:
                audioDataUrl = downloadItem.getAudioDataUrl();
                break;
            case 5:
                audioDataUrl = downloadItem.getExContentAudioDataUrl();
                break;
            default:
                audioDataUrl = downloadItem.getSampleAudioDataUrl();
        }

        // Offline, the update check is skipped and the list opens directly.
        if (Utils.canConnectNetwork(getContext())) { // ネット接続あり
            try {
                // If the stored timestamp does not parse, the exception is printed and the tap
                // neither opens the list nor checks for an update.
                final Date currentLibraryDate = LocalDatabaseHelper.MY_LIBRARY_TIMESTAMP_FORMAT.parse(library.getTimestamp());
                Log.d(getClass().getName(), "ListView#setOnItemClickListener ローカルファイル lastModified: " + library.getTimestamp());

                // Both callbacks end in @UiThread methods, which LibraryFragment_ queues on the
                // main thread whatever thread the result arrives on.
                OkHttpUtils.getLastModified(getContext(), audioDataUrl, new OkHttpUtils.OnLastModifiedConfirmListener() {
                    @Override
                    public void onFailed(String url, IOException e) {
                        // 取得失敗時は再生画面
                        Log.d(getClass().getName(), "ListView#setOnItemClickListener 更新確認失敗。再生画面へ");
                        // A failed lookup is treated as "no update" rather than blocking playback.
                        moveContentDetailList(downloadItem, index);
                    }

                    @Override
                    public void onSuccess(String url, Date date) {
                        // Only a strictly newer server time prompts: library 10:00 and server
                        // 10:05 shows the dialog; equal times open the list.
                        if (date.getTime() > currentLibraryDate.getTime()) {
                            // サーバ上ファイルの方が新しい場合は確認ダイアログ
                            confirmUpdateLibrary(library.getType(), downloadItem, library);
                        } else {
                            // そうでなければ再生画面
                            Log.d(getClass().getName(), "ListView#setOnItemClickListener ファイルは更新されていない。再生画面へ");
                            moveContentDetailList(downloadItem, index);
                        }
                    }
                });
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            // ネット接続なし
            Log.d(getClass().getName(), "ListView#setOnItemClickListener ネットに繋がっていない。再生画面へ");
            moveContentDetailList(downloadItem, index);
        }
    }

    @UiThread
    public void moveContentDetailList(DownloadItem downloadItem, int selectedIndex) {
        // The queued call may run after the fragment has been detached; with no context it does
        // nothing.
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(context, LibraryGroupActivity_.class);
            // If LibraryGroupActivity_ is already in the task, the activities above it are cleared
            // and it receives this intent instead of a new copy starting on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // This putExtra overload stores the item as a Serializable or Parcelable, so
            // LibraryGroupActivity_ reads it back under the key downloadItem.
            intent.putExtra("downloadItem", downloadItem);
            intent.putExtra("selectedIndex", selectedIndex);
            startActivity(intent);
        }
    }

    @UiThread
    public void confirmUpdateLibrary(final int type, final DownloadItem downloadItem, final Library library) {
        // The negative button has no listener, so cancel only closes the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.confirm)
                .setMessage(R.string.update_information)
                .setPositiveButton(R.string.update,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Without a host implementing OnLibraryFragmentListener, the
                                // update button just closes the dialog.
                                if (onLibraryFragmentListener != null) {
                                    onLibraryFragmentListener.onUpdate(type, downloadItem, true, library, true);
                                }
                            }
                        })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(true)
                .create()
                .show();
    }

    @UiThread
    public void resetLibraryList() {
        // With no context held, the call only stores getContext() and returns without loading
        // rows; a later call builds the list.
        if (mContext == null) {
            mContext = getContext();
            return;
        }

        // The order returned here is the row order and the order libraryIndexes refers to.
        libraryList = new LocalDatabaseHelper(mContext).selectAllLibrary();
        ContentDatabaseHelper contentDatabaseHelper = new ContentDatabaseHelper(mContext);

        // A fresh adapter each time replaces all previous rows at once when set on the list.
        LibraryAdapter libraryAdapter = new LibraryAdapter(mContext);
        libraryIndexes = new ArrayList<>();
        for (Library library : libraryList) {
            // Library entries with no matching DownloadItem get no row but keep their place in
            // libraryList.
            DownloadItem downloadItem = contentDatabaseHelper.selectDownloadItemById(library.getProductId());
            if (downloadItem != null) {
                libraryAdapter.add(downloadItem);
                // indexOf returns the position of the first entry equal to library.
                libraryIndexes.add(libraryList.indexOf(library));
            }
        }
        listViewLibrary.setAdapter(libraryAdapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for resetLibraryList; the listener is set only when the host implements the
        // interface.
        mContext = context;
        if (context instanceof OnLibraryFragmentListener) {
            onLibraryFragmentListener = (OnLibraryFragmentListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity it has left.
        mContext = null;
        onLibraryFragmentListener = null;
    }

    /**
     * Gives one row per DownloadItem; the row's position also indexes libraryIndexes.
     */
    private class LibraryAdapter extends ArrayAdapter<DownloadItem> {
        private LibraryAdapter(Context context) {
            // Resource id 0 is never inflated by ArrayAdapter because getView below builds every
            // row itself.
            super(context, 0);
        }

        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; a new row is inflated without a parent, so its layout
            // params are set explicitly below.
            if (null == convertView) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.adapter_library_item, null);
            }
            // Every row gets the full width and the fixed download_item_height.
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    getContext().getResources().getDimensionPixelSize(R.dimen.download_item_height)));
            DownloadItem downloadItem = this.getItem(position);

            // イメージ ビュー
            final BookImageView imageViewBook = (BookImageView) convertView.findViewById(R.id.imageViewBook);
            String thumbUrl = downloadItem.getThumbUrl();
            // A recycled row starts without a shadow; it is switched on only once a thumbnail
            // loads successfully.
            imageViewBook.setUseShadow(false);
            if (!Utils.isEmpty(thumbUrl)) {
                // drawableBookDefault is shown while loading; on error the row keeps it and stays
                // without a shadow.
                PicassoUtils.loadImage(getContext(), thumbUrl, drawableBookDefault, imageViewBook, new Callback() {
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

            // タイトル
            TextView textViewTitle = (TextView) convertView.findViewById(R.id.textViewTitle);
            textViewTitle.setText(downloadItem.getName());

            // ジャンル
            TextView textViewGenre = (TextView) convertView.findViewById(R.id.textViewGenre);
            textViewGenre.setText(downloadItem.getGenreName());

            // 単語対応フラグ
            String vocabularyAudioDataUrl = downloadItem.getVocabularyAudioDataUrl();
            View viewCustomSupported = convertView.findViewById(R.id.viewCustomSupported);
            // The marker is shown only for items that have a vocabulary archive, the same
            // condition deleteLibrary uses.
            if (vocabularyAudioDataUrl == null) {
                viewCustomSupported.setVisibility(View.GONE);
            } else {
                viewCustomSupported.setVisibility(View.VISIBLE);
            }

            // オプション
            final ImageView imageViewOption = (ImageView)convertView.findViewById(R.id.imageViewOption);
            // The tag is read at click time, so the popup acts on the row's current position even
            // though the view is recycled.
            imageViewOption.setTag(position);
            imageViewOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Integer rowPosition = (Integer)view.getTag();

                    // The adapter, libraryList and libraryIndexes read here are the set built by
                    // the latest resetLibraryList.
                    LibraryFragment.LibraryAdapter libraryAdapter = (LibraryFragment.LibraryAdapter) listViewLibrary.getAdapter();
                    downloadItemOptionSelected = libraryAdapter.getItem(rowPosition);
                    libraryOptionSelected = libraryList.get(libraryIndexes.get(rowPosition));
                    Log.d(LibraryFragment.this.getClass().getName(), "ポップアップメニューで選択したアイテム名: " + downloadItemOptionSelected.getName());

                    PopupMenu popupMenu = new PopupMenu(getContext(), imageViewOption);
                    popupMenu.setOnMenuItemClickListener(LibraryFragment.this);

                    // Type 1 always offers purchase; types 2 and 4 offer it only when there is an
                    // Android extra-content product id; other types show delete alone.
                    if (libraryOptionSelected.getType() == 1) {
                        popupMenu.getMenu().add(0, R.string.menu_item_paid_content_purchase, 0, getString(R.string.menu_item_paid_content_purchase));
                    } else if (libraryOptionSelected.getType() == 2 ||
                            libraryOptionSelected.getType() == 4) {
                        if (!Utils.isEmpty(downloadItemOptionSelected.getExContentProductIdAndroid())) {
                            popupMenu.getMenu().add(0, R.string.menu_item_paid_content_purchase, 0, getString(R.string.menu_item_paid_content_purchase));
                        }
                    }

                    // Delete is added to every popup, after any purchase item.
                    popupMenu.getMenu().add(0, R.string.delete, 0, getString(R.string.delete));
                    popupMenu.show();
                }
            });
            return convertView;
        }
    }
}
