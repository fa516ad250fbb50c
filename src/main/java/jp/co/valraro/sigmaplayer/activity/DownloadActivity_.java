/*
 * Does the wiring DownloadActivity depends on. On creation it reads the downloadItem extra, then
 * sets the layout, and setting the layout makes it look up every view, attach the click handlers
 * and call afterViews. Methods marked to run on the UI thread are overridden to post their work to
 * the main thread before calling the parent's version. IntentBuilder_ lets a caller put the
 * download item into an intent and start this screen for a result from an activity or a fragment.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.view.BookImageView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DownloadActivity_
        extends DownloadActivity
        implements HasViews, OnViewChangedListener {

    /**
     * One key for the item, used both in the launching intent and in the result intents
     * DownloadActivity builds.
     */
    public static final String DOWNLOAD_ITEM_EXTRA = "downloadItem";
    /**
     * Holds the listeners registered during init_ and notifies them whenever a content view is
     * set; onViewChanged is registered this way.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap sends the registerOnViewChangedListener call in init_ to this instance's
        // notifier; the previous notifier is put back after super.onCreate, so the shared static
        // state is left as it was found.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the content view last means the extras are already injected, and the placeholder
        // drawable already loaded, by the time afterViews runs through onViewChanged.
        setContentView(R.layout.activity_download);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // This is an unchecked cast: T is decided by the caller's expected type, so a wrong view
        // type fails with ClassCastException at the caller's assignment, not here.
        return ((T) (findViewById(id)));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    private void injectExtras_() {
        Bundle extras = this.getIntent().getExtras();
        // If the extras or the key are missing, downloadItem is left unchanged, which on a fresh
        // instance means null.
        if (extras!= null) {
            if (extras.containsKey(DOWNLOAD_ITEM_EXTRA)) {
                this.downloadItem = ((DownloadItem) extras.getSerializable(DOWNLOAD_ITEM_EXTRA));
            }
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView overload notifies, so any of them rebinds the views and runs
        // afterViews again.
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

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // A new intent only refreshes downloadItem; the views are not rebuilt until a content view
        // is set again.
        injectExtras_();
    }

    public static DownloadActivity_.IntentBuilder_ intent(Context context) {
        return new DownloadActivity_.IntentBuilder_(context);
    }

    public static DownloadActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new DownloadActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by the id with its own name. Listeners are attached only to
        // views that were found, and afterViews is called last so that every field is bound when
        // it runs.
        imageViewBook = (BookImageView) hasViews.internalFindViewById(R.id.imageViewBook);
        textViewTitle = ((TextView) hasViews.internalFindViewById(R.id.textViewTitle));
        viewFreeDownload = hasViews.internalFindViewById(R.id.viewFreeDownload);
        textViewFreeDownloadLabel = ((TextView) hasViews.internalFindViewById(R.id.textViewFreeDownloadLabel));
        buttonFreeDownloadOutlet = ((Button) hasViews.internalFindViewById(R.id.buttonFreeDownloadOutlet));
        viewPurchaseVersion = hasViews.internalFindViewById(R.id.viewPurchaseVersion);
        textViewPurchaseVersionLabel = ((TextView) hasViews.internalFindViewById(R.id.textViewPurchaseVersionLabel));
        buttonPurchaseVersionOutlet = ((Button) hasViews.internalFindViewById(R.id.buttonPurchaseVersionOutlet));
        viewExtraContent = hasViews.internalFindViewById(R.id.viewExtraContent);
        textViewExtraContentLabel = ((TextView) hasViews.internalFindViewById(R.id.textViewExtraContentLabel));
        buttonExtraContentOutlet = ((Button) hasViews.internalFindViewById(R.id.buttonExtraContentOutlet));
        viewLicense = hasViews.internalFindViewById(R.id.viewLicense);
        editTextLicense = ((EditText) hasViews.internalFindViewById(R.id.editTextLicense));
        textViewCustomPlaySupported = ((TextView) hasViews.internalFindViewById(R.id.textViewCustomPlaySupported));
        buttonDone = ((ImageView) hasViews.internalFindViewById(R.id.buttonDone));
        // buttonClose has no field, so it is looked up only to attach its listener.
        View view_buttonClose = hasViews.internalFindViewById(R.id.buttonClose);
        if (buttonDone!= null) {
            buttonDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadActivity_.this.buttonDone();
                }
            });
        }
        if (view_buttonClose!= null) {
            view_buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadActivity_.this.buttonClose();
                }
            });
        }
        // All three outlet buttons go to the same handler, which tells them apart by their tags.
        if (buttonFreeDownloadOutlet!= null) {
            buttonFreeDownloadOutlet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadActivity_.this.buttonDownloadOutlet(view);
                }
            });
        }
        if (buttonPurchaseVersionOutlet!= null) {
            buttonPurchaseVersionOutlet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadActivity_.this.buttonDownloadOutlet(view);
                }
            });
        }
        if (buttonExtraContentOutlet!= null) {
            buttonExtraContentOutlet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadActivity_.this.buttonDownloadOutlet(view);
                }
            });
        }
        afterViews();
    }

    @Override
    public void showToast(final int id) {
        // The call is handed to the main thread through UiThreadExecutor with no delay and an
        // empty id, so it can be made from the OkHttp callback thread. DownloadActivity_.super
        // reaches the parent's body instead of looping back into this override.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DownloadActivity_.super.showToast(id);
            }
        }, 0L);
    }

    @Override
    public void showLicenseDownloadConfirmDialog(final String title, final String message, final String license, final int licenseType) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DownloadActivity_.super.showLicenseDownloadConfirmDialog(title, message, license, licenseType);
            }
        }, 0L);
    }

    @Override
    public void showSimpleDialog(final String message) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DownloadActivity_.super.showSimpleDialog(message);
            }
        }, 0L);
    }

    public static class IntentBuilder_
            extends ActivityIntentBuilder<DownloadActivity_.IntentBuilder_> {

        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, DownloadActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), DownloadActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // Starting from a fragment sends the result to that fragment. An activity context uses
            // ActivityCompat with any stored options. Any other context starts the screen without
            // a result, so the caller never receives the chosen product.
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

        public DownloadActivity_.IntentBuilder_ downloadItem(DownloadItem downloadItem) {
            // The item is stored under the same key that injectExtras_ reads with getSerializable.
            return super.extra(DOWNLOAD_ITEM_EXTRA, downloadItem);
        }

    }

}
