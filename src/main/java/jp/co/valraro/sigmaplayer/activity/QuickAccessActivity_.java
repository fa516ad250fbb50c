/*
 * Concrete activity that fills QuickAccessActivity's annotated fields and handlers at runtime
 * through the AndroidAnnotations view-change notifier, and offers a builder for launching it.
 * onCreate first copies the intent extras into the fields. setContentView then inflates the layout
 * and notifies onViewChanged, which looks up the views, attaches the click and check listeners,
 * finds the navigation fragment and finally calls afterViews. Because of that order, afterViews
 * sees extras, views and listeners already in place. IntentBuilder_ writes extras under the same
 * keys that injectExtras_ reads back.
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
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.fragment.NavigationFragment;
import jp.co.valraro.sigmaplayer.model.DownloadItem;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class QuickAccessActivity_
    extends QuickAccessActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Notifier owned by this instance: it notifies only the listeners that registered while it was
     * the current notifier during onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Extra keys; a caller's Intent must use exactly these names for the values to be picked up,
     * and the builder setters below use them.
     */
    public final static String CD_NUMBER_USE_EXTRA = "cdNumberUse";
    public final static String TITLE_EXTRA = "title";
    public final static String PRODUCT_ID_EXTRA = "productId";
    public final static String DOWNLOAD_ITEM_EXTRA = "downloadItem";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier is swapped in around init_ and super.onCreate so this activity registers
        // with its own notifier; the previous current notifier is then put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ runs before super.onCreate, so the extras are already in the fields before the
        // layout is set and afterViews reads them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout here raises the view-changed notification, so the views are bound
        // after super.onCreate returns, not during it.
        setContentView(R.layout.activity_quick_access);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked; a view of the wrong type only fails at the caller's own cast, as
        // a ClassCastException.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        // At this moment the current notifier is onViewChangedNotifier_, so this activity
        // registers with it.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Each setContentView overload notifies after the layout is set, so every call binds the
        // views and listeners again and runs afterViews again.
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

    public static QuickAccessActivity_.IntentBuilder_ intent(Context context) {
        return new QuickAccessActivity_.IntentBuilder_(context);
    }

    public static QuickAccessActivity_.IntentBuilder_ intent(Fragment supportFragment) {
        return new QuickAccessActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup of an id missing from the layout returns null: these four fields are then set
        // to null, and buttons that are absent get no listener because of the null checks below.
        radioButtonInputModePage = ((RadioButton) hasViews.internalFindViewById(R.id.radioButtonInputModePage));
        radioButtonInputModeTrack = ((RadioButton) hasViews.internalFindViewById(R.id.radioButtonInputModeTrack));
        textViewNumber = ((TextView) hasViews.internalFindViewById(R.id.textViewNumber));
        imageViewNumber = ((ImageView) hasViews.internalFindViewById(R.id.imageViewNumber));
        // Views used only for clicks are kept in locals; all ten digit buttons share buttonNumber,
        // which reads the pressed view's tag.
        View view_buttonNumber0 = hasViews.internalFindViewById(R.id.buttonNumber0);
        View view_buttonNumber1 = hasViews.internalFindViewById(R.id.buttonNumber1);
        View view_buttonNumber2 = hasViews.internalFindViewById(R.id.buttonNumber2);
        View view_buttonNumber3 = hasViews.internalFindViewById(R.id.buttonNumber3);
        View view_buttonNumber4 = hasViews.internalFindViewById(R.id.buttonNumber4);
        View view_buttonNumber5 = hasViews.internalFindViewById(R.id.buttonNumber5);
        View view_buttonNumber6 = hasViews.internalFindViewById(R.id.buttonNumber6);
        View view_buttonNumber7 = hasViews.internalFindViewById(R.id.buttonNumber7);
        View view_buttonNumber8 = hasViews.internalFindViewById(R.id.buttonNumber8);
        View view_buttonNumber9 = hasViews.internalFindViewById(R.id.buttonNumber9);
        View view_buttonGo = hasViews.internalFindViewById(R.id.buttonGo);
        View view_imageViewDeleteWrapper = hasViews.internalFindViewById(R.id.imageViewDeleteWrapper);
        View view_imageViewDelete = hasViews.internalFindViewById(R.id.imageViewDelete);
        if (view_buttonNumber0 != null) {
            view_buttonNumber0 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonNumber(view);
                }

            }
            );
        }
        if (view_buttonNumber1 != null) {
            view_buttonNumber1 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonNumber(view);
                }

            }
            );
        }
        if (view_buttonNumber2 != null) {
            view_buttonNumber2 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonNumber(view);
                }

            }
            );
        }
        if (view_buttonNumber3 != null) {
            view_buttonNumber3 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonNumber(view);
                }

            }
            );
        }
        if (view_buttonNumber4 != null) {
            view_buttonNumber4 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonNumber(view);
                }

            }
            );
        }
        if (view_buttonNumber5 != null) {
            view_buttonNumber5 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonNumber(view);
                }

            }
            );
        }
        if (view_buttonNumber6 != null) {
            view_buttonNumber6 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonNumber(view);
                }

            }
            );
        }
        if (view_buttonNumber7 != null) {
            view_buttonNumber7 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonNumber(view);
                }

            }
            );
        }
        if (view_buttonNumber8 != null) {
            view_buttonNumber8 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonNumber(view);
                }

            }
            );
        }
        if (view_buttonNumber9 != null) {
            view_buttonNumber9 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonNumber(view);
                }

            }
            );
        }
        if (view_buttonGo != null) {
            view_buttonGo .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonGo();
                }

            }
            );
        }
        // Both the delete image and its wrapper call buttonDelete, so a tap on either removes one
        // character.
        if (view_imageViewDeleteWrapper != null) {
            view_imageViewDeleteWrapper .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonDelete();
                }

            }
            );
        }
        if (view_imageViewDelete != null) {
            view_imageViewDelete .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    QuickAccessActivity_.this.buttonDelete();
                }

            }
            );
        }
        // Check listeners forward only isChecked; each handler acts only when its own button
        // becomes checked.
        if (radioButtonInputModePage != null) {
            radioButtonInputModePage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    QuickAccessActivity_.this.radioButtonInputModePage(isChecked);
                }

            }
            );
        }
        if (radioButtonInputModeTrack != null) {
            radioButtonInputModeTrack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    QuickAccessActivity_.this.radioButtonInputModeTrack(isChecked);
                }

            }
            );
        }
        // The fragment comes from the support fragment manager and must be found before
        // afterViews, which sets its title text.
        navigationFragment = ((NavigationFragment) findSupportFragmentById(R.id.navigationFragment));
        // afterViews runs last, after every listener is attached, so its setChecked calls pass
        // through the mode handlers.
        afterViews();
    }

    private android.support.v4.app.Fragment findSupportFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    private void injectExtras_() {
        // Only keys present in the extras are assigned; a missing key leaves its field unchanged,
        // at first false, null, 0 and null. With no extras at all, nothing is assigned.
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            if (extras_.containsKey(CD_NUMBER_USE_EXTRA)) {
                cdNumberUse = extras_.getBoolean(CD_NUMBER_USE_EXTRA);
            }
            if (extras_.containsKey(TITLE_EXTRA)) {
                title = extras_.getString(TITLE_EXTRA);
            }
            if (extras_.containsKey(PRODUCT_ID_EXTRA)) {
                productId = extras_.getInt(PRODUCT_ID_EXTRA);
            }
            if (extras_.containsKey(DOWNLOAD_ITEM_EXTRA)) {
                // downloadItem travels as a Serializable and is cast back here.
                downloadItem = ((DownloadItem) extras_.getSerializable(DOWNLOAD_ITEM_EXTRA));
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Replacing the intent re-reads the extras into the fields but does not rerun afterViews,
        // so the shown title and mode stay as they were.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class IntentBuilder_
        extends ActivityIntentBuilder<QuickAccessActivity_.IntentBuilder_>
    {

        /**
         * Set only by the fragment constructor; when set, the launch goes through that fragment.
         */
        private android.support.v4.app.Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, QuickAccessActivity_.class);
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            // The context is the fragment's host activity, read once at construction.
            super(fragment.getActivity(), QuickAccessActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment builder starts through the fragment, so the result returns to it.
            // Otherwise an Activity context starts for a result with any options held by the
            // builder, and any other context can only start the activity plainly, so requestCode
            // is dropped.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = ((Activity) context);
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            // The returned starter wraps the builder's context.
            return new PostActivityStarter(context);
        }

        /**
         * Each setter stores one extra under the key injectExtras_ reads and returns the builder
         * for chaining, e.g. intent(context).title(t).productId(7).
         */
        public QuickAccessActivity_.IntentBuilder_ cdNumberUse(boolean cdNumberUse) {
            return super.extra(CD_NUMBER_USE_EXTRA, cdNumberUse);
        }

        public QuickAccessActivity_.IntentBuilder_ title(String title) {
            return super.extra(TITLE_EXTRA, title);
        }

        public QuickAccessActivity_.IntentBuilder_ productId(int productId) {
            return super.extra(PRODUCT_ID_EXTRA, productId);
        }

        public QuickAccessActivity_.IntentBuilder_ downloadItem(DownloadItem downloadItem) {
            return super.extra(DOWNLOAD_ITEM_EXTRA, downloadItem);
        }

    }

}
