/*
 * Extends DownloadFragment with the view lookup and listener wiring that its annotations ask for.
 * onCreate registers this fragment with its own OnViewChangedNotifier, and onCreateView inflates
 * fragment_download. onViewCreated then fires the notifier, whose onViewChanged callback looks up
 * each annotated view, attaches the checked-change listeners and runs afterViews. onDestroyView
 * clears those references again, and setEnableCategoryButtons is moved to the UI thread. builder()
 * creates this subclass rather than the bare base class, so fragments made through it get the
 * wiring.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import jp.co.valraro.sigmaplayer.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DownloadFragment_
        extends DownloadFragment
        implements HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier with only this fragment registered, so notifyViewChanged reaches only
     * this fragment's own onViewChanged.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; null before that call and after onDestroyView, which
     * internalFindViewById relies on.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's own only while init_ runs, then
        // restored. That way the registration in init_ goes to this fragment's notifier, and any
        // outer notifier in use is left as it was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null rather than throwing when no view exists yet.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment's own onCreateView returns null unless a subclass supplies a view, so the
        // layout is normally inflated here. attachToRoot is false because the fragment manager
        // adds the view to the container itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_download, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view references lets the old views be released, and it lets the null checks
        // in the base class see that no view exists.
        contentView_ = null;
        radioGroupCategory = null;
        downloadListView = null;
        radioButtonCategoryHighSchool = null;
        radioButtonCategoryMiddleSchool = null;
        radioButtonCategoryElementary = null;
        radioButtonCategoryGeneral = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Must run while onViewChangedNotifier_ is the static notifier, which onCreate arranges.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged after the view exists, so the lookups there find the inflated
        // children.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup yields null if the view is absent; such a button then gets no listener below.
        radioGroupCategory = ((RadioGroup) hasViews.internalFindViewById(R.id.radioGroupCategory));
        downloadListView = ((ExpandableListView) hasViews.internalFindViewById(R.id.downloadListView));
        radioButtonCategoryHighSchool = ((RadioButton) hasViews.internalFindViewById(R.id.radioButtonCategoryHighSchool));
        radioButtonCategoryMiddleSchool = ((RadioButton) hasViews.internalFindViewById(R.id.radioButtonCategoryMiddleSchool));
        radioButtonCategoryElementary = ((RadioButton) hasViews.internalFindViewById(R.id.radioButtonCategoryElementary));
        radioButtonCategoryGeneral = ((RadioButton) hasViews.internalFindViewById(R.id.radioButtonCategoryGeneral));
        // All four buttons call the same base handler, which tells them apart by the button passed
        // in.
        if (radioButtonCategoryHighSchool!= null) {
            radioButtonCategoryHighSchool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    radioButtonCategoryHighSchool(compoundButton, checked);
                }

            }
            );
        }
        if (radioButtonCategoryMiddleSchool!= null) {
            radioButtonCategoryMiddleSchool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    radioButtonCategoryHighSchool(compoundButton, checked);
                }

            }
            );
        }
        if (radioButtonCategoryElementary!= null) {
            radioButtonCategoryElementary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    radioButtonCategoryHighSchool(compoundButton, checked);
                }

            }
            );
        }
        if (radioButtonCategoryGeneral!= null) {
            radioButtonCategoryGeneral.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    radioButtonCategoryHighSchool(compoundButton, checked);
                }

            }
            );
        }
        // Called only after every field is assigned and every listener attached, so afterViews can
        // use downloadListView.
        afterViews();
    }

    @Override
    public void setEnableCategoryButtons(final boolean enable) {
        // Hands the base method to UiThreadExecutor with an empty task ID and no delay, so that it
        // runs on the UI thread even when called from another thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                DownloadFragment_.super.setEnableCategoryButtons(enable);
            }
        }
        , 0L);
    }

    /**
     * Its build always returns a DownloadFragment_ carrying the arguments the builder collected,
     * so the returned fragment has the view wiring.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, DownloadFragment>
    {


        @Override
        public DownloadFragment build() {
            DownloadFragment_ fragment_ = new DownloadFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
