/*
 * Shows the media files of one type in a list and reports the row the user taps. setArguments
 * picks the media type, and onActivityCreated loads the files from MediaHelper, then sets a
 * FilesAdapter or adds an empty-state view. onListItemClick records the chosen position so the
 * adapter redraws that row highlighted, then passes the file to the OnItemClickListener.
 */
package com.obrovio.core.plugins.media;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class FilesFragment extends ListFragment {

    public static String TAG = "FilesFragment";

    int mMediaType = 0;
    OnItemClickListener mOnItemClickListener;

    /**
     * Position of the highlighted row. -1 means none, so no row matches it in getView.
     */
    int mSelectedPosition = -1;

    public interface OnItemClickListener {
        public void onItemClick(MediaHelper.MediaFile file);
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // When the mediaType key is absent, images are listed.
        mMediaType = args.getInt("mediaType", MediaHelper.MEDIA_TYPE_IMAGE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Any failure while loading or showing the list is only logged, and the list is
                    // marked as shown so it stops showing progress.
                    MediaHelper.MediaFile[] mediaFiles = MediaHelper.getMediaFiles(getActivity().getApplicationContext(), mMediaType);

                    // A null or empty result shows the empty layout instead of an adapter. The
                    // audio type swaps in an audio icon, and other types keep the layout's own
                    // image.
                    if(mediaFiles != null && mediaFiles.length > 0) {
                        FilesAdapter adapter = new FilesAdapter(getActivity().getApplicationContext(), mediaFiles);
                        setListAdapter(adapter);
                    }
                    else {
                        View view = LayoutInflater.from(getContext()).inflate(R.layout.empty_layout, null);
                        ImageView imageView = (ImageView) view.findViewById(R.id.image_empty);
                        TextView textView = (TextView) view.findViewById(R.id.text_empty);

                        // Media type 2 is audio
                        if (mMediaType == MediaHelper.MEDIA_TYPE_AUDIO)
                            imageView.setImageResource(R.drawable.ic_audiotrack);

                        textView.setText(LanguageManager.getText("EmptyGallery"));
                        ((ViewGroup) getView()).addView(view);
                        // No adapter is set on this path, so this call is what replaces the
                        // progress indicator with the added empty view.
                        setListShownNoAnimation(true);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    setListShownNoAnimation(true);
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Storing the position and notifying the adapter makes every visible row redraw, which
        // moves the gray background to the tapped row.
        mSelectedPosition = position;
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();

        if(mOnItemClickListener != null) {
            MediaHelper.MediaFile file = (MediaHelper.MediaFile) getListAdapter().getItem(position);
            mOnItemClickListener.onItemClick(file);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    class FilesAdapter extends BaseAdapter {

        Context mContext;
        MediaHelper.MediaFile[] mMediaFiles;
        LayoutInflater mInflater;

        public FilesAdapter(Context context, MediaHelper.MediaFile[] files) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mMediaFiles = files;
        }

        @Override
        public int getCount() {
            return mMediaFiles.length;
        }

        @Override
        public Object getItem(int position) {
            return mMediaFiles[position];
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, since the array is only assigned in the constructor.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            MediaHelper.MediaFile file = mMediaFiles[position];

            ViewHolder viewHolder;

            // A recycled row keeps its ViewHolder in its tag, so the two findViewById lookups run
            // only when a row is first inflated.
            if(convertView == null) {

                convertView = mInflater.inflate(R.layout.files_item, null);

                viewHolder = new ViewHolder();
                viewHolder.name = (TextView)convertView.findViewById(R.id.nameText);
                viewHolder.info = (TextView)convertView.findViewById(R.id.infoText);

                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Both branches set the background, because a recycled row may still carry the
            // highlight from another position.
            if(mSelectedPosition == position)
                convertView.setBackgroundResource(android.R.color.darker_gray);
            else
                convertView.setBackgroundResource(android.R.color.transparent);

            viewHolder.name.setText(file.getTitle());

            String info = "";
            if(file instanceof MediaHelper.AudioFile) {
                // Converts the duration from milliseconds to seconds, so 125000 gives 125, which
                // the midnight-based Calendar formats as 00:02:05.
                double duration = ((MediaHelper.AudioFile)file).getDuration()/TimeUnit.SECONDS.toMillis(1);
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.add(Calendar.SECOND, (int)Math.round(duration));
                info = dateFormat.format(calendar.getTime());
            }
            else{
                // Other media show the size as a bare number with no unit.
                info = String.valueOf(file.getSize());
            }
            viewHolder.info.setText(info);

            return convertView;
        }

        class ViewHolder
        {
            public TextView name;
            public TextView info;
        }
    }
}
