/*
 * Subclass of HeaderFragment that supplies the fragment's view, binds buttonSetting once that view
 * exists, and moves two dialog and activity calls onto the main thread. onCreate registers this
 * object with its own notifier, and onCreateView builds the view. onViewCreated then fires that
 * notifier, which runs onViewChanged to look up the button, hook its click to buttonSetting() and
 * call afterViews(). showPrivacyPolicyActivity and showOkOnlyDialog are queued through
 * UiThreadExecutor before the superclass code runs. The nested builder creates instances with
 * their arguments set.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import jp.co.valraro.sigmaplayer.R;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HeaderFragment_
        extends HeaderFragment
        implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes this fragment's notifier the current one, so the registration
        // inside init_ lands on it; restoring the previous notifier afterwards leaves other
        // components' registrations untouched.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Yields null before onCreateView and after onDestroyView, so view lookups outside that
        // window find nothing.
        return ((contentView_ == null) ? null : ((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A view returned by the superclass takes precedence; fragment_header is inflated only
        // when it returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_header, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Dropping the button along with the view keeps no reference to a destroyed view
        // hierarchy.
        buttonSetting = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated so the view is in place when onViewChanged looks up
        // buttonSetting.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        buttonSetting = ((ImageButton) hasViews.internalFindViewById(R.id.buttonSetting));
        // The layout may lack the button; afterViews below is still called either way.
        if (buttonSetting!= null) {
            buttonSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    buttonSetting();
                }
            });
        }
        afterViews();
    }

    @Override
    public void showPrivacyPolicyActivity() {
        // Queues the superclass call on the main thread with no delay, so it runs after the
        // current call returns, whichever thread calls it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HeaderFragment_.super.showPrivacyPolicyActivity();
            }
        }, 0);
    }

    @Override
    public void showOkOnlyDialog(final String title, final String message, final DialogInterface.OnClickListener onClickListenerOk) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HeaderFragment_.super.showOkOnlyDialog(title, message, onClickListenerOk);
            }
        }, 0);
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, HeaderFragment>
    {


        @Override
        public HeaderFragment build() {
            // Returns the subclass, not HeaderFragment itself, so the view binding and main-thread
            // wrappers above are in effect.
            HeaderFragment_ fragment_ = new HeaderFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }
}
