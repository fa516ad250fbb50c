/*
 * A Search screen fragment subclass that finds its views by id, binds them to fields of
 * SearchFragment, and routes button clicks and toggle changes to the superclass's handler methods.
 * onCreate makes this instance's notifier the current one while init_ registers the fragment as a
 * listener and fetches the InputMethodManager, then restores the previous notifier. onCreateView
 * keeps the root view, and onViewCreated fires the notifier, which runs onViewChanged to look up
 * views inside that root, attach listeners and finally call afterViews. onDestroyView drops every
 * view reference, and loadGenre is routed through UiThreadExecutor so the superclass body runs on
 * the main thread.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import jp.co.valraro.sigmaplayer.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SearchFragment_ extends SearchFragment
        implements HasViews, OnViewChangedListener {

    /**
     * Owned by this fragment: listeners registered while it is the current notifier are called
     * back when onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root returned by onCreateView; internalFindViewById searches only inside it, so it is null
     * before onCreateView and after onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener in init_ targets whichever notifier is current, so this
        // one must be installed first; the previous notifier is kept and put back after
        // super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so inputMethodManager is already set when the superclass's
        // onCreate body executes.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView_;
        // Without a root view every lookup yields null, so onViewChanged leaves the fields null
        // and skips every listener block.
        if (view == null) {
            return null;
        }
        // The cast is unchecked here; a mismatched widget type only fails at the cast in
        // onViewChanged, with a ClassCastException.
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass may supply its own view; fragment_search is inflated only when it returns
        // null, with attachToRoot false so the container is not attached twice.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_search, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and all bound views keeps no reference to the destroyed hierarchy;
        // onViewChanged binds them again when a new view is created.
        contentView_ = null;
        viewSearch = null;
        toggleButtonHighSchool = null;
        toggleButtonMiddleSchool = null;
        toggleButtonElementary = null;
        toggleButtonGeneral = null;
        editTextSearch = null;
        gridLayoutGenre = null;
        buttonSearch = null;
        buttonSearchTop = null;
        viewSearchResult = null;
        listViewSearchResult = null;
        viewEmptySearchResult = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getActivity is read in onCreate, so this depends on the fragment already being attached
        // to an activity.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the superclass's onViewCreated, passing this fragment as the HasViews source
        // for onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Callers add arguments through the builder and call build, which returns this subclass so the
     * view wiring takes effect.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup returns null if the id is absent from the inflated layout; the matching
        // listener below is then never attached.
        viewSearch = ((LinearLayout) hasViews.internalFindViewById(R.id.viewSearch));
        toggleButtonHighSchool = ((ToggleButton) hasViews.internalFindViewById(R.id.toggleButtonHighSchool));
        toggleButtonMiddleSchool = ((ToggleButton) hasViews.internalFindViewById(R.id.toggleButtonMiddleSchool));
        toggleButtonElementary = ((ToggleButton) hasViews.internalFindViewById(R.id.toggleButtonElementary));
        toggleButtonGeneral = ((ToggleButton) hasViews.internalFindViewById(R.id.toggleButtonGeneral));
        editTextSearch = ((EditText) hasViews.internalFindViewById(R.id.editTextSearch));
        gridLayoutGenre = ((GridLayout) hasViews.internalFindViewById(R.id.gridLayoutGenre));
        buttonSearch = ((Button) hasViews.internalFindViewById(R.id.buttonSearch));
        buttonSearchTop = ((Button) hasViews.internalFindViewById(R.id.buttonSearchTop));
        viewSearchResult = ((LinearLayout) hasViews.internalFindViewById(R.id.viewSearchResult));
        listViewSearchResult = ((ExpandableListView) hasViews.internalFindViewById(R.id.listViewSearchResult));
        viewEmptySearchResult = ((RelativeLayout) hasViews.internalFindViewById(R.id.viewEmptySearchResult));
        {
            // The back button is not kept in a field; it is looked up only to attach its click
            // listener.
            View view = hasViews.internalFindViewById(R.id.buttonSearchBack);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        SearchFragment_.this.buttonSearchBack();
                    }
                });
            }
        }
        if (buttonSearchTop != null) {
            buttonSearchTop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SearchFragment_.this.buttonSearchTop();
                }
            });
        }
        if (buttonSearch != null) {
            buttonSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SearchFragment_.this.buttonSearch();
                }
            });
        }
        if (toggleButtonHighSchool != null) {
            toggleButtonHighSchool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // compoundButton is the ToggleButton this listener was set on, so the cast
                    // matches the handler's parameter type.
                    SearchFragment_.this.toggleButtonHighSchool(((ToggleButton) compoundButton), isChecked);
                }
            });
        }
        if (toggleButtonMiddleSchool != null) {
            toggleButtonMiddleSchool.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SearchFragment_.this.toggleButtonMiddleSchool(((ToggleButton) compoundButton), isChecked);
                }
            });
        }
        if (toggleButtonElementary != null) {
            toggleButtonElementary.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SearchFragment_.this.toggleButtonElementary(((ToggleButton) compoundButton), isChecked);
                }
            });
        }
        if (toggleButtonGeneral != null) {
            toggleButtonGeneral.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    SearchFragment_.this.toggleButtonGeneral(((ToggleButton) compoundButton), isChecked);
                }
            });
        }
        // Called last, once every field is bound and every listener is attached.
        afterViews();
    }

    @Override
    public void loadGenre() {
        // Hands the superclass body to UiThreadExecutor with an empty task id and zero delay so it
        // runs on the main thread whatever thread calls loadGenre.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SearchFragment_.super.loadGenre();
            }
        }, 0L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, SearchFragment> {

        @Override
        public SearchFragment build() {
            // Builds the subclass rather than SearchFragment, so a fragment made through the
            // builder gets the view wiring, with the collected args as its arguments.
            SearchFragment_ fragment_ = new SearchFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
