/*
 * Adapter that shows each WifiBean as a row inflated from wifi_list_item: the SSID in one text
 * view and the level, formatted by the wifi_level string, in another. Rows are reused through
 * convertView, so only the texts are set again for each position.
 */
package com.dorsazo.factorydetection.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorsazo.factorydetection.R;

import java.util.List;

/**
 * Shows the caller's own list, so a clear and refill followed by notifyDataSetChanged is shown.
 */
public class WifiListViewAdapter extends BaseAdapter {
    private final List<WifiBean> mList;
    private final Context mContext;

    public WifiListViewAdapter(List<WifiBean> list, Context context) {
        // The list reference itself is kept, so every count and lookup reads the caller's current
        // contents.
        this.mList = list;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever the list is refilled in a different order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled row is given; attachToRoot is false because the list
            // adds the row itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.wifi_list_item, parent, false);
        }
        // Fetched by position on every call, so a list shrunk without notifyDataSetChanged can
        // throw here.
        WifiBean bean = mList.get(position);
        ((TextView) convertView.findViewById(R.id.wifi_ssid)).setText(bean.getSsid());
        ((TextView) convertView.findViewById(R.id.wifi_level)).setText(
                mContext.getString(R.string.wifi_level, bean.getLevel()));
        return convertView;
    }
}
