/*
 * Supplies a fixed eight-row help menu to a list: rows 0, 3 and 5 are section headers drawn in
 * bold, and the rest are plain entries, each labelled by a string resource looked up by position.
 * getView builds each row from scratch, using isHeader to pick the typeface and
 * getStringForPosition for the text. The row positions are the contract with EHOIHelpFragment's
 * click switch, so reordering rows means changing both switch blocks here and that handler's cases
 * together.
 */
package com.alterix.monitor_ble;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

public class EHOIHelpAdapter extends BaseAdapter implements ListAdapter {
    /**
     * Must equal the highest case in getItem and getStringForPosition plus one; a larger count
     * would show rows whose text is the empty string.
     */
    private static final int NUM_ITEMS = 8;
    /**
     * These header positions are protected so the fragment in the same package can name them in
     * its click switch instead of using bare numbers.
     */
    protected static final int HEADER_POS_ABOUT = 0;
    protected static final int HEADER_POS_VIDEOS = 3;
    protected static final int HEADER_POS_SOCIAL = 5;

    private final Context mContext;
    private final LayoutInflater mInflater;

    public EHOIHelpAdapter(Context context) {
        super();
        // String lookups go through the application context, so the adapter keeps no activity
        // reference for them; the inflater comes from the context passed in.
        mContext = context.getApplicationContext();
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object getItem(int position) {
        switch (position) {
            case HEADER_POS_ABOUT:
                return mContext.getString(R.string.ehoi_about_header);
            case 1:
                return mContext.getString(R.string.ehoi_about_title);
            case 2:
                return mContext.getString(R.string.ehoi_purchase_title);
            case HEADER_POS_VIDEOS:
                return mContext.getString(R.string.ehoi_videos_header);
            case 4:
                return mContext.getString(R.string.ehoi_setup_video_title);
            case HEADER_POS_SOCIAL:
                return mContext.getString(R.string.ehoi_social_header);
            case 6:
                return mContext.getString(R.string.ehoi_support_title);
            case 7:
                return mContext.getString(R.string.ehoi_tv_logtitle);
        }
        // Positions outside 0 to 7 yield null here, while getStringForPosition yields an empty
        // string for the same input.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is its position, since the row set is fixed by the constants above.
        return position;
    }

    private String getStringForPosition(int position){
        switch (position) {
            case HEADER_POS_ABOUT:
                return mContext.getString(R.string.ehoi_about_header);
            case 1:
                return mContext.getString(R.string.ehoi_about_title);
            case 2:
                return mContext.getString(R.string.ehoi_purchase_title);
            case HEADER_POS_VIDEOS:
                return mContext.getString(R.string.ehoi_videos_header);
            case 4:
                return mContext.getString(R.string.ehoi_setup_video_title);
            case HEADER_POS_SOCIAL:
                return mContext.getString(R.string.ehoi_social_header);
            case 6:
                return mContext.getString(R.string.ehoi_support_title);
            case 7:
                return mContext.getString(R.string.ehoi_tv_logtitle);
        }
        return "";
    }

    private boolean isHeader(int position){
        return (position == HEADER_POS_ABOUT ||
                position == HEADER_POS_VIDEOS ||
                position == HEADER_POS_SOCIAL);
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Both branches inflate a new simple_list_item_1 row on every call and differ only in the
        // typeface; convertView is not reused.
        if(isHeader(position)){
            ViewHolder v = new ViewHolder();
            view = mInflater.inflate(android.R.layout.simple_list_item_1, null);
            v.text = (TextView) view.findViewById(android.R.id.text1);
            view.setTag(v);

            v.text.setText(getStringForPosition(position));
            // Make the header bold!
            v.text.setTypeface(null, Typeface.BOLD);
        }
        else{
            ViewHolder v = new ViewHolder();
            view = mInflater.inflate(android.R.layout.simple_list_item_1, null);
            v.text = (TextView) view.findViewById(android.R.id.text1);
            view.setTag(v);

            v.text.setText(getStringForPosition(position));
            // Otherwise, it's normal text
            v.text.setTypeface(null, Typeface.NORMAL);
        }
        return view;
    }

    private static class ViewHolder {
        TextView text;
    }
}
