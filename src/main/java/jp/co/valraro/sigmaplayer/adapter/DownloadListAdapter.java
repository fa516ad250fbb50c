/*
 * Backs an expandable list in which each DownloadSection is a group and its children are the
 * DownloadItems whose series id matches the section's. Children are not stored per group.
 * getChildrenCount and getChild scan the whole item list on each call, so order follows the items
 * list and cost grows with its length. Group rows show a category icon, series name and expand
 * arrow. Child rows load a thumbnail with Picasso and toggle charge and custom-support markers.
 */
package jp.co.valraro.sigmaplayer.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import jp.co.valraro.sigmaplayer.R;
import jp.co.valraro.sigmaplayer.model.DownloadItem;
import jp.co.valraro.sigmaplayer.model.DownloadSection;
import jp.co.valraro.sigmaplayer.utils.PicassoUtils;
import jp.co.valraro.sigmaplayer.utils.Utils;
import jp.co.valraro.sigmaplayer.view.BookImageView;

public class DownloadListAdapter extends BaseExpandableListAdapter {

    /**
     * Both lists are kept by reference, so changes to them appear on the next adapter query.
     */
    private List<DownloadSection> sections;
    private List<DownloadItem> items;

    private Context context;
    private SparseArray<Drawable> categoryIconList;
    private Drawable drawableArrowDown, drawableArrowUp, drawableBookDefault;

    /**
     * Drawables are loaded once here and shared by all rows. Context.getDrawable(int) needs API
     * level 21 or higher.
     */
    public DownloadListAdapter(Context context, List<DownloadSection> sections, List<DownloadItem> items) {
        this.context = context;
        this.sections = sections;
        this.items = items;
        categoryIconList = new SparseArray<>();
        // Keys 1 to 4 are the only entries; getGroupView maps every id above 3 onto key 4.
        categoryIconList.put(1, this.context.getDrawable(R.drawable.icon_highschool)); // High School
        categoryIconList.put(2, this.context.getDrawable(R.drawable.icon_middleschool));   // Middle School
        categoryIconList.put(3, this.context.getDrawable(R.drawable.icon_primaryschool));   // Primary School
        categoryIconList.put(4, this.context.getDrawable(R.drawable.icon_general));  // General

        drawableArrowDown = this.context.getDrawable(R.drawable.arrow_down);
        drawableArrowUp = this.context.getDrawable(R.drawable.arrow_up);
        drawableBookDefault = this.context.getDrawable(R.drawable.image_bg);
    }

    @Override
    public int getGroupCount() {
        return sections.size();
    }

    /**
     * Example: items with series ids [5, 7, 5] and a section with series id 5 give a count of 2.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        DownloadSection section = getGroup(groupPosition);
        int count = 0;
        for (DownloadItem item : items) {
            if (item.getSeriesId() == section.getSeriesId()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public DownloadSection getGroup(int groupPosition) {
        return sections.get(groupPosition);
    }

    /**
     * childPosition counts only matching items. With series ids [5, 7, 5] and section 5, position
     * 1 returns the third item, and position 2 returns null. getChildId dereferences the result,
     * so positions must stay below getChildrenCount.
     */
    @Override
    public DownloadItem getChild(int groupPosition, int childPosition) {
        DownloadSection section = getGroup(groupPosition);
        int index = 0;
        for (DownloadItem item : items) {
            if (item.getSeriesId() == section.getSeriesId()) {
                if (index == childPosition) {
                    return item;
                }
                index++;
            }
        }
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return getGroup(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getChild(groupPosition, childPosition).getId();
    }

    /**
     * Tells the list view not to rely on these ids to keep rows or expansion across data changes.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final DownloadSection section = getGroup(groupPosition);
        // Recycled rows are reused as they are, so every field below is set on each call to
        // overwrite the previous group's content.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_download_section, null);
        }
        // Layout params are set on every call because inflating with a null parent leaves none. On
        // the next lines, a category id of 0 or below finds no icon entry, so the background is
        // cleared.
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.download_section_height)));

        // Categories above 3 share the general icon
        ((ImageView)convertView.findViewById(R.id.imageViewSectionIcon)).setBackground(
                section.getCategoryId() > 3 ?
                    categoryIconList.get(4) : categoryIconList.get(section.getCategoryId()));
        ((TextView)convertView.findViewById(R.id.textViewSectionText)).setText(section.getSeriesName());
        ((ImageView)convertView.findViewById(R.id.imageViewArrow)).setBackground(
                isExpanded ? drawableArrowUp : drawableArrowDown);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_download_item, null);
        }
        convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.download_item_height)));
        // Each call rescans the item list, once per row bind.
        final DownloadItem item = getChild(groupPosition, childPosition);

        final BookImageView imageViewBook = (BookImageView) convertView.findViewById(R.id.imageViewBook);
        String imageUrl = item.getThumbUrl();

        // The shadow is reset on each bind so a recycled row does not keep it; it returns only
        // when the Picasso load succeeds, and a failed load leaves it off.
        imageViewBook.setUseShadow(false);
        if (!Utils.isEmpty(imageUrl)) {
            PicassoUtils.loadImage(parent.getContext(), imageUrl, drawableBookDefault, imageViewBook, new Callback() {
                @Override
                public void onSuccess() {
                    imageViewBook.setUseShadow(true);
                }

                @Override
                public void onError(Exception e) {
                }
            });
        } else {
            // A load still pending for the row's previous item must not paint over this one.
            Picasso.get().cancelRequest(imageViewBook);
            imageViewBook.setImageDrawable(drawableBookDefault);
        }
        ((TextView) convertView.findViewById(R.id.textViewTitle)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.textViewGenre)).setText(item.getGenreName());
        ((TextView) convertView.findViewById(R.id.textViewDownloadOutlet)).setVisibility(
                item.isChargeLabelDisplayFlg() ? View.VISIBLE : View.INVISIBLE);

        // An empty URL hides the custom marker with GONE, which removes its space. The charge
        // label above uses INVISIBLE and keeps its space.
        String vocabularyAudioDataUrl = item.getVocabularyAudioDataUrl();
        View viewCustomSupported = convertView.findViewById(R.id.viewCustomSupported);
        if (Utils.isEmpty(vocabularyAudioDataUrl)) {
            viewCustomSupported.setVisibility(View.GONE);
        } else {
            viewCustomSupported.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Every child row can be selected, so item clicks reach the list's child-click handling.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
