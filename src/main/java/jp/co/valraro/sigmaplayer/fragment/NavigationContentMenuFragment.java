/*
 * Fragment with a top divider and a button that opens a popup menu supplied by its caller.
 * afterViews builds the popup anchored to buttonContentMenu. Callers then fill it with addMenuItem
 * or clearMenuItem and set its click listener. Those methods and the button click use popupMenu,
 * so they need afterViews to have run first.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import jp.co.valraro.sigmaplayer.R;

@EFragment(R.layout.fragment_navigation_content_menu)
public class NavigationContentMenuFragment extends NavigationFragment {
    @ViewById
    public LinearLayout topDivider;

    @ViewById
    public ImageButton buttonContentMenu;

    public PopupMenu popupMenu;

    public void goneTopDivider() {
        topDivider.setVisibility(View.GONE);
    }

    public void addMenuItem(int id, String title) {
        // Every item uses group 0 and order 0, so items appear in the order they were added.
        popupMenu.getMenu().add(0, id, 0, title);
    }

    public void clearMenuItem() {
        popupMenu.getMenu().clear();
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        popupMenu.setOnMenuItemClickListener(onMenuItemClickListener);
    }

    @AfterViews
    public void afterViews() {
        // The popup is recreated each time the views are bound, so items and listener set on an
        // earlier one are not carried over.
        popupMenu = new PopupMenu(getContext(), buttonContentMenu);
    }

    @Click
    public void buttonContentMenu() {
        // Shows whatever items are currently in the menu; with none added the popup has nothing to
        // list.
        popupMenu.show();
    }
}
