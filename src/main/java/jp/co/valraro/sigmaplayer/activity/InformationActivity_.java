/*
 * Extends InformationActivity to bind its web view, to route clicks on the webViewRoot view to the
 * webViewRoot method, and to fill the url field from the launching intent. onCreate registers for
 * view changes and reads the url extra before super.onCreate, then sets the layout. Setting the
 * layout triggers onViewChanged and then afterViews. setIntent reads the extra again, so url
 * follows a replaced intent. IntentBuilder_ builds launch intents, and its url method stores the
 * address under the same key that injectExtras_ reads.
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
import android.webkit.WebView;

import jp.co.valraro.sigmaplayer.R;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class InformationActivity_
    extends InformationActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Shared by injectExtras_ and IntentBuilder_.url. If it changes on one side only, url is never
     * set from the intent.
     */
    public final static String URL_EXTRA = "url";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // The url extra is injected before the views are bound, so afterViews sees it.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        setContentView(R.layout.activity_information);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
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

    public static InformationActivity_.IntentBuilder_ intent(Context context) {
        return new InformationActivity_.IntentBuilder_(context);
    }

    public static InformationActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new InformationActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        webViewInformation = ((WebView) hasViews.internalFindViewById(R.id.webViewInformation));
        View view_webViewRoot = hasViews.internalFindViewById(R.id.webViewRoot);
        // If the layout has no webViewRoot view, no click listener is attached and the webViewRoot
        // method is never called from here.
        if (view_webViewRoot != null) {
            view_webViewRoot.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    InformationActivity_.this.webViewRoot();
                }

            }
            );
        }
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // With no extras, or with no url key, url keeps whatever value it already had. A setIntent
        // whose intent lacks the key therefore does not clear it.
        if (extras_!= null) {
            if (extras_.containsKey(URL_EXTRA)) {
                url = extras_.getString(URL_EXTRA);
            }
        }
    }

    /**
     * Keeps url in step with the new intent. afterViews is not called again here, so anything
     * afterViews did with the old url is not redone.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<InformationActivity_.IntentBuilder_>
    {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, InformationActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), InformationActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Only the Activity branch passes lastOptions. A plain non-Activity Context cannot
            // return a result, so requestCode is dropped there.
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

        /**
         * Stores the value as a String extra under URL_EXTRA. A null url still puts the key in
         * place, so injectExtras_ then reads null into url.
         */
        public InformationActivity_.IntentBuilder_ url(String url) {
            return super.extra(URL_EXTRA, url);
        }

    }

}
