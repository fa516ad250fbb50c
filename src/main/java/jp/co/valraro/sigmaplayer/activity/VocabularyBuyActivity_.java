/*
 * Concrete activity that wires up VocabularyBuyActivity with AndroidAnnotations. During onCreate
 * it registers itself with an OnViewChangedNotifier and copies intent extras into fields.
 * setContentView then triggers onViewChanged, which looks up the views and fragments, attaches
 * click handlers and calls afterViews last. Dialog, toast and progress-closing calls are reposted
 * to the UI thread, so the parent's network and billing callbacks can call them from any thread.
 * IntentBuilder_ builds the launching Intent with the two extras.
 */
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.fragment.HeaderFragment;
import jp.co.valraro.sigmaplayer.fragment.NavigationFragment;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VocabularyBuyActivity_ extends VocabularyBuyActivity
    implements HasViews, OnViewChangedListener
{

    public final static String VOCABULARY_AUDIO_DATA_URL_EXTRA = "vocabularyAudioDataUrl";
    public final static String PRODUCT_ID_EXTRA = "productId";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes onViewChangedNotifier_ the current notifier only around init_ and super.onCreate,
        // so that registerOnViewChangedListener attaches this activity to it. The previous
        // notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Comes after registration, so the setContentView override below can fire onViewChanged on
        // this activity.
        setContentView(R.layout.activity_vocabulary_buy);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Extras are read before super.onCreate, so productId and vocabularyAudioDataUrl are set
        // before any view callback runs.
        injectExtras_();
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

    public static VocabularyBuyActivity_.IntentBuilder_ intent(Context context) {
        return new VocabularyBuyActivity_.IntentBuilder_(context);
    }

    public static VocabularyBuyActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new VocabularyBuyActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These fields must be assigned before afterViews, which reads editTextLicense, buttonBuy
        // and webViewDescription.
        buttonBuy = ((ImageButton) hasViews.internalFindViewById(R.id.buttonBuy));
        editTextLicense = ((EditText) hasViews.internalFindViewById(R.id.editTextLicense));
        webViewDescription = ((WebView) hasViews.internalFindViewById(R.id.webViewDescription));
        {
            View view = hasViews.internalFindViewById(R.id.buttonDone);
            // Layouts without a buttonDone view simply get no done handler.
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        VocabularyBuyActivity_.this.buttonDone();
                    }

                }
                );
            }
        }
        if (buttonBuy!= null) {
            buttonBuy.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyBuyActivity_.this.buttonBuy();
                }

            }
            );
        }
        // The fragments are looked up after the layout is inflated. afterViews runs last because
        // it uses navigationFragment.
        navigationFragment = ((NavigationFragment) findSupportFragmentById(R.id.navigationFragment));
        headerFragment = ((HeaderFragment) findSupportFragmentById(R.id.headerFragment));
        afterViews();
    }

    private Fragment findSupportFragmentById(int id) {
        return super.getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * An extra is applied only if its key is present, so a missing key leaves the field as it was,
     * for example 0 or null on first creation.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(PRODUCT_ID_EXTRA)) {
                productId = extras_.getInt(PRODUCT_ID_EXTRA);
            }
            if (extras_.containsKey(VOCABULARY_AUDIO_DATA_URL_EXTRA)) {
                vocabularyAudioDataUrl = extras_.getString(VOCABULARY_AUDIO_DATA_URL_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reads extras so a replacement Intent updates productId and vocabularyAudioDataUrl.
        super.setIntent(newIntent);
        injectExtras_();
    }

    @Override
    public void closeProgress() {
        // Runs the parent's version through UiThreadExecutor with zero delay, so calls from
        // billing or OkHttp threads close the progress on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VocabularyBuyActivity_.super.closeProgress();
            }

        }
        , 0L);
    }

    @Override
    public void showOkOnlyDialog(final String title, final String message, final DialogInterface.OnClickListener onClickListenerOk) {
        // Reposted to the UI thread like closeProgress, because the OkHttp callback in sendLicense
        // calls this from a background thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VocabularyBuyActivity_.super.showOkOnlyDialog(title, message, onClickListenerOk);
            }

        }
        , 0L);
    }

    @Override
    public void showToast(final int resourceId) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                VocabularyBuyActivity_.super.showToast(resourceId);
            }

        }
        , 0L);
    }

    /**
     * Builds the Intent that starts VocabularyBuyActivity_. The Fragment constructor keeps the
     * fragment so startForResult can deliver the result to it.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<VocabularyBuyActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, VocabularyBuyActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), VocabularyBuyActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Priority order: a fragment gets the result first, then an Activity context via
            // ActivityCompat with any stored options. Any other Context cannot receive results, so
            // it falls back to startActivity and requestCode is ignored.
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

        public VocabularyBuyActivity_.IntentBuilder_ productId(int productId) {
            // Stored under the same key that injectExtras_ reads back into productId.
            return super.extra(PRODUCT_ID_EXTRA, productId);
        }

        public VocabularyBuyActivity_.IntentBuilder_ vocabularyAudioDataUrl(String vocabularyAudioDataUrl) {
            return super.extra(VOCABULARY_AUDIO_DATA_URL_EXTRA, vocabularyAudioDataUrl);
        }

    }

}
