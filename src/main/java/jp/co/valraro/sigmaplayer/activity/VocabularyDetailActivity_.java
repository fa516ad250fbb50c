/*
 * Extends VocabularyDetailActivity with AndroidAnnotations wiring: it fills the base class's view
 * fields and intent-extra fields, attaches click listeners, and moves a set of base methods onto
 * the UI thread. The order matters: onCreate registers this object as a view-change listener and
 * reads the extras before the base onCreate runs. It then sets the layout, and each setContentView
 * call triggers onViewChanged, which binds views and finally calls afterViews. IntentBuilder_
 * writes the same five extra keys that injectExtras_ reads back.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.application.RangeMode;
import jp.co.valraro.sigmaplayer.fragment.NavigationContentMenuFragment;
import jp.co.valraro.sigmaplayer.model.Vocabulary;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VocabularyDetailActivity_
  extends VocabularyDetailActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * These keys are shared by IntentBuilder_ (writing) and injectExtras_ (reading), so renaming one
   * side alone silently drops that value.
   */
  public final static String START_EXTRA = "start";
  public final static String END_EXTRA = "end";
  public final static String VOCABULARY_AUDIO_DATA_URL_EXTRA = "vocabularyAudioDataUrl";
  public final static String PRODUCT_ID_EXTRA = "productId";
  public final static String RANGE_MODE_EXTRA = "rangeMode";
  /**
   * Owned by this instance; setContentView notifies it, and it calls back onViewChanged for every
   * registered listener.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping in this instance's notifier makes the registration inside init_ land here;
    // restoring the previous one afterwards keeps later registrations elsewhere from reaching this
    // activity.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // Runs before super.onCreate so the base onCreate already sees the injected start, end, URL,
    // productId and rangeMode fields.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Called after the notifier is restored; the override below fires onViewChanged, so views are
    // bound before onCreate returns.
    setContentView(R.layout.activity_vocabulary_detail);
  }

  @Override
  public<T extends View> T internalFindViewById(int id) {
    // Unchecked cast: a view of the wrong type surfaces as a ClassCastException at the caller's
    // assignment, not here.
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectExtras_();
  }

  /**
   * All three setContentView variants notify, so view fields are rebound whenever the content is
   * replaced, by any route.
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

  public static VocabularyDetailActivity_.IntentBuilder_ intent(Context context) {
    return new VocabularyDetailActivity_.IntentBuilder_(context);
  }

  public static VocabularyDetailActivity_.IntentBuilder_ intent(Fragment supportFragment) {
    return new VocabularyDetailActivity_.IntentBuilder_(supportFragment);
  }

  /**
   * A field stays null when the layout lacks its id, and listeners are attached only to views that
   * were found. afterViews runs last, so it can rely on every view field and navigationFragment
   * being assigned.
   */
  @Override
  public void onViewChanged(HasViews hasViews) {
    seekBarAudio = ((SeekBar) hasViews.internalFindViewById(R.id.seekBarAudio));
    imageButtonPlayMode = ((ImageButton) hasViews.internalFindViewById(R.id.imageButtonPlayMode));
    imageButtonCustomIndex = ((ImageButton) hasViews.internalFindViewById(R.id.imageButtonCustomIndex));
    listViewVocabulary = ((ListView) hasViews.internalFindViewById(R.id.listViewVocabulary));
    textViewName = ((TextView) hasViews.internalFindViewById(R.id.textViewName));
    textViewVocabularyTitle = ((TextView) hasViews.internalFindViewById(R.id.textViewVocabularyTitle));
    textViewCurrentVocabularyIndex = ((TextView) hasViews.internalFindViewById(R.id.textViewCurrentVocabularyIndex));
    textViewVocabularyCount = ((TextView) hasViews.internalFindViewById(R.id.textViewVocabularyCount));
    toggleButtonPlayAndStop = ((ToggleButton) hasViews.internalFindViewById(R.id.toggleButtonPlayAndStop));
    // Prev and next need only a click listener, so they are kept as locals rather than fields.
    View view_buttonPrev = hasViews.internalFindViewById(R.id.buttonPrev);
    View view_buttonNext = hasViews.internalFindViewById(R.id.buttonNext);
    if (imageButtonPlayMode!= null) {
      imageButtonPlayMode.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          VocabularyDetailActivity_.this.imageButtonPlayMode();
        }

      }
      );
    }
    if (imageButtonCustomIndex!= null) {
      imageButtonCustomIndex.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          VocabularyDetailActivity_.this.imageButtonCustomIndex();
        }

      }
      );
    }
    if (view_buttonPrev!= null) {
      view_buttonPrev.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          VocabularyDetailActivity_.this.buttonPrev();
        }

      }
      );
    }
    if (view_buttonNext!= null) {
      view_buttonNext.setOnClickListener(new OnClickListener() {


        @Override
        public void onClick(View view) {
          VocabularyDetailActivity_.this.buttonNext();
        }

      }
      );
    }
    if (toggleButtonPlayAndStop!= null) {
      // The listener receives the new checked state, so toggleButtonPlayAndStop(isChecked) also
      // runs when code calls setChecked with a changed value.
      toggleButtonPlayAndStop.setOnCheckedChangeListener(new OnCheckedChangeListener() {


        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          VocabularyDetailActivity_.this.toggleButtonPlayAndStop(isChecked);
        }

      }
      );
    }
    // Looked up through the support fragment manager; returns null if the layout holds no fragment
    // with this id.
    navigationFragment = ((NavigationContentMenuFragment) findSupportFragmentById(R.id.navigationFragment));
    afterViews();
  }

  private Fragment findSupportFragmentById(int id) {
    return getSupportFragmentManager().findFragmentById(id);
  }

  /**
   * Absent keys leave the field at its current value, and a null extras bundle changes nothing.
   * The rangeMode value must deserialize as a RangeMode or the cast throws.
   */
  private void injectExtras_() {
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey(START_EXTRA)) {
        start = extras_.getInt(START_EXTRA);
      }
      if (extras_.containsKey(END_EXTRA)) {
        end = extras_.getInt(END_EXTRA);
      }
      if (extras_.containsKey(VOCABULARY_AUDIO_DATA_URL_EXTRA)) {
        vocabularyAudioDataUrl = extras_.getString(VOCABULARY_AUDIO_DATA_URL_EXTRA);
      }
      if (extras_.containsKey(PRODUCT_ID_EXTRA)) {
        productId = extras_.getInt(PRODUCT_ID_EXTRA);
      }
      if (extras_.containsKey(RANGE_MODE_EXTRA)) {
        rangeMode = ((RangeMode) extras_.getSerializable(RANGE_MODE_EXTRA));
      }
    }
  }

  /**
   * Re-reading the extras keeps the fields in step with the replacement intent.
   */
  @Override
  public void setIntent(Intent newIntent) {
    super.setIntent(newIntent);
    injectExtras_();
  }

  /**
   * Hands the base implementation to UiThreadExecutor with no delay so it runs on the main thread;
   * the caller does not wait for it. The qualified super call is required, because calling
   * showConfirmBack here would re-enter this override and queue itself again.
   */
  @Override
  public void showConfirmBack() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        VocabularyDetailActivity_.super.showConfirmBack();
      }

    }
    , 0L);
  }

  /**
   * Same UI-thread dispatch as showConfirmBack, reaching the base version through the qualified
   * super call.
   */
  @Override
  public void nextVocabularyToLastPosition() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        VocabularyDetailActivity_.super.nextVocabularyToLastPosition();
      }

    }
    , 0L);
  }

  @Override
  public void changedSetting() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        VocabularyDetailActivity_.super.changedSetting();
      }

    }
    , 0L);
  }

  /**
   * The listener is captured as final for the Runnable and passed unchanged when the task runs.
   */
  @Override
  public void showConfirmNext(final DialogInterface.OnClickListener onClickListener) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        VocabularyDetailActivity_.super.showConfirmNext(onClickListener);
      }

    }
    , 0L);
  }

  @Override
  public void nextVocabulary() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        VocabularyDetailActivity_.super.nextVocabulary();
      }

    }
    , 0L);
  }

  @Override
  public void noSoundSetting() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        VocabularyDetailActivity_.super.noSoundSetting();
      }

    }
    , 0L);
  }

  /**
   * The Vocabulary is captured by reference, so the base method sees the object's state at run
   * time, not at the moment of queuing.
   */
  @Override
  public void showAudioInformation(final Vocabulary vocabulary) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        VocabularyDetailActivity_.super.showAudioInformation(vocabulary);
      }

    }
    , 0L);
  }

  /**
   * The list reload is routed to the main thread, where view changes must happen.
   */
  @Override
  public void reloadAudioListView() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        VocabularyDetailActivity_.super.reloadAudioListView();
      }

    }
    , 0L);
  }

  /**
   * Chains extra setters onto one Intent, then starts VocabularyDetailActivity_ from a Context or
   * a support Fragment.
   */
  public static class IntentBuilder_
      extends ActivityIntentBuilder<VocabularyDetailActivity_.IntentBuilder_>
  {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, VocabularyDetailActivity_.class);
    }

    public IntentBuilder_(Fragment fragment) {
      // The fragment must be attached, because getActivity supplies the context for the intent.
      super(fragment.getActivity(), VocabularyDetailActivity_.class);
      fragmentSupport_ = fragment;
    }

    /**
     * A fragment builder starts through the fragment, so the result returns to that fragment. An
     * Activity context uses ActivityCompat with any saved options. Any other context starts
     * without a result, and requestCode is ignored.
     */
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
     * Each setter stores one value under the key injectExtras_ reads and returns the builder for
     * chaining.
     */
    public VocabularyDetailActivity_.IntentBuilder_ start(int start) {
      return super.extra(START_EXTRA, start);
    }

    public VocabularyDetailActivity_.IntentBuilder_ end(int end) {
      return super.extra(END_EXTRA, end);
    }

    public VocabularyDetailActivity_.IntentBuilder_ vocabularyAudioDataUrl(String vocabularyAudioDataUrl) {
      return super.extra(VOCABULARY_AUDIO_DATA_URL_EXTRA, vocabularyAudioDataUrl);
    }

    public VocabularyDetailActivity_.IntentBuilder_ productId(int productId) {
      return super.extra(PRODUCT_ID_EXTRA, productId);
    }

    /**
     * RangeMode is stored as a Serializable extra, matching getSerializable on the reading side.
     */
    public VocabularyDetailActivity_.IntentBuilder_ rangeMode(RangeMode rangeMode) {
      return super.extra(RANGE_MODE_EXTRA, rangeMode);
    }

  }

}
