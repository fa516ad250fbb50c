/*
 * Wraps NavigationVocabularyAccessFragment with AndroidAnnotations view plumbing. It inflates
 * fragment_navigation_content_menu when the parent supplies no view, and looks views up in that
 * content view. Once the view exists it binds the title, menu button and divider fields, wires the
 * back and menu clicks to the parent's handlers, then calls afterViews. onCreate registers this
 * fragment with its own notifier, onViewCreated fires it, and onDestroyView drops the view
 * references.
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

public final class NavigationVocabularyAccessFragment_ extends NavigationVocabularyAccessFragment
    implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped so that init_ registers on
        // onViewChangedNotifier_, then the previous one is restored for other components.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so lookups yield null fields
        // instead of throwing.
        return (T) ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A parent-supplied view wins; the layout is inflated with attachToRoot false because the
        // fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_navigation_content_menu, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the fragment from holding views of a destroyed hierarchy.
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
        // Fired after super so the parent's setup runs first; this is what triggers onViewChanged.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static NavigationVocabularyAccessFragment_.FragmentBuilder_ builder() {
        return new NavigationVocabularyAccessFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        textViewNavigationTitle = ((TextView) hasViews.internalFindViewById(R.id.textViewNavigationTitle));
        buttonContentMenu = ((ImageButton) hasViews.internalFindViewById(R.id.buttonContentMenu));
        topDivider = ((LinearLayout) hasViews.internalFindViewById(R.id.topDivider));
        {
            // The back button has no field; it is looked up only to attach its click handler and
            // is skipped if absent.
            View view = hasViews.internalFindViewById(R.id.buttonContentBack);
            if (view!= null) {
                view.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        NavigationVocabularyAccessFragment_.this.buttonContentBack();
                    }

                }

                );
            }
        }
        if (buttonContentMenu!= null) {
            buttonContentMenu.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NavigationVocabularyAccessFragment_.this.buttonContentMenu();
                }

            }

            );
        }
        // Runs last so the parent's afterViews sees every field bound and every listener attached.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<NavigationVocabularyAccessFragment_.FragmentBuilder_, NavigationVocabularyAccessFragment> {


        @Override
        public NavigationVocabularyAccessFragment build() {
            NavigationVocabularyAccessFragment_ fragment_ = new NavigationVocabularyAccessFragment_();
            // args is the bundle gathered by the builder's setters.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
