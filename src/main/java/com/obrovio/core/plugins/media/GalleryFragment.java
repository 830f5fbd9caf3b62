/*
 * Shows one album's images or videos in a vertical grid and reports a tapped file to a listener.
 * The media type and album id come from the arguments Bundle. onCreateView sizes the grid's
 * columns from the display width, and onActivityCreated loads the files and either attaches a
 * GalleryAdapter or shows the empty state. The adapter tracks one selected position and binds each
 * cell with a placeholder bitmap before starting a thumbnail job on its own thread. It passes
 * clicks up through the fragment to whatever listener was last set with setOnItemClickListener.
 */
package com.obrovio.core.plugins.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.media.MediaHelper.MediaFile;
import com.obrovio.core.util.DeviceUtil;

public class GalleryFragment extends Fragment
{
    public static String TAG = "GalleryFragment";
    int mMediaType = MediaHelper.MEDIA_TYPE_IMAGE;
    /**
     * Bundle.getLong returns 0 when there is no albumId key, so the album id stays 0 in that case.
     */
    long mAlbumId = 0;
    RecyclerView mRv;
    /**
     * Read at click time by the forwarding listener built in fillGrid, so a listener set after the
     * grid is filled still receives clicks.
     */
    OnItemClickListener mOnItemClickListener;

    public static interface OnItemClickListener
    {
        void onItemClick(MediaFile mediaFile);
    }

    /**
     * Reads the media type and album id as soon as the arguments are set, so both are in place
     * before onCreateView and onActivityCreated run.
     */
    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        mMediaType = args.getInt("mediaType", MediaHelper.MEDIA_TYPE_IMAGE);
        mAlbumId = args.getLong("albumId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.gallery_fragment,
                container, false);

        mRv = (RecyclerView) rootView.findViewById(R.id.galleryGrid);
        // Column count depends on the screen width; see getSpanCount for how it is derived.
        int span = getSpanCount();
        GridLayoutManager glm = new GridLayoutManager(getContext(), span);
        glm.setOrientation(GridLayoutManager.VERTICAL);

        glm.scrollToPosition(0);
        mRv.setLayoutManager(glm);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // This callback runs on the main thread, so runOnUiThread below runs its Runnable at once
        // and the media query finishes before this method returns.
        super.onActivityCreated(savedInstanceState);

