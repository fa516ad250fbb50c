/*
 * Concrete NavigationLibraryFragment that inflates the content-menu layout, binds the title, menu
 * button, divider and back button, and runs confirmUpdateLibrary on the main thread. It follows
 * the same lifecycle order as the other navigation fragments. onCreate registers for view changes
 * on this fragment's notifier, onViewCreated fires onViewChanged, and onViewChanged ends by
 * calling afterViews, so the menu listener is set only once the views exist. onDestroyView clears
 * the bound views.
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
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Library;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NavigationLibraryFragment_ extends NavigationLibraryFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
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
        topDivider = null;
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
        buttonContentMenu = (ImageButton) hasViews.internalFindViewById(R.id.buttonContentMenu);
        // In this class the name resolves to NavigationLibraryFragment's own topDivider field, the
        // one goneTopDivider uses.
        topDivider = (LinearLayout) hasViews.internalFindViewById(R.id.topDivider);
        View view_buttonContentBack = hasViews.internalFindViewById(R.id.buttonContentBack);
        if (view_buttonContentBack!= null) {
            view_buttonContentBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationLibraryFragment_.this.buttonContentBack();
                }
            });
        }
        // A click reaches NavigationLibraryFragment.buttonContentMenu, which rebuilds the entries
        // before the popup is shown.
        if (buttonContentMenu!= null) {
            buttonContentMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationLibraryFragment_.this.buttonContentMenu();
                }
            });
        }
        afterViews();
    }

    @Override
    public void confirmUpdateLibrary(final int type, final DownloadItem downloadItem, final Library library) {
        // The dialog is handed to UiThreadExecutor so that callers on any thread, such as the
        // Last-Modified callback in vocabularyZipCheck, show it on the main thread; the empty id
        // and zero delay post it with no grouping and no wait.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // super is required here, because calling the overridden method would post the
                // task again without end.
                NavigationLibraryFragment_.super.confirmUpdateLibrary(type, downloadItem, library);
            }
        }, 0L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, NavigationLibraryFragment> {


        @Override
        public NavigationLibraryFragment build() {
            // Attaches the accumulated arguments Bundle before returning the fragment.
            NavigationLibraryFragment_ fragment_ = new NavigationLibraryFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
