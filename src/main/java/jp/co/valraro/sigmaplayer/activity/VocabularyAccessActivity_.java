/*
 * Extends VocabularyAccessActivity to inject its intent extras, bind its view fields and route
 * clicks and checked changes to the parent's handler methods. onCreate installs a private
 * OnViewChangedNotifier, registers this activity on it and reads the extras, then restores the
 * previous notifier and sets the layout. Setting the layout notifies that notifier, which calls
 * onViewChanged. onViewChanged assigns the view fields, attaches listeners and finds the
 * navigation fragment, and only then calls afterViews, so the parent's setup sees every field and
 * listener in place. IntentBuilder_ writes extras under the same keys that injectExtras_ reads.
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
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.fragment.NavigationVocabularyAccessFragment;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VocabularyAccessActivity_
    extends VocabularyAccessActivity
    implements HasViews, OnViewChangedListener
{

    /**
     * Extra keys shared by injectExtras_ and IntentBuilder_. Changing only one side would leave
     * productId at 0 and the URL null.
     */
    public final static String PRODUCT_ID_EXTRA = "productId";
    public final static String VOCABULARY_AUDIO_DATA_URL_EXTRA = "vocabularyAudioDataUrl";
    /**
     * registerOnViewChangedListener registers on whichever notifier is current, so this one is
     * swapped in around init_ to catch this activity's registration.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must come before init_ so the registration lands on onViewChangedNotifier_.
        // Restoring the previous notifier afterwards leaves the shared current notifier as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Setting the layout calls notifyViewChanged, which runs onViewChanged and then
        // afterViews. Until this line every view field is still null.
        setContentView(R.layout.activity_vocabulary_access);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type decides T, so a wrong view class shows up as a
        // ClassCastException at the assignment.
        return ((T) findViewById(id));
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    /**
     * Every setContentView overload notifies after the layout is set, so view binding runs
     * whichever form is used.
     */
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

    /**
     * Starts a builder from a Context or from a support Fragment. The fragment form lets
     * startForResult return results to that fragment.
     */
    public static VocabularyAccessActivity_.IntentBuilder_ intent(Context context) {
        return new VocabularyAccessActivity_.IntentBuilder_(context);
    }

    public static VocabularyAccessActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new VocabularyAccessActivity_.IntentBuilder_(supportFragment);
    }

    /**
     * Runs once the layout is set. A view missing from the layout comes back null and is simply
     * skipped, with no listener attached.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        radioButtonInputModePage = ((RadioButton) hasViews.internalFindViewById(R.id.radioButtonInputModePage));
        radioButtonInputModeVocabularyNumber = ((RadioButton) hasViews.internalFindViewById(R.id.radioButtonInputModeVocabularyNumber));
        textViewStart = ((TextView) hasViews.internalFindViewById(R.id.textViewStart));
        textViewEnd = ((TextView) hasViews.internalFindViewById(R.id.textViewEnd));
        buttonGo = ((Button) hasViews.internalFindViewById(R.id.buttonGo));
        // The digit and delete views stay local because the parent gets them only through the
        // click argument, or not at all.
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
        View view_imageViewDeleteWrapper = hasViews.internalFindViewById(R.id.imageViewDeleteWrapper);
        View view_imageViewDelete = hasViews.internalFindViewById(R.id.imageViewDelete);
        if (textViewStart!= null) {
            textViewStart.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.textViewStart();
                }

            });
        }
        if (textViewEnd!= null) {
            textViewEnd.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.textViewEnd();
                }

            });
        }
        if (view_buttonNumber0 != null) {
            view_buttonNumber0 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    // Each of the ten digit buttons passes the clicked view itself, and
                    // buttonNumber appends that view's tag.
                    VocabularyAccessActivity_.this.buttonNumber(view);
                }

            });
        }
        if (view_buttonNumber1 != null) {
            view_buttonNumber1 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.buttonNumber(view);
                }

            });
        }
        if (view_buttonNumber2 != null) {
            view_buttonNumber2 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.buttonNumber(view);
                }

            });
        }
        if (view_buttonNumber3 != null) {
            view_buttonNumber3 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.buttonNumber(view);
                }

            });
        }
        if (view_buttonNumber4 != null) {
            view_buttonNumber4 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.buttonNumber(view);
                }

            });
        }
        if (view_buttonNumber5 != null) {
            view_buttonNumber5 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.buttonNumber(view);
                }

            });
        }
        if (view_buttonNumber6 != null) {
            view_buttonNumber6 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.buttonNumber(view);
                }

            });
        }
        if (view_buttonNumber7 != null) {
            view_buttonNumber7 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.buttonNumber(view);
                }

            });
        }
        if (view_buttonNumber8 != null) {
            view_buttonNumber8 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.buttonNumber(view);
                }

            });
        }
        if (view_buttonNumber9 != null) {
            view_buttonNumber9 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.buttonNumber(view);
                }

            });
        }
        // The delete icon and its wrapper both call buttonDelete, so a tap on either one removes
        // one digit.
        if (view_imageViewDeleteWrapper!= null) {
            view_imageViewDeleteWrapper.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.buttonDelete();
                }

            });
        }
        if (view_imageViewDelete!= null) {
            view_imageViewDelete.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.buttonDelete();
                }

            });
        }
        if (buttonGo!= null) {
            buttonGo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    VocabularyAccessActivity_.this.buttonGo();
                }

            });
        }
        // The checked-change listeners pass the new state to the parent, and the radio that
        // becomes unchecked is called with false.
        if (radioButtonInputModePage!= null) {
            radioButtonInputModePage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    VocabularyAccessActivity_.this.radioButtonInputModePage(checked);
                }

            });
        }
        if (radioButtonInputModeVocabularyNumber!= null) {
            radioButtonInputModeVocabularyNumber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    VocabularyAccessActivity_.this.radioButtonInputModeVocabularyNumber(checked);
                }

            });
        }
        // The fragment is looked up after the views so that afterViews can pass it the custom
        // setting index. afterViews comes last and may fire the radio listener attached just
        // above.
        navigationFragment = ((NavigationVocabularyAccessFragment) findSupportFragmentById(R.id.navigationFragment));
        afterViews();
    }

    private Fragment findSupportFragmentById(int id) {
        return(getSupportFragmentManager().findFragmentById(id));
    }

    /**
     * A key missing from the extras leaves its field unchanged, so on a first launch productId
     * stays 0 and the URL stays null. A null Bundle skips both.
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

    /**
     * Reading the extras again keeps productId and the URL in step when a caller replaces the
     * intent through setIntent.
     */
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        injectExtras_();
    }

    /**
     * Builds the intent for this activity. The extra setters return the builder so calls can be
     * chained.
     */
    public static class IntentBuilder_
        extends ActivityIntentBuilder<VocabularyAccessActivity_.IntentBuilder_>
    {
        /**
         * Set only by the Fragment constructor. When it is present, startForResult takes the
         * fragment path.
         */
        private Fragment fragmentSupport_;

        public IntentBuilder_(Context context) {
            super(context, VocabularyAccessActivity_.class);
        }

        public IntentBuilder_(Fragment fragment) {
            super(fragment.getActivity(), VocabularyAccessActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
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
         * Stores the id under the key that injectExtras_ reads with getInt, so the value must stay
         * an int.
         */
        public VocabularyAccessActivity_.IntentBuilder_ productId(int productId) {
            return super.extra(PRODUCT_ID_EXTRA, productId);
        }

        public VocabularyAccessActivity_.IntentBuilder_ vocabularyAudioDataUrl(String vocabularyAudioDataUrl) {
            return super.extra(VOCABULARY_AUDIO_DATA_URL_EXTRA, vocabularyAudioDataUrl);
        }

    }

}
