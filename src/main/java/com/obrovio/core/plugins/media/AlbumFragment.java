/*
 * Shows the device's photo or video albums as a grid whose column count fits the screen width, and
 * reports the album the user taps. The media type comes from the arguments, onCreateView sets up
 * the grid, and onActivityCreated asks MediaHelper for the albums, then fills the grid or switches
 * to an empty-state image and text. For each bound row, AlbumAdapter counts that album's files
 * with another MediaHelper query, shows a grey placeholder, and starts a thread with
 * GetThumbnailRunnable for the album's thumbnail. Taps travel from the adapter's listener to the
 * fragment's mOnItemClickListener.
 */
package com.obrovio.core.plugins.media;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.util.DeviceUtil;

public class AlbumFragment extends Fragment{


    public static String TAG = "AlbumFragment";

    /**
     * Receives the album object from the adapter's array, not a copy made for the click.
     */
    public interface OnItemClickListener{
        void onItemClick(MediaHelper.Album item);
    }

    // 1 = photo, 3 = video
    int mMediaType = MediaHelper.MEDIA_TYPE_IMAGE;
    /**
     * Created in onCreateView and used by onActivityCreated, which needs the view to exist first.
     */
    RecyclerView mRv;
    OnItemClickListener mOnItemClickListener;


    public AlbumFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the "mediaType" key and falls back to images when it is absent; the bundle must not be
     * null.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mMediaType = args.getInt("mediaType", MediaHelper.MEDIA_TYPE_IMAGE);
    }


    /**
     * The grid starts at the top and scrolls vertically, with getSpanCount columns fixed when the
     * view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.album_fragment, container, false);

        mRv = (RecyclerView) v.findViewById(R.id.albumGrid);
        GridLayoutManager lm = new GridLayoutManager(getContext(), getSpanCount());
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        lm.scrollToPosition(0);
        mRv.setLayoutManager(lm);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // Called from onActivityCreated on the main thread, so runOnUiThread runs the album query
        // right away on that thread, not in the background.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try{
                    MediaHelper.Album[] albums = MediaHelper.getMediaAlbums(getContext(), mMediaType);
                    // A null or empty result hides the grid and fills the empty-state views, which
                    // album_fragment must contain; any exception is only printed, leaving the grid
                    // empty.
                    if (albums != null && albums.length > 0){
                        fillGrid(mRv, albums, mMediaType);
                    } else {
                        mRv.setVisibility(View.GONE);

                        ImageView emptyImage = (ImageView)getView().findViewById(R.id.image_empty);
                        TextView emptyText = (TextView)getView().findViewById(R.id.text_empty);

                        if (mMediaType == MediaHelper.MEDIA_TYPE_IMAGE){
                            emptyImage.setImageResource(R.drawable.ic_photo_library);
                        } else if (mMediaType == MediaHelper.MEDIA_TYPE_VIDEO){
                            emptyImage.setImageResource(R.drawable.ic_video_library);
                        }

                        emptyText.setText(LanguageManager.getText("EmptyGallery"));
                    }
                } catch (Exception ex){
                    ex.printStackTrace();
                }

            }
        });

    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Uses Display.getSize from API 13 and the older getWidth below it, both giving the width in
     * pixels.
     */
    private int getSpanCount(){

        Display display = DeviceUtil.getDisplay(getContext());
        int deviceWidth;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            deviceWidth = size.x;
        } else {
            deviceWidth = display.getWidth(); // deprecated
        }

        int widthItem = getResources().getDimensionPixelSize(R.dimen.item_image_width);
        // Integer division drops the remainder, so 1080 px with 300 px items gives 3 columns;
        // GridLayoutManager needs at least 1, so the display must be at least one item wide.
        return deviceWidth / widthItem;
    }

    /**
     * The wrapper reads mOnItemClickListener at click time, so a listener set after the grid is
     * filled still receives taps.
     */
    private void fillGrid(RecyclerView rv, MediaHelper.Album[] items, int mediaType){

        AlbumAdapter adapter;

        adapter = new AlbumAdapter(items);
        rv.setAdapter(adapter);

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(MediaHelper.Album item) {
                if (mOnItemClickListener != null){
                    mOnItemClickListener.onItemClick(item);
                }
            }
        });
    }

    /**
     * Looks up the three views once when the row is created, so binding only sets their content.
     */
    public static final class ListViewItemViewholder extends RecyclerView.ViewHolder{

        ImageView itemImage;
        TextView albumNameText;
        TextView albumCountText;

        public ListViewItemViewholder(View itemView) {
            super(itemView);

            itemImage = (ImageView) itemView.findViewById(R.id.image_preview);
            albumNameText = (TextView) itemView.findViewById(R.id.text_name);
            albumCountText = (TextView) itemView.findViewById(R.id.text_count);
        }

    }

    /**
     * Inner class, so it reads mMediaType and getContext() of the fragment when binding.
     */
    public class AlbumAdapter extends RecyclerView.Adapter<ListViewItemViewholder>{

        private MediaHelper.Album[] mAlbums;
        /**
         * Adapter position of the last tapped album, or -1 before any tap.
         */
        private int mSelected = -1;
        private OnItemClickListener mOnItemClickListener;

        /**
         * A single 1x1 light grey bitmap shared by all rows as the placeholder.
         */
        private final Bitmap mDefaultImage = Bitmap.createBitmap(new int[] {Color.LTGRAY}, 1, 1, Bitmap.Config.RGB_565);

        AlbumAdapter(MediaHelper.Album[] albums) {
            mAlbums = albums;
        }

        @Override
        public ListViewItemViewholder onCreateViewHolder(final ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item, parent, false);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time from the RecyclerView, so it matches the
                    // row's current place, not the place it had when the view was created.
                    mSelected = ((RecyclerView)parent).getChildAdapterPosition(v);
                    if (mOnItemClickListener != null){
                        mOnItemClickListener.onItemClick(mAlbums[mSelected]);
                    }
                }
            });

            return new ListViewItemViewholder(v);
        }

        @Override
        public void onBindViewHolder(ListViewItemViewholder holder, int position) {

            MediaHelper.Album album = mAlbums[position];

            try {
                // Runs a count query on every bind. On failure the count text is cleared, so a
                // recycled view does not show the count of the album it showed before.
                int length = MediaHelper.getMediaFilesByAlbum(getContext(), mMediaType, album.getId()).length;

                holder.albumCountText.setText(String.valueOf(length));
            } catch (Exception ex){
                holder.albumCountText.setText("");
            }

            holder.albumNameText.setText(album.getName());
            // The placeholder is set first so a recycled row does not keep the previous album's
            // image; then a new thread is started on every bind.
            holder.itemImage.setImageBitmap(mDefaultImage);

            GetThumbnailRunnable thr = new GetThumbnailRunnable(getContext(), holder.itemImage, album.getMediaType(), album.getThumbId(), album.getThumbPath());
            Thread thread = new Thread(thr);
            thread.start();
        }

        /**
         * Expects a non-null array; fillGrid only creates the adapter with a non-empty one.
         */
        @Override
        public int getItemCount() {
            return mAlbums.length;
        }

        public int getItemSelected(){
            return mSelected;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener){
            mOnItemClickListener = onItemClickListener;
        }
    }

}
