/*
 * Drives a content search screen. Four target toggles narrow a grid of genre toggles built from
 * the genre table. A search then builds two queries from the chosen target, genres and free text:
 * one returns content rows, the other one row per series. The results are shown in an expandable
 * list, or in an empty-result view. afterViews must run before any toggle handler because it
 * builds the target list, and the public view fields and inputMethodManager must be assigned
 * before it. loadGenre and loadCategoryGenre rebuild the genre grid, tagging each toggle with its
 * genre id for buttonSearch to read back, and enable the search buttons.
 */
package jp.co.valraro.sigmaplayer.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import java.util.ArrayList;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.activity.MainActivity;
import jp.co.valraro.sigmaplayer.adapter.DownloadListAdapter;
import jp.co.valraro.sigmaplayer.db.ContentDatabaseHelper;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.DownloadSection;
import jp.co.valraro.sigmaplayer.model.Genre;

public class SearchFragment
    extends Fragment
{

    /**
     * Last result of selectGenreAll; reassigned on every grid rebuild.
     */
    private ArrayList<Genre> genreList;
    public Button buttonSearch;
    public Button buttonSearchTop;
    public EditText editTextSearch;
    public GridLayout gridLayoutGenre;
    public ExpandableListView listViewSearchResult;
    public LinearLayout viewSearch;
    public LinearLayout viewSearchResult;
    public RelativeLayout viewEmptySearchResult;
    public ToggleButton toggleButtonElementary;
    public ToggleButton toggleButtonGeneral;
    public ToggleButton toggleButtonHighSchool;
    public ToggleButton toggleButtonMiddleSchool;
    /**
     * Genre toggles currently in gridLayoutGenre, in grid order; cleared and refilled on each
     * rebuild and read by buttonSearch.
     */
    private final ArrayList<ToggleButton> toggleButtonGenre = new ArrayList<ToggleButton>();
    /**
     * The four target toggles in the order high school, middle school, elementary, general; null
     * until afterViews runs.
     */
    private ArrayList<ToggleButton> toggleButtonTarget;
    public InputMethodManager inputMethodManager;

    /**
     * Host context when it implements the interface; set in onAttach, cleared in onDetach.
     */
    private SearchFragment.OnSearchFragmentListener onSearchFragmentListener;

    /**
     * Target toggle last checked, or null; lets checkedChangeTargetToggleButton tell a user's
     * uncheck from one it caused itself.
     */
    private ToggleButton selectedTargetToggleButton;

    public interface OnSearchFragmentListener {
        void onAfterViews(SearchFragment fragment);
    }

    public SearchFragment() {
        super();
    }

    /**
     * Both queries get identical WHERE clauses and argument lists, so the section rows describe
     * the same filtered content as the item rows.
     */
    public void buttonSearch() {
        ArrayList<String> listItemArguments = new ArrayList<>();
        ArrayList<String> listSectionArguments = new ArrayList<>();

        String listItemSql = "select content.* ,genre.name as genreName from content inner join genre on content.genre_id = genre.id WHERE hide_display_flg = 0";
        String listSectionSql = "select  content.* ,series.name as seriesName from content inner join series on content.series_id = series.id WHERE hide_display_flg = 0";
        // Only the first checked target in this order counts; normally at most one is checked
        // because checking one unchecks the rest. With none checked, no category filter is added.
        // E.g. middle school appends " AND (category_id = 2)".
        if (toggleButtonHighSchool.isChecked()) {
            listItemSql += " AND (category_id = " + 1 + ")";
            listSectionSql += " AND (category_id = " + 1 + ")";
        } else if (toggleButtonMiddleSchool.isChecked()) {
            listItemSql += " AND (category_id = " + 2 + ")";
            listSectionSql += " AND (category_id = " + 2 + ")";
        } else if (toggleButtonElementary.isChecked()) {
            listItemSql += " AND (category_id = " + 3 + ")";
            listSectionSql += " AND (category_id = " + 3 + ")";
        } else if (toggleButtonGeneral.isChecked()) {
            listItemSql += " AND (category_id = " + 4 + " OR category_id = " + 5 + " OR category_id = " + 6 + " OR category_id = " + 7 + ")";
            listSectionSql += " AND (category_id = " + 4 + " OR category_id = " + 5 + " OR category_id = " + 6 + " OR category_id = " + 7 + ")";
        }

        // joinedOr holds the opening " AND (" until the first checked genre consumes it. Once
        // empty, it both triggers the " OR " separator and signals an open bracket. E.g. genres
        // tagged 3 and 8 give " AND (genre_id = ? OR genre_id = ?)" with arguments "3", "8".
        String joinedOr = " AND (";
        for (ToggleButton toggleButton : toggleButtonGenre) {
            if (toggleButton.isChecked()) {
                listItemSql += joinedOr;
                listSectionSql += joinedOr;
                if (joinedOr.isEmpty()) {
                    listItemSql += " OR ";
                    listSectionSql += " OR ";
                }
                listItemSql += "genre_id = ?";
                listSectionSql += "genre_id = ?";
                // The tag was set from the genre id when the button was built.
                Integer genreId = (Integer) toggleButton.getTag();
                listItemArguments.add(String.valueOf(genreId));
                listSectionArguments.add(String.valueOf(genreId));
                joinedOr = "";
            }
        }
        // Closes the bracket only if at least one genre was added; with none checked there is no
        // genre clause.
        if (joinedOr.isEmpty()) {
            listItemSql += ")";
            listSectionSql += ")";
        }

        String text = editTextSearch.getText().toString();
        // One pattern fills both placeholders, matching the text anywhere in search_word or the
        // content name. The two arguments follow the genre ids, matching placeholder order.
        if (!text.isEmpty()) {
            listItemSql += " AND (( search_word like ?) OR (content.name like ?))";
            listSectionSql += " AND (( search_word like ?) OR (content.name like ?))";
            listItemArguments.add("%" + text + "%");
            listSectionArguments.add("%" + text + "%");
            listItemArguments.add("%" + text + "%");
            listSectionArguments.add("%" + text + "%");
        }

        listItemSql += " ORDER BY series_id , display_order";
        // Grouping by series yields one section row per series, while items keep every row ordered
        // by series and display order.
        listSectionSql += " GROUP BY series_id ORDER BY series_id";
        Log.d(getClass().getName(), "sql item: " + listItemSql);
        Log.d(getClass().getName(), "sql section: " + listSectionSql);
        ContentDatabaseHelper dbHelper = new ContentDatabaseHelper(getContext());
        ArrayList<DownloadItem> listDownloadItem = dbHelper.selectDownloadItemSql(listItemSql, listItemArguments);
        ArrayList<DownloadSection> listDownloadSection = dbHelper.selectDownloadSectionSql(listSectionSql, listSectionArguments);

        // Emptiness is judged by the item list alone; either way the form is hidden and the result
        // panel shown, and only list versus empty view differs.
        if (listDownloadItem.size() == 0) {
            listViewSearchResult.setVisibility(View.GONE);
            viewEmptySearchResult.setVisibility(View.VISIBLE);
            viewSearchResult.setVisibility(View.VISIBLE);
            viewSearch.setVisibility(View.GONE);
        } else {
            DownloadListAdapter adapter = new DownloadListAdapter(getContext(), listDownloadSection, listDownloadItem);
            listViewSearchResult.setAdapter(adapter);
            listViewSearchResult.setVisibility(View.VISIBLE);
            viewEmptySearchResult.setVisibility(View.GONE);
            viewSearchResult.setVisibility(View.VISIBLE);
            viewSearch.setVisibility(View.GONE);
        }
    }

    public void buttonSearchTop() {
        buttonSearch();
    }

    /**
     * Returns to the form without clearing the adapter or the chosen conditions.
     */
    public void buttonSearchBack() {
        viewSearchResult.setVisibility(View.GONE);
        viewSearch.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void afterViews() {
        toggleButtonTarget = new ArrayList<>();
        toggleButtonTarget.add(toggleButtonHighSchool);
        toggleButtonTarget.add(toggleButtonMiddleSchool);
        toggleButtonTarget.add(toggleButtonElementary);
        toggleButtonTarget.add(toggleButtonGeneral);

        editTextSearch.setFilters(
                new InputFilter[]{
                        new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start,
                                                       int end, Spanned dest, int dstart, int dend) {
                                // Drops any inserted chunk made only of ordinary or full-width
                                // spaces, such as a typed space, while text mixing spaces with
                                // other characters passes. An empty source, as in a deletion, does
                                // not match and is returned unchanged.
                                if (source.toString().matches("[ \u3000]+")) {
                                    return "";
                                }
                                return source;
                            }
                        }
                });
        editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(SearchFragment.this.getClass().getName(), "onFocusChange hasFocus: " + hasFocus);
                // Needs inputMethodManager set; hides the keyboard whenever the field loses focus.
                if (!hasFocus) {
                    inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        Log.d(getClass().getName(), "#afterViews");
        // The host is told after the input setup but before the result click listener is attached.
        if (onSearchFragmentListener != null) {
            onSearchFragmentListener.onAfterViews(SearchFragment.this);
        }
        listViewSearchResult.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                DownloadListAdapter adapter = (DownloadListAdapter) parent.getExpandableListAdapter();
                DownloadItem item = adapter.getChild(groupPosition, childPosition);
                // Opens the download screen only when hosted by MainActivity; the click is
                // reported handled either way.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).startDownloadActivity(item);
                }
                return true;
            }
        });
    }

    /**
     * Unchecking is handled entirely in checkedChangeTargetToggleButton; checking rebuilds the
     * grid with genres whose target id is listed here, as in the three handlers below.
     */
    public void toggleButtonHighSchool(ToggleButton toggleButton, boolean isChecked) {
        checkedChangeTargetToggleButton(toggleButton, isChecked);
        if (isChecked) {
            int target[] = {1, 5, 7};
            loadCategoryGenre(target);
        }
    }

    public void toggleButtonMiddleSchool(ToggleButton toggleButton, boolean isChecked) {
        checkedChangeTargetToggleButton(toggleButton, isChecked);
        if (isChecked) {
            int target[] = {2, 5, 6, 7};
            loadCategoryGenre(target);
        }
    }

    public void toggleButtonElementary(ToggleButton toggleButton, boolean isChecked) {
        checkedChangeTargetToggleButton(toggleButton, isChecked);
        if (isChecked) {
            int target[] = {3, 6, 7};
            loadCategoryGenre(target);
        }
    }

    public void toggleButtonGeneral(ToggleButton toggleButton, boolean isChecked) {
        checkedChangeTargetToggleButton(toggleButton, isChecked);
        if (isChecked) {
            int target[] = {4};
            loadCategoryGenre(target);
        }
    }

    /**
     * Keeps at most one target toggle checked and resets the genre grid when the selection
     * changes.
     */
    private void checkedChangeTargetToggleButton(ToggleButton toggleButton, boolean isChecked) {
        if (isChecked) {
            // Recorded before unchecking the others: those setChecked(false) calls fire their
            // handlers with isChecked false, and since they no longer match the selection, their
            // else branch skips loadGenre.
            selectedTargetToggleButton = toggleButton;
            for (ToggleButton button : toggleButtonTarget) {
                if (button != toggleButton) {
                    button.setChecked(false);
                }
            }
            // Genre buttons are unchecked and hidden so no stale genre condition survives; the
            // caller then rebuilds the grid.
            synchronized (toggleButtonGenre) {
                for (ToggleButton button : toggleButtonGenre) {
                    button.setChecked(false);
                    button.setVisibility(View.GONE);
                }
            }
        } else {
            // Only unchecking the selected target restores the full genre list; unchecks caused by
            // the loop above arrive with a different button and do nothing.
            if (selectedTargetToggleButton == toggleButton) {
                loadGenre();
                selectedTargetToggleButton = null;
            }
        }
    }

    public void loadGenre() {
        Context context = getContext();
        // Returns without building anything when not attached, leaving the grid and search buttons
        // as they were.
        if (context == null) {
            return;
        }
        ContentDatabaseHelper dbHelper = new ContentDatabaseHelper(getContext());
        genreList = dbHelper.selectGenreAll();
        gridLayoutGenre.removeAllViews();
        toggleButtonGenre.clear();
        for (int i = 0; i < genreList.size(); i++) {
            Genre genre = genreList.get(i);

            int bottomMargin = getResources().getDimensionPixelSize(R.dimen.condition_button_bottom_margin);
            int textSize = getResources().getDimensionPixelSize(R.dimen.condition_button_text_size);
            ColorStateList colorStateList = getResources().getColorStateList(R.color.search_category_text);

            ToggleButton toggleButton = new ToggleButton(getContext());
            toggleButton.setText(genre.getName());
            toggleButton.setTextOff(genre.getName());
            toggleButton.setTextOn(genre.getName());
            toggleButton.setTag(genre.getId());
            toggleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            toggleButton.setTextColor(colorStateList);
            toggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_category_high_school));
            toggleButton.setStateListAnimator(null);
            int buttonSize = getResources().getDimensionPixelSize(R.dimen.condition_button_size);
            GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams();
            // Two buttons per row, each half the grid's width as measured at call time.
            gridLayoutParams.width = gridLayoutGenre.getWidth() / 2;
            gridLayoutParams.height = buttonSize;
            // Index i goes to row i / 2, column i % 2; e.g. i = 3 lands in row 1, column 1 and
            // takes the left margin. Even indexes take the right margin, so the gap sits between
            // the columns.
            gridLayoutParams.rowSpec = GridLayout.spec(i / 2);
            gridLayoutParams.columnSpec = GridLayout.spec(i % 2);
            if (i % 2 == 0) {
                gridLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.condition_button_margin);
            } else {
                gridLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.condition_button_margin);
            }
            gridLayoutParams.bottomMargin = bottomMargin;
            toggleButton.setLayoutParams(gridLayoutParams);
            toggleButtonGenre.add(toggleButton);
            gridLayoutGenre.addView(toggleButton);
        }
        // The search buttons become enabled only after a grid has been built.
        buttonSearch.setEnabled(true);
        buttonSearchTop.setEnabled(true);
    }

    /**
     * Builds the grid like loadGenre, but only with genres whose target id appears in target.
     */
    public void loadCategoryGenre(int[] target) {
        ContentDatabaseHelper dbHelper = new ContentDatabaseHelper(getContext());
        genreList = dbHelper.selectGenreAll();
        ArrayList<Genre> list = new ArrayList<>();
        if (genreList != null) {
            for (int i = 0; i < genreList.size(); i++) {
                // A genre is added once per matching entry of target, in genreList order. The
                // handlers pass distinct values, so each genre appears at most once. A null
                // genreList leaves the grid empty.
                for (int j = 0; j < target.length; j++) {
                    Genre genre = genreList.get(i);
                    if (genre.getTargetId() == target[j]) {
                        list.add(genre);
                    }
                }
            }
        }
        gridLayoutGenre.removeAllViews();
        toggleButtonGenre.clear();
        for (int i = 0; i < list.size(); i++) {
            Genre genre = list.get(i);

            int bottomMargin = getResources().getDimensionPixelSize(R.dimen.condition_button_bottom_margin);
            int textSize = getResources().getDimensionPixelSize(R.dimen.condition_button_text_size);
            ColorStateList colorStateList = getResources().getColorStateList(R.color.search_category_text);

            ToggleButton toggleButton = new ToggleButton(getContext());
            toggleButton.setText(genre.getName());
            toggleButton.setTextOff(genre.getName());
            toggleButton.setTextOn(genre.getName());
            toggleButton.setTag(genre.getId());
            toggleButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            toggleButton.setTextColor(colorStateList);
            toggleButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.search_category_high_school));
            toggleButton.setStateListAnimator(null);
            int buttonSize = getResources().getDimensionPixelSize(R.dimen.condition_button_size);
            GridLayout.LayoutParams gridLayoutParams = new GridLayout.LayoutParams();
            gridLayoutParams.width = gridLayoutGenre.getWidth() / 2;
            gridLayoutParams.height = buttonSize;
            gridLayoutParams.rowSpec = GridLayout.spec(i / 2);
            gridLayoutParams.columnSpec = GridLayout.spec(i % 2);
            if (i % 2 == 0) {
                gridLayoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.condition_button_margin);
            } else {
                gridLayoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.condition_button_margin);
            }
            gridLayoutParams.bottomMargin = bottomMargin;
            toggleButton.setLayoutParams(gridLayoutParams);
            toggleButtonGenre.add(toggleButton);
            gridLayoutGenre.addView(toggleButton);
        }
        buttonSearch.setEnabled(true);
        buttonSearchTop.setEnabled(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface gets no onAfterViews callback.
        if (context instanceof OnSearchFragmentListener) {
            onSearchFragmentListener = (OnSearchFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onSearchFragmentListener = null;
    }
}
