/*
 * Subclass of RestoreActivity that binds views and fragments after the content view is set, then
 * calls afterViews. It also routes the UI-thread methods through UiThreadExecutor. onCreate
 * registers this object on its own OnViewChangedNotifier, and every setContentView overload fires
 * that notifier. As a result, onViewChanged fills listViewRestore, headerFragment and
 * navigationFragment before afterViews reads them. IntentBuilder_ builds intents to start this
 * class from a Context or a support Fragment.
 */
package jp.co.valraro.sigmaplayer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.fragment.HeaderFragment;
import jp.co.valraro.sigmaplayer.fragment.NavigationFragment;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RestoreActivity_ extends RestoreActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping the notifier makes the registration in init_ attach to this activity's own
        // notifier. The previous notifier is restored before setContentView, which then triggers
        // onViewChanged and afterViews.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_restore);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; a wrong target type only fails where the result is used.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    public static RestoreActivity_.IntentBuilder_ intent(Context context) {
        return new RestoreActivity_.IntentBuilder_(context);
    }

    public static RestoreActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new RestoreActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The fields must be bound before afterViews, which reads navigationFragment's title view.
        listViewRestore = ((ListView) hasViews.internalFindViewById(R.id.listViewRestore));
        headerFragment = ((HeaderFragment) findSupportFragmentById(R.id.headerFragment));
        navigationFragment = ((NavigationFragment) findSupportFragmentById(R.id.navigationFragment));
        afterViews();
    }

    private Fragment findSupportFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    @Override
    public void restoreComplete() {
        // Passes the base method to UiThreadExecutor with an empty id and zero delay, so it runs
        // on the main thread. Callers such as the broadcast receiver or the billing callback
        // therefore need not be on that thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RestoreActivity_.super.restoreComplete();
            }
        }
        , 0);
    }

    @Override
    public void showToast(final String message) {
        // Same main-thread routing as restoreComplete.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RestoreActivity_.super.showToast(message);
            }
        }
        , 0);
    }

    @Override
    public void resetListView(final List<String> skuList) {
        // Same main-thread routing; the deferred call uses the list reference as passed.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RestoreActivity_.super.resetListView(skuList);
            }
        }
        , 0);
    }

    @Override
    public void showOkOnlyDialog(final String title, final String message, final DialogInterface.OnClickListener onClickListenerOk) {
        // Same main-thread routing; the arguments are captured for the deferred call.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                RestoreActivity_.super.showOkOnlyDialog(title, message, onClickListenerOk);
            }
        }
        , 0);
    }

    /**
     * Builds the launch intent for this class; from a fragment it keeps the fragment so that a
     * result can return to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<RestoreActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, RestoreActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), RestoreActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment builder starts through the fragment. An Activity context uses
            // ActivityCompat with lastOptions. Any other context starts without a request code, so
            // no result comes back.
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

    }

}