        // Loads the album's files and then fills the grid or shows the empty state. Any exception
        // is printed, and the grid is left without an adapter over the empty state's text.
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    MediaFile[] mediaFiles = MediaHelper.getMediaFilesByAlbum(getContext(), mMediaType, mAlbumId);
                    // A null result and an empty array both lead to the empty state: the grid is
                    // hidden and the layout's own empty icon and text views are filled in.
                    if (mediaFiles != null && mediaFiles.length > 0)
                    {
                        fillGrid(mRv, mediaFiles, mMediaType);
                    }
                    else
                    {
                        mRv.setVisibility(View.GONE);
                        ImageView ivEmpty = (ImageView)getView().findViewById(R.id.image_empty);
                        TextView tvEmpty = (TextView)getView().findViewById(R.id.text_empty);

                        // 1 = images, 3 = videos
                        if (mMediaType == MediaHelper.MEDIA_TYPE_IMAGE)
                            ivEmpty.setImageResource(R.drawable.ic_photo_library);
                        else if (mMediaType == MediaHelper.MEDIA_TYPE_VIDEO)
                            ivEmpty.setImageResource(R.drawable.ic_video_library);

                        String text = LanguageManager.getText("EmptyGallery");
                        tvEmpty.setText(text);
                    }
                }
                catch (Exception error)
                {
                    error.printStackTrace();
                    ((TextView)getView().findViewById(R.id.text_empty)).setText(LanguageManager.getText("EmptyGallery"));
                }
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Divides the display width in pixels by the item width dimension; integer division drops the
     * remainder, e.g. 1080 px / 320 px gives 3 columns, and a display narrower than one item gives
     * 0.
     */
    private int getSpanCount()
    {
        Display disp = DeviceUtil.getDisplay(getContext());
        int width;

        // Display.getSize is used from API 13 on; older versions read the width directly.
        if (Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point size = new Point();
            disp.getSize(size);
            width = size.x;
        }
        else
            width = disp.getWidth(); // deprecated

        return width / getResources().getDimensionPixelSize(R.dimen.item_image_width);
    }

    /**
     * Wraps the fragment's listener instead of handing it to the adapter, so the fragment's
     * current listener is looked up on every click.
     */
    private void fillGrid(RecyclerView rv, MediaFile[] mediaFiles, int mediaType)
    {
        GalleryAdapter ga = new GalleryAdapter(mediaFiles);
        rv.setAdapter(ga);
        ga.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(MediaFile selectedMediaFile)
            {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(selectedMediaFile);
            }
        });
    }

    /**
     * Binds the file array by position and highlights one selected position, which is -1 until the
     * first click.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<ListViewItemViewholder>
    {
        private MediaFile[] mMediaFiles;
        /**
         * One-pixel light gray bitmap, created once per adapter and shared by every cell as the
         * placeholder.
         */
        private final Bitmap mDefaultImage = Bitmap.createBitmap(new int[] { Color.LTGRAY } , 1, 1, Bitmap.Config.RGB_565);
        private int mSelected = -1;
        /**
         * Shadows the fragment's field of the same name; fillGrid sets it to the forwarding
         * listener.
         */
        private OnItemClickListener mOnItemClickListener;

        GalleryAdapter(MediaFile[] mediaFiles)
        {
            super();

            mMediaFiles = mediaFiles;
        }

        @Override
        public ListViewItemViewholder onCreateViewHolder(final ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.gallery_item, parent, false);

            // Each inflated item gets its own click listener, and the position is looked up at
            // click time because a recycled view can sit at any position.
            itemView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    int previousItem = mSelected;
                    mSelected = ((RecyclerView)parent).getChildAdapterPosition(v);

                    // Rebinding both the old and the new position lets onBindViewHolder move the
                    // selected state from one cell to the other.
                    notifyItemChanged(previousItem);
                    notifyItemChanged(mSelected);

                    if(mOnItemClickListener != null)
                        mOnItemClickListener.onItemClick(mMediaFiles[mSelected]);
                }
            });

            return new ListViewItemViewholder(itemView);
        }

        @Override
        public void onBindViewHolder(ListViewItemViewholder holder, int position)
        {
            MediaFile mediaFile = mMediaFiles[position];
            // The selected flag drives the item's selected look, so it must be set on every bind,
            // including for recycled views.
            holder.itemView.setSelected(position == mSelected);
            holder.playImage.setVisibility(mediaFile.getMediaType() == MediaHelper.MEDIA_TYPE_VIDEO ? View.VISIBLE : View.GONE);
            // The placeholder is set first so a recycled view does not keep the previous file's
            // image while the new thread works.
            holder.itemImage.setImageBitmap(mDefaultImage);

            // Every bind starts a new thread with the image view and the file's type, id and data.
            GetThumbnailRunnable runnable = new GetThumbnailRunnable(getContext(), holder.itemImage, mediaFile.getMediaType(), mediaFile.getId(), mediaFile.getData());
            Thread thread = new Thread(runnable);
            thread.start();
        }

        @Override
        public int getItemCount()
        {
            return mMediaFiles.length;
        }

        /**
         * Returns -1 when nothing has been clicked yet.
         */
        public int getItemSelected()
        {
            return mSelected;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener)
        {
            mOnItemClickListener = onItemClickListener;
        }
    }

    /**
     * Looks up the two image views once per inflated item so binding does not search the view tree
     * again.
     */
    public static final class ListViewItemViewholder extends RecyclerView.ViewHolder
    {
        ImageView itemImage;
        ImageView playImage;

        public ListViewItemViewholder(View itemView)
        {
            super(itemView);

            itemImage = ((ImageView) itemView.findViewById(R.id.itemImage));
            playImage = ((ImageView) itemView.findViewById(R.id.playImage));
        }
    }
}
