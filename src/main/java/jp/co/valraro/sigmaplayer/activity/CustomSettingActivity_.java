package jp.co.valraro.sigmaplayer.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.fragment.HeaderFragment;
import jp.co.valraro.sigmaplayer.fragment.NavigationContentMenuFragment;
import jp.co.valraro.sigmaplayer.view.BlockObjectImageView;
import jp.co.valraro.sigmaplayer.view.CustomTypeBlockSettingAreaView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Generated subclass that injects the extra, binds views and fragments, and wraps the dialog
 * methods. Start it through intent(...), not CustomSettingActivity.
 */
public final class CustomSettingActivity_
    extends CustomSettingActivity
    implements HasViews, OnViewChangedListener
{

    public static final String CUSTOM_SETTING_INDEX_EXTRA = "customSettingIndex";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This activity's notifier is made current so that init_ registers with it. The previous
        // notifier is restored after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Extras are read here, before setContentView triggers afterViews, which uses
        // customSettingIndex.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Calls the override below, which fires onViewChanged and so afterViews.
        setContentView(R.layout.activity_custom_setting);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked. A view of the wrong type fails with ClassCastException at the
        // caller's cast.
        return ((T)(findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every content-view change rebinds all fields and runs afterViews again.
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

    public static CustomSettingActivity_.IntentBuilder_ intent(Context context) {
        return new CustomSettingActivity_.IntentBuilder_(context);
    }

    public static CustomSettingActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new CustomSettingActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        customTypeBlockSettingAreaView = ((CustomTypeBlockSettingAreaView) hasViews.internalFindViewById(R.id.customTypeBlockSettingAreaView));
        movableBlockAreaView = ((RelativeLayout) hasViews.internalFindViewById(R.id.movableBlockAreaView));
        blockEnglishImageView = ((BlockObjectImageView) hasViews.internalFindViewById(R.id.blockEnglishImageView));
        blockJapaneseImageView = ((BlockObjectImageView) hasViews.internalFindViewById(R.id.blockJapaneseImageView));
        blockExampleImageView = ((BlockObjectImageView) hasViews.internalFindViewById(R.id.blockExampleImageView));
        blockSpaceImageView = ((BlockObjectImageView) hasViews.internalFindViewById(R.id.blockSpaceImageView));
        blockRepeatImageView = ((BlockObjectImageView) hasViews.internalFindViewById(R.id.blockRepeatImageView));
        View view_buttonSave = hasViews.internalFindViewById(R.id.buttonSave);
        // The click handler is attached only if the layout has a buttonSave view.
        if (view_buttonSave!= null) {
            view_buttonSave.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    buttonSave();
                }

            });
        }
        headerFragment = ((HeaderFragment) findSupportFragmentById(R.id.headerFragment));
        navigationContentMenuFragment = ((NavigationContentMenuFragment) findSupportFragmentById(R.id.navigationFragment));
        // Runs last, after every view and fragment field is set.
        afterViews();
    }

    private Fragment findSupportFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // Without this key, customSettingIndex keeps its earlier value, 0 on a fresh instance.
            if (extras_.containsKey(CUSTOM_SETTING_INDEX_EXTRA)) {
                customSettingIndex = extras_.getInt(CUSTOM_SETTING_INDEX_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Only the field is refreshed; the shown setting was chosen earlier in afterViews.
        injectExtras_();
    }

    @Override
    public void confirmEditDiscard(final DialogInterface.OnClickListener onOkClickListener) {
        // Runs the dialog on the main thread through UiThreadExecutor with a 0 ms delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CustomSettingActivity_.super.confirmEditDiscard(onOkClickListener);
            }
        }, 0L);
    }

    @Override
    public void openRepeatErrorDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                CustomSettingActivity_.super.openRepeatErrorDialog();
            }
        }, 0L);
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<CustomSettingActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, CustomSettingActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), CustomSettingActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    // With a plain Context the request code is ignored and no result returns. The
                    // start options are passed only on the Activity path.
                    ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        public CustomSettingActivity_.IntentBuilder_ customSettingIndex(int customSettingIndex) {
            // Stored under the key injectExtras_ reads. The value must be 0 to
            // getCustomPlaySettingCount() - 1, or afterViews throws IllegalArgumentException.
            return super.extra(CUSTOM_SETTING_INDEX_EXTRA, customSettingIndex);
        }

    }

}
