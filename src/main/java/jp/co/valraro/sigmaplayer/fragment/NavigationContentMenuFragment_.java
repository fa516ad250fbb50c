/*
 * Subclass of NavigationContentMenuFragment that wires its views and click handlers through the
 * AndroidAnnotations view-change notifier. onCreate registers this fragment as a listener on its
 * own notifier. onCreateView inflates the content-menu layout unless the superclass already
 * supplies a view. onViewCreated then triggers onViewChanged, which looks up the title, menu
 * button and divider, attaches click listeners and finally calls afterViews. onDestroyView drops
 * the root view and the bound fields, so later lookups return null, and builder() creates
 * instances with their arguments attached.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.valraro.sigmaplayer.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NavigationContentMenuFragment_ extends NavigationContentMenuFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with whichever notifier is currently installed, so this fragment's
        // notifier is swapped in first and the previous one is restored afterwards; in any other
        // order the fragment would register with some other notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null instead of throwing when there is no view yet or after onDestroyView, which
        // is why onViewChanged null-checks each view it finds.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_navigation_content_menu, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        textViewNavigationTitle = null;
        buttonContentMenu = null;
        topDivider = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged with this fragment as the HasViews source, so the lookups search the
        // contentView_ stored in onCreateView.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        textViewNavigationTitle = (TextView) hasViews.internalFindViewById(R.id.textViewNavigationTitle);
        buttonContentMenu = (ImageButton) hasViews.internalFindViewById(R.id.buttonContentMenu);
        topDivider = (LinearLayout) hasViews.internalFindViewById(R.id.topDivider);
        View view_buttonContentBack = hasViews.internalFindViewById(R.id.buttonContentBack);
        if (view_buttonContentBack!= null) {
            view_buttonContentBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationContentMenuFragment_.this.buttonContentBack();
                }
            });
        }
        if (buttonContentMenu!= null) {
            buttonContentMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationContentMenuFragment_.this.buttonContentMenu();
                }
            });
        }
        // Runs only after every field and click listener above is assigned, so overrides can use
        // them; a field is still null if the layout lacks that id.
        afterViews();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, NavigationContentMenuFragment> {


        @Override
        public NavigationContentMenuFragment build() {
            NavigationContentMenuFragment_ fragment_ = new NavigationContentMenuFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
