/*
 * Subclass of LibraryFragment that supplies its view, binds listViewLibrary once that view exists,
 * and runs three UI methods on the main thread. onCreate registers this object with its own
 * notifier. onCreateView builds the view, and onViewCreated fires the notifier so that
 * onViewChanged looks up the list and calls afterViews. moveContentDetailList,
 * confirmUpdateLibrary and resetLibraryList are each queued through UiThreadExecutor before the
 * superclass code runs. The nested builder creates instances with their arguments set.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.Library;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LibraryFragment_
        extends LibraryFragment
        implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this fragment's notifier makes init_ register on it; the previous one is
        // restored right after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before the view is created and after it is destroyed.
        return ((contentView_ == null) ? null : ((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated only when the superclass returns no view; the fragment manager attaches it,
            // hence attachToRoot false.
            contentView_ = inflater.inflate(R.layout.fragment_library, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // The list reference is dropped with the view; afterViews sets it again when the next view
        // is created.
        listViewLibrary = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged after super.onViewCreated, once the view is in place.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // afterViews needs this field, so it is bound first.
        listViewLibrary = ((ListView) hasViews.internalFindViewById(R.id.listViewLibrary));
        afterViews();
    }

    @Override
    public void moveContentDetailList(final DownloadItem downloadItem, final int selectedIndex) {
        // The superclass call runs as a queued main-thread task with no delay, after the current
        // call returns.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LibraryFragment_.super.moveContentDetailList(downloadItem, selectedIndex);
            }
        }, 0);
    }

    @Override
    public void confirmUpdateLibrary(final int type, final DownloadItem downloadItem, final Library library) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LibraryFragment_.super.confirmUpdateLibrary(type, downloadItem, library);
            }
        }, 0);
    }

    @Override
    public void resetLibraryList() {
        // Calls from onResume and deleteLibrary therefore refresh the list a moment later, not
        // inside those calls.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                LibraryFragment_.super.resetLibraryList();
            }
        }, 0);
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, LibraryFragment>
    {


        @Override
        public LibraryFragment build() {
            // Returning the subclass puts the list binding and main-thread wrappers in effect.
            LibraryFragment_ fragment_ = new LibraryFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }
}
