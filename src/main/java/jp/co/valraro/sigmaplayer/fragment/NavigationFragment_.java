/*
 * Concrete NavigationFragment that inflates the plain navigation layout and binds its title view
 * and back button. onCreate briefly installs this fragment's own notifier so that init_ can
 * register for view changes. onViewCreated then fires onViewChanged to look up the views, and
 * onDestroyView clears them again. Unlike the content-menu variant, it binds no menu button and
 * calls no afterViews hook.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.valraro.sigmaplayer.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NavigationFragment_ extends NavigationFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The notifier swap must surround init_, because registration goes to the currently
        // installed notifier; restoring the previous notifier afterwards leaves other
        // registrations untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass wins; the layout is inflated only when none is
        // returned, with attachToRoot false so the fragment manager adds it to the container
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_navigation, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Once this is cleared, setTitle throws a NullPointerException until the next
        // onViewChanged binds the title again.
        textViewNavigationTitle = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        textViewNavigationTitle = (TextView) hasViews.internalFindViewById(R.id.textViewNavigationTitle);
        View view_buttonContentBack = hasViews.internalFindViewById(R.id.buttonContentBack);
        if (view_buttonContentBack!= null) {
            view_buttonContentBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationFragment_.this.buttonContentBack();
                }
            });
        }
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, NavigationFragment> {


        @Override
        public NavigationFragment build() {
            NavigationFragment_ fragment_ = new NavigationFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
