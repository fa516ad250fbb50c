/*
 * Extends LibraryGroupActivity to fill its fields from the launching Intent and from the inflated
 * layout, and to run two of its callbacks through the UI thread executor. In onCreate the extras
 * are read before the parent's onCreate runs. Setting the content view then fires the notifier,
 * which calls onViewChanged to look up the list view and the navigation fragment before
 * afterViews. The nested IntentBuilder_ writes the same extra keys that are read back here, and
 * starts the activity from either a Context or a support Fragment.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.fragment.NavigationLibraryFragment;
import jp.co.valraro.sigmaplayer.model.DownloadItem;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LibraryGroupActivity_
    extends LibraryGroupActivity
    implements HasViews, OnViewChangedListener
{

    public final static String DOWNLOAD_ITEM_EXTRA = "downloadItem";
    public final static String SELECTED_INDEX_EXTRA = "selectedIndex";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ adds this activity to whichever notifier is
        // current, so this instance's notifier is swapped in first and the previous one is
        // restored once the parent's onCreate has finished.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are injected before super.onCreate, so downloadItem and selectedIndex already
        // hold their Intent values while the parent's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // The overridden setContentView notifies this instance's own notifier even after the swap
        // is undone, so onViewChanged and afterViews run here, after the parent's onCreate.
        setContentView(R.layout.activity_library_group);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies only after the layout is attached, because
        // onViewChanged looks views up by id and would find none before that.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static LibraryGroupActivity_.IntentBuilder_ intent(Context context) {
        return new LibraryGroupActivity_.IntentBuilder_(context);
    }

    public static LibraryGroupActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new LibraryGroupActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both fields are assigned before afterViews is called, so afterViews can rely on them.
        // The fragment comes from the support fragment manager, not from the view tree.
        listViewAudioGroup = ((ListView) hasViews.internalFindViewById(R.id.listViewAudioGroup));
        navigationFragment = ((NavigationLibraryFragment) findSupportFragmentById(R.id.navigationFragment));
        afterViews();
    }

    private Fragment findSupportFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    private void injectExtras_() {
        // A missing key leaves its field unchanged. For example, an Intent carrying only
        // selectedIndex=3 sets selectedIndex to 3 and leaves downloadItem as it was, and an Intent
        // with no extras assigns nothing.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(DOWNLOAD_ITEM_EXTRA)) {
                downloadItem = ((DownloadItem) extras_.getSerializable(DOWNLOAD_ITEM_EXTRA));
            }
            if (extras_.containsKey(SELECTED_INDEX_EXTRA)) {
                selectedIndex = extras_.getInt(SELECTED_INDEX_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // The extras are re-read whenever the Intent is replaced, so the fields follow the new
        // Intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showToast(final String message) {
        // Hands the parent's showToast to the UI thread executor with zero delay, so it can be
        // called from background callbacks.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LibraryGroupActivity_.super.showToast(message);
            }
        }, 0L);
    }

    @Override
    public void downloadComplete() {
        // Like showToast, the parent's downloadComplete runs through the UI thread executor rather
        // than on the caller's thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                LibraryGroupActivity_.super.downloadComplete();
            }
        }, 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<LibraryGroupActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, LibraryGroupActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The host activity serves as the Context, and the fragment is kept so startForResult
            // can deliver the result to it.
            super(fragment.getActivity(), LibraryGroupActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Start order: a fragment starts the activity for its own result; failing that, an
            // Activity context starts for a result with any stored options; a plain Context can
            // only start the activity, so requestCode is dropped in that branch.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        public LibraryGroupActivity_.IntentBuilder_ downloadItem(DownloadItem downloadItem) {
            // These keys match the ones injectExtras_ reads, so each value set here arrives in the
            // field of the same name.
            return super.extra(DOWNLOAD_ITEM_EXTRA, downloadItem);
        }

        public LibraryGroupActivity_.IntentBuilder_ selectedIndex(int selectedIndex) {
            return super.extra(SELECTED_INDEX_EXTRA, selectedIndex);
        }

    }

}
