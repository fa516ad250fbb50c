/*
 * Fills a LibraryDetailActivity subclass's fields from Intent extras, binds its views and click
 * handlers once a layout is set, and runs several of its screen-updating methods on the UI thread.
 * In onCreate, this instance's notifier is installed, the activity registers itself and reads
 * extras, and only then does super.onCreate run. setContentView then fires onViewChanged, which
 * looks up every view, attaches the listeners, finds the navigation fragment and finally calls
 * afterViews. IntentBuilder_ writes extras under the same key constants that injectExtras_ reads
 * back.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.fragment.NavigationLibraryFragment;
import jp.co.valraro.sigmaplayer.model.Audio;
import jp.co.valraro.sigmaplayer.model.DownloadItem;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LibraryDetailActivity_
  extends LibraryDetailActivity
  implements HasViews, OnViewChangedListener
{

  /**
   * Extra keys are shared by the IntentBuilder_ setters and injectExtras_, so an Intent built by
   * hand must use exactly these strings for the values to arrive.
   */
  public final static String DOWNLOAD_ITEM_EXTRA = "downloadItem";
  public final static String AUDIO_EXTRA = "audio";
  public final static String NOW_SELECT_INDEX_EXTRA = "nowSelectIndex";
  public final static String CD_NUMBER_USE_EXTRA = "cdNumberUse";
  public final static String PRODUCT_ID_EXTRA = "productId";
  public final static String IS_PLAY_EXTRA = "isPlay";
  public final static String PAGE_NUMBER_EXTRA = "pageNumber";
  /**
   * Owned by this instance; every setContentView overload notifies through it, which is how the
   * listener registered in init_ receives onViewChanged.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Swapping the static current notifier makes registerOnViewChangedListener in init_ attach to
    // this instance's notifier; restoring the previous one afterwards keeps registrations of other
    // instances separate. init_ runs before super.onCreate so the extra-backed fields already hold
    // their values when the base onCreate executes.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    // Setting the layout triggers onViewChanged, so view fields are null until this line has run.
    setContentView(R.layout.activity_library_detail);
  }

  @Override
  public<T extends View> T internalFindViewById(int id) {
    // The cast is unchecked: T is whatever the caller assigns to, and a mismatched view type fails
    // with ClassCastException at that assignment.
    return ((T) findViewById(id));
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    injectExtras_();
  }

  /**
   * All three overloads notify after the layout is in place, so any later setContentView call
   * repeats the view lookup, listener wiring and afterViews.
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

  public static IntentBuilder_ intent(Context context) {
    return new IntentBuilder_(context);
  }

  public static IntentBuilder_ intent(Fragment supportFragment) {
    return new IntentBuilder_(supportFragment);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // A view ID missing from the current layout leaves the matching field null.
    textViewName = ((TextView) hasViews.internalFindViewById(R.id.textViewName));
    textViewTitle = ((TextView) hasViews.internalFindViewById(R.id.textViewTitle));
    textViewPageNumber = ((TextView) hasViews.internalFindViewById(R.id.textViewPageNumber));
    listViewAudio = ((ListView) hasViews.internalFindViewById(R.id.listViewAudio));
    imageButtonPlayMode = ((ImageButton) hasViews.internalFindViewById(R.id.imageButtonPlayMode));
    imageButtonPlaySpeed = ((ImageButton) hasViews.internalFindViewById(R.id.imageButtonPlaySpeed));
    textViewTimeProgress = ((TextView) hasViews.internalFindViewById(R.id.textViewTimeProgress));
    textViewDuration = ((TextView) hasViews.internalFindViewById(R.id.textViewDuration));
    textViewAudioTitle = ((TextView) hasViews.internalFindViewById(R.id.textViewAudioTitle));
    textViewAudioTrack = ((TextView) hasViews.internalFindViewById(R.id.textViewAudioTrack));
    seekBarAudio = ((SeekBar) hasViews.internalFindViewById(R.id.seekBarAudio));
    toggleButtonPlayAndStop = ((ToggleButton) hasViews.internalFindViewById(R.id.toggleButtonPlayAndStop));
    {
      View view_buttonPrev = hasViews.internalFindViewById(R.id.buttonPrev);
      View view_buttonPrevShort = hasViews.internalFindViewById(R.id.buttonPrevShort);
      View view_buttonNextShort = hasViews.internalFindViewById(R.id.buttonNextShort);
      View view_buttonNext = hasViews.internalFindViewById(R.id.buttonNext);
      // Each listener is attached only when its view exists, so a layout without one of these
      // buttons is skipped instead of throwing.
      if (view_buttonPrev!= null) {
        view_buttonPrev.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view) {
            LibraryDetailActivity_.this.buttonPrev();
          }

        }
        );
      }
      if (view_buttonPrevShort!= null) {
        view_buttonPrevShort.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view_buttonPrevShort) {
            LibraryDetailActivity_.this.buttonPrevShort();
          }

        }
        );
      }
      if (view_buttonNextShort!= null) {
        view_buttonNextShort.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view_buttonNextShort) {
            LibraryDetailActivity_.this.buttonNextShort();
          }

        }
        );
      }
      if (view_buttonNext!= null) {
        view_buttonNext.setOnClickListener(new View.OnClickListener() {


          @Override
          public void onClick(View view_buttonNext) {
            LibraryDetailActivity_.this.buttonNext();
          }

        }
        );
      }
    }
    if (imageButtonPlaySpeed!= null) {
      imageButtonPlaySpeed.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          LibraryDetailActivity_.this.imageButtonPlaySpeed();
        }

      }
      );
    }
    if (imageButtonPlayMode!= null) {
      imageButtonPlayMode.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          LibraryDetailActivity_.this.imageButtonPlayMode();
        }

      }
      );
    }
    if (toggleButtonPlayAndStop!= null) {
      // A checked-change listener fires whenever the toggle's state changes, including
      // programmatic setChecked calls, and passes the new state on.
      toggleButtonPlayAndStop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {


        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
          LibraryDetailActivity_.this.toggleButtonPlayAndStop(isChecked);
        }

      }
      );
    }
    // Returns null when no fragment sits at this ID; a fragment of another type there causes a
    // ClassCastException.
    navigationFragment = ((NavigationLibraryFragment) findSupportFragmentById(R.id.navigationFragment));
    // afterViews runs last, after every view field, listener and the fragment reference are
    // assigned.
    afterViews();
  }

  private Fragment findSupportFragmentById(int id) {
    return getSupportFragmentManager().findFragmentById(id);
  }

  private void injectExtras_() {
    // Each field is written only when its key is present, so an absent key keeps the field's
    // current value. An Intent from LibraryGroupActivity.onItemClick carries nowSelectIndex 0 and
    // cdNumberUse but no pageNumber, so pageNumber keeps its prior value.
    Bundle extras_ = getIntent().getExtras();
    if (extras_!= null) {
      if (extras_.containsKey(DOWNLOAD_ITEM_EXTRA)) {
        downloadItem = ((DownloadItem) extras_.getSerializable(DOWNLOAD_ITEM_EXTRA));
      }
      if (extras_.containsKey(AUDIO_EXTRA)) {
        audio = ((Audio) extras_.getSerializable(AUDIO_EXTRA));
      }
      if (extras_.containsKey(NOW_SELECT_INDEX_EXTRA)) {
        nowSelectIndex = extras_.getInt(NOW_SELECT_INDEX_EXTRA);
      }
      if (extras_.containsKey(CD_NUMBER_USE_EXTRA)) {
        cdNumberUse = extras_.getBoolean(CD_NUMBER_USE_EXTRA);
      }
      if (extras_.containsKey(PRODUCT_ID_EXTRA)) {
        productId = extras_.getInt(PRODUCT_ID_EXTRA);
      }
      if (extras_.containsKey(IS_PLAY_EXTRA)) {
        isPlay = extras_.getBoolean(IS_PLAY_EXTRA);
      }
      if (extras_.containsKey(PAGE_NUMBER_EXTRA)) {
        pageNumber = extras_.getInt(PAGE_NUMBER_EXTRA);
      }
    }
  }

  @Override
  public void setIntent(Intent newIntent) {
    // Re-reads extras from the replacement Intent; keys it lacks leave the values taken from the
    // earlier Intent.
    super.setIntent(newIntent);
    injectExtras_();
  }

  @Override
  public void downloadComplete() {
    // Runs the base implementation on the UI thread with no delay, so this method may be called
    // from any thread. The overrides below follow the same pattern.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        LibraryDetailActivity_.super.downloadComplete();
      }

    }
    , 0);
  }

  @Override
  public void showToast(final String message) {
    // The parameter is final so the Runnable can capture it for the deferred call.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        LibraryDetailActivity_.super.showToast(message);
      }

    }
    , 0);
  }

  @Override
  public void updateAudioDurationTextView(final int millisecond) {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        LibraryDetailActivity_.super.updateAudioDurationTextView(millisecond);
      }

    }
    , 0);
  }

  @Override
  public void reloadAudioListView() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        LibraryDetailActivity_.super.reloadAudioListView();
      }

    }
    , 0);
  }

  @Override
  public void nextAudioToLastPosition() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        LibraryDetailActivity_.super.nextAudioToLastPosition();
      }

    }
    , 0);
  }

  @Override
  public void setSeekBarMax(final int max) {
    // The max value is captured and applied to the seek bar through the base method on the UI
    // thread.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        LibraryDetailActivity_.super.setSeekBarMax(max);
      }

    }
    , 0);
  }

  @Override
  public void updatePlaybackPosition() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        LibraryDetailActivity_.super.updatePlaybackPosition();
      }

    }
    , 0);
  }

  @Override
  public void showConfirmBack() {
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        LibraryDetailActivity_.super.showConfirmBack();
      }

    }
    , 0);
  }

  /**
   * Fluent builder for starting this activity: each setter stores one extra under the key
   * constants above and returns the builder for chaining.
   */
  public static class IntentBuilder_
    extends ActivityIntentBuilder<LibraryDetailActivity_.IntentBuilder_>
  {

    private Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, LibraryDetailActivity_.class);
    }

    /**
     * The fragment's activity serves as the context, and the fragment is kept so that
     * startForResult can deliver the result to the fragment.
     */
    public IntentBuilder_(Fragment fragment) {
      super(fragment.getActivity(), LibraryDetailActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public PostActivityStarter startForResult(int requestCode) {
      // A fragment-based builder starts through the fragment; an Activity context starts with the
      // request code and any stored options. Any other context falls back to plain startActivity,
      // which ignores requestCode, so no result comes back.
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
     * DownloadItem and Audio travel as Serializable extras and are cast back to these types in
     * injectExtras_.
     */
    public LibraryDetailActivity_.IntentBuilder_ downloadItem(DownloadItem downloadItem) {
      return super.extra(DOWNLOAD_ITEM_EXTRA, downloadItem);
    }

    public LibraryDetailActivity_.IntentBuilder_ audio(Audio audio) {
      return super.extra(AUDIO_EXTRA, audio);
    }

    public LibraryDetailActivity_.IntentBuilder_ nowSelectIndex(int nowSelectIndex) {
      return super.extra(NOW_SELECT_INDEX_EXTRA, nowSelectIndex);
    }

    public LibraryDetailActivity_.IntentBuilder_ cdNumberUse(boolean cdNumberUse) {
      return super.extra(CD_NUMBER_USE_EXTRA, cdNumberUse);
    }

    public LibraryDetailActivity_.IntentBuilder_ productId(int productId) {
      return super.extra(PRODUCT_ID_EXTRA, productId);
    }

    public LibraryDetailActivity_.IntentBuilder_ isPlay(boolean isPlay) {
      return super.extra(IS_PLAY_EXTRA, isPlay);
    }

    public LibraryDetailActivity_.IntentBuilder_ pageNumber(int pageNumber) {
      return super.extra(PAGE_NUMBER_EXTRA, pageNumber);
    }

  }

}
