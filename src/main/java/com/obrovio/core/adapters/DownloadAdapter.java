/*
 * Binds an array of DownloadItem to rows inflated from download_item, each showing a title, a
 * progress bar and a description. The adapter keeps the caller's array by reference. Callers
 * change the items in place and call notifyDataSetChanged to redraw the rows.
 */
package com.obrovio.core.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.adapter.items.DownloadItem;

/**
 * Filas de la pantalla de descargas: título, progreso y descripción de cada DownloadItem. Los
 * elementos se modifican fuera y se muestran con notifyDataSetChanged.
 */
public class DownloadAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private DownloadItem[] mItems;

    public DownloadAdapter(Context context, DownloadItem[] items) {
        mInflater = LayoutInflater.from(context);
        mItems = items;
    }

    @Override
    public int getCount() {
        // The row count is the array length, since the array is never replaced.
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused; a new one is inflated only when none is given, without
        // attaching it to parent, which the list does itself.
        if (view == null) {
            view = mInflater.inflate(R.layout.download_item, parent, false);
        }

        DownloadItem item = mItems[position];
        ((TextView) view.findViewById(R.id.download_title)).setText(item.getTitle());
        ((ProgressBar) view.findViewById(R.id.download_progress)).setProgress(item.getProgress());
        ((TextView) view.findViewById(R.id.download_description)).setText(item.getDescription());
        return view;
    }
}
