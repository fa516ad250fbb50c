/*
 * Shows downloadable items, grouped into sections, for one category in an expandable list, with
 * the category chosen by four radio buttons. Selecting a button parses the button's tag as a
 * category ID, loads sections and items from ContentDatabaseHelper and replaces the list's
 * adapter. The selected button is shown bold and the others normal. Tapping an item hands it to
 * MainActivity to start a download. The DownloadFragment_ subclass fills in the view fields and
 * checked-change wiring, then calls afterViews, which tells the host activity, if it implements
 * OnDownloadFragmentListener, that the views are ready.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.activity.MainActivity;
import jp.co.valraro.sigmaplayer.adapter.DownloadListAdapter;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.DownloadSection;

public class DownloadFragment extends Fragment {

    /**
     * DownloadFragment_ assigns these after the view is created and sets them back to null when
     * the view is destroyed, so they may be null outside that span.
     */
    @ViewById(R.id.radioGroupCategory)
    public RadioGroup radioGroupCategory;
    @ViewById(R.id.downloadListView)
    public ExpandableListView downloadListView;
    @ViewById(R.id.radioButtonCategoryHighSchool)
    public RadioButton radioButtonCategoryHighSchool;
    @ViewById(R.id.radioButtonCategoryMiddleSchool)
    public RadioButton radioButtonCategoryMiddleSchool;
    @ViewById(R.id.radioButtonCategoryElementary)
    public RadioButton radioButtonCategoryElementary;
    @ViewById(R.id.radioButtonCategoryGeneral)
    public RadioButton radioButtonCategoryGeneral;

    /**
     * The attached activity when it implements the interface; null before onAttach and after
     * onDetach.
     */
    private OnDownloadFragmentListener onDownloadFragmentListener;

    /**
     * Implemented by the host activity to learn when the fragment's views are bound and usable.
     */
    public interface OnDownloadFragmentListener {
        void onAfterViews(DownloadFragment fragment);
    }

    /**
     * Enables or disables all four category buttons, skipping any that are null, then loads the
     * high school category. If that button is already checked, check() would report no change, so
     * the list is loaded directly. Otherwise check() fires the checked-change handler, which loads
     * it. Any exception, such as one from a null view field, is ignored.
     */
    @UiThread
    public void setEnableCategoryButtons(boolean enable) {
        if (radioButtonCategoryHighSchool != null) {
            radioButtonCategoryHighSchool.setEnabled(enable);
        }
        if (radioButtonCategoryMiddleSchool != null) {
            radioButtonCategoryMiddleSchool.setEnabled(enable);
        }
        if (radioButtonCategoryElementary != null) {
            radioButtonCategoryElementary.setEnabled(enable);
        }
        if (radioButtonCategoryGeneral != null) {
            radioButtonCategoryGeneral.setEnabled(enable);
        }
        try {
            if (radioButtonCategoryHighSchool.isChecked()) {
                checkedRadioButtonCategory(radioButtonCategoryHighSchool);
            } else {
                radioGroupCategory.check(R.id.radioButtonCategoryHighSchool);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The tag must be a String holding an integer; for example "2" gives category 2, and anything
     * else throws NumberFormatException. A new adapter is built and set on every call.
     */
    private void checkedRadioButtonCategory(CompoundButton compoundButton) {
        compoundButton.setTypeface(null, Typeface.BOLD);
        int categoryId = Integer.parseInt((String) compoundButton.getTag());
        ContentDatabaseHelper contentDatabaseHelper = new ContentDatabaseHelper(getContext());
        ArrayList<DownloadSection> downloadSections = contentDatabaseHelper.selectDownloadSection(categoryId);
        ArrayList<DownloadItem> downloadItems = contentDatabaseHelper.selectDownloadItem(categoryId);
        DownloadListAdapter downloadListAdapter = new DownloadListAdapter(getContext(), downloadSections, downloadItems);
        downloadListView.setAdapter(downloadListAdapter);
    }


    /**
     * Bound to all four category buttons despite its name. When the selection changes inside the
     * RadioGroup, the old button is unchecked and the new one checked. This resets the old button
     * to normal weight, and bolds and loads the new one.
     */
    @CheckedChange({R.id.radioButtonCategoryHighSchool, R.id.radioButtonCategoryMiddleSchool, R.id.radioButtonCategoryGeneral, R.id.radioButtonCategoryElementary})
    public void radioButtonCategoryHighSchool(CompoundButton compoundButton, boolean checked) {
        Log.d(this.getClass().getName(), "ボタンのテキスト: " + compoundButton.getText() + ", 状態 :" + checked);
        if (checked) {
            checkedRadioButtonCategory(compoundButton);
        }else{
            compoundButton.setTypeface(null, Typeface.NORMAL);
        }
    }

    @AfterViews
    public void afterViews() {
        // Looks up the tapped item through the current adapter and starts its download only when
        // the fragment sits in MainActivity. Returning true marks the click as handled in either
        // case.
        downloadListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                DownloadListAdapter adapter = (DownloadListAdapter) parent.getExpandableListAdapter();
                DownloadItem downloadItem = adapter.getChild(groupPosition, childPosition);
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).startDownloadActivity(downloadItem);
                }
                return true;
            }
        });
        Log.d(this.getClass().getName(), "#afterViews");
        // Runs last, so the host is notified only after the click listener is in place.
        if (onDownloadFragmentListener != null) {
            onDownloadFragmentListener.onAfterViews(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosts that do not implement the interface are still accepted; they just get no
        // afterViews callback.
        if (context instanceof OnDownloadFragmentListener) {
            onDownloadFragmentListener = (OnDownloadFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached activity.
        onDownloadFragmentListener = null;
    }
}
