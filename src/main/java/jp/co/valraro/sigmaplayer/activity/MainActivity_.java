/*
 * Extends MainActivity to fill downloadItem, position and flag from the launching Intent, to bind
 * the view pager, the tab layout and a tab item after the layout is set, and to run two of its UI
 * calls through the UI thread executor. Extras are injected before the parent's onCreate. The
 * later setContentView fires the notifier, which calls onViewChanged and then afterViews. The
 * nested IntentBuilder_ writes the extras under the same keys and picks how to start the activity.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.model.DownloadItem;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MainActivity_
    extends MainActivity
    implements HasViews, OnViewChangedListener
{

    public final static String DOWNLOAD_ITEM_EXTRA = "downloadItem";
    public final static String POSITION_EXTRA = "position";
    public final static String FLAG_EXTRA = "flag";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener registered in init_ attaches to whichever notifier is current, so this
        // instance's notifier is installed first and the previous one is put back after the
        // parent's onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Reading the extras before super.onCreate means position, flag and downloadItem already
        // hold the Intent's values during the parent's onCreate.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // This runs after the notifier swap is undone, but the overridden setContentView still
        // notifies this instance's notifier, so the views get bound here.
        setContentView(R.layout.activity_main);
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
        // Notifying after the layout is attached matters, because onViewChanged finds views by id
        // and an earlier call would bind nothing.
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

    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    public static MainActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new MainActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // All three views are bound before afterViews, which can therefore use them. The view
        // pager lives under the id container, and tabItemSearch under the id tabItem.
        viewPager = ((ViewPager) hasViews.internalFindViewById(R.id.container));
        tabLayout = ((TabLayout) hasViews.internalFindViewById(R.id.tabs));
        tabItemSearch = ((TabItem) hasViews.internalFindViewById(R.id.tabItem));
        afterViews();
    }

    private void injectExtras_() {
        // Only keys that are present overwrite a field. For example, extras with position=2 and no
        // flag set position to 2 and leave flag unchanged, and a null extras Bundle changes
        // nothing.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(DOWNLOAD_ITEM_EXTRA)) {
                downloadItem = ((DownloadItem) extras_.getSerializable(DOWNLOAD_ITEM_EXTRA));
            }
            if (extras_.containsKey(POSITION_EXTRA)) {
                position = extras_.getInt(POSITION_EXTRA);
            }
            if (extras_.containsKey(FLAG_EXTRA)) {
                flag = extras_.getString(FLAG_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Replacing the Intent re-runs injection, so the three fields track the newest Intent.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void showOkOnlyDialog(final String title, final String message, final DialogInterface.OnClickListener onClickListenerOk) {
        // The dialog call goes through the UI thread executor with zero delay, so it can be made
        // from a background thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.showOkOnlyDialog(title, message, onClickListenerOk);
            }
        }, 0L);
    }

    @Override
    public void setPage(final int page) {
        // The page change likewise goes through the UI thread executor instead of running on the
        // caller's thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                MainActivity_.super.setPage(page);
            }
        }, 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<MainActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, MainActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            // The fragment's host activity becomes the Context, and the fragment is kept so that
            // startForResult can start from it.
            super(fragment.getActivity(), MainActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment receives the result directly. An Activity context starts for a result and
            // passes lastOptions. Any other Context can only start the activity plainly, so
            // requestCode is not used there.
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

        public MainActivity_.IntentBuilder_ downloadItem(DownloadItem downloadItem) {
            // Each setter stores its value under the key that injectExtras_ reads back into the
            // field of the same name.
            return super.extra(DOWNLOAD_ITEM_EXTRA, downloadItem);
        }

        public MainActivity_.IntentBuilder_ position(int position) {
            return super.extra(POSITION_EXTRA, position);
        }

        public MainActivity_.IntentBuilder_ flag(String flag) {
            return super.extra(FLAG_EXTRA, flag);
        }

    }

}
