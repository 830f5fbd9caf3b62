/*
 * Shows one folder of the device's storage as a list: its visible subfolders first, then its
 * visible files, each group sorted by name ignoring case, with an optional filter on file
 * extensions. The folder and extensions come from the arguments bundle, and onActivityCreated adds
 * an empty-state view to the fragment's root and then runs loadFiles. loadFiles rebuilds mFiles,
 * the list that BrowserAdapter reads on every call, and toggles between the list and the
 * empty-state view. A tap stores the position for the grey highlight and passes the tapped File to
 * the registered listener.
 */
package com.obrovio.core.plugins.global;

import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.obrovio.core.util.FilesUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * List of the directories and files of a folder, directories first.
 */
public class BrowserFragment extends ListFragment{

    /**
     * Optional; when null, taps still move the highlight but are not reported.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * Bundle key for the absolute or relative path of the folder to list.
     */
    public static final String EXTRA_DIR = "dir";

    /**
     * Bundle key for a String array of extensions given without the leading dot, such as "pdf".
     */
    public static final String EXTRA_EXTENSIONS = "extensions";

    public static String TAG = "BrowserFragment";

    private String mDir = null;

    /**
     * Null means no extension filter, so every visible file is listed.
     */
    private String[] mExtensions;

    /**
     * Shared with BrowserAdapter, which reads it at each call; null when the folder is missing or
     * no folder was given.
     */
    private ArrayList<File> mFiles = null;

    /**
     * Position of the highlighted row, or -1 when no row is highlighted; reset on every loadFiles.
     */
    private int mSelectedPosition = -1;

    private View mLayoutEmpty;

    public interface OnItemClickListener{

        void onItemClick(File file);

    }

    public BrowserFragment() {
        // Required empty public constructor
    }

    /**
     * Reads both values as soon as arguments are attached, so the bundle must not be null; a
     * missing key leaves the field null.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mDir = args.getString(EXTRA_DIR);
        mExtensions = args.getStringArray(EXTRA_EXTENSIONS);
    }

    /**
     * The empty-state view must exist before loadFiles, which shows or hides it, and getView() is
     * available here because the view is already created.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        addEmptyLayout();
        loadFiles(mDir, mExtensions);
    }

    /**
     * The adapter is notified so that getView repaints every visible row and moves the grey
     * background to the new position.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        mSelectedPosition = position;
        ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
        if (mOnItemClickListener != null && mFiles != null){
            mOnItemClickListener.onItemClick(mFiles.get(position));
        }
    }

    /**
     * Inflated without a parent and appended to the fragment's root view, so the root must be a
     * ViewGroup.
     */
    private void addEmptyLayout(){
        mLayoutEmpty = LayoutInflater.from(getContext()).inflate(R.layout.empty_layout, null);
        ImageView image = (ImageView)mLayoutEmpty.findViewById(R.id.image_empty);
        TextView text = (TextView)mLayoutEmpty.findViewById(R.id.text_empty);
        image.setImageResource(R.drawable.ic_insert_drive_file);
        text.setText(LanguageManager.getText("EmptyGallery"));
        ((ViewGroup)getView()).addView(mLayoutEmpty);
    }

    private void showEmptyLayout(){
        mLayoutEmpty.setVisibility(View.VISIBLE);
    }

    private void hideEmptyLayout(){
        mLayoutEmpty.setVisibility(View.GONE);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener){
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * Holds no copy of the data; each method reads mFiles and mSelectedPosition of the fragment at
     * the time it runs.
     */
    class BrowserAdapter extends BaseAdapter{

        /**
         * Reused for every row; the holder of each row lives in that row view's tag.
         */
        ViewHolder vh;

        @Override
        public int getCount() {
            return mFiles != null ? mFiles.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (mFiles != null && position < mFiles.size()) ? mFiles.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder{
            public ImageView image;
            public TextView name;
            public TextView info;
        }

        /**
         * Recycled views get their holder back from the tag, so findViewById runs only once per
         * inflated row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            File file = mFiles.get(position);
            View v = convertView;

            if (v == null){
                v = LayoutInflater.from(getContext()).inflate(R.layout.browser_item, null);

                vh = new ViewHolder();
                vh.image = (ImageView) v.findViewById(R.id.typeImage);
                vh.name = (TextView) v.findViewById(R.id.nameText);
                vh.info = (TextView) v.findViewById(R.id.infoText);

                v.setTag(vh);
            } else {
                vh = (ViewHolder)v.getTag();
            }

            if (mSelectedPosition == position){
                v.setBackgroundResource(android.R.color.darker_gray);
            } else {
                v.setBackgroundResource(android.R.color.transparent);
            }

            if (file.isDirectory()){
                vh.image.setImageResource(R.drawable.ic_folder);
            } else {
                vh.image.setImageResource(R.drawable.ic_file);
            }

            vh.name.setText(file.getName());

            // Folders get an empty info text, which also clears a size left by a recycled file
            // row.
            if (file.isFile()){

                int sizeType = getSizeType(file.length());
                long size = FilesUtil.getFileSize(file, sizeType);
                String sizeText = getSizeText(size, sizeType);

                vh.info.setText(sizeText);
            } else {
                vh.info.setText("");
            }

            return v;
        }

        /**
         * Picks the largest unit that the size strictly exceeds; for example 1536 gives KB, while
         * exactly 1024 stays in bytes and exactly 1048576 stays in KB.
         */
        private int getSizeType(long size){

            int type = FilesUtil.SIZE_BYTES;
            if (size > 1024){
                type = FilesUtil.SIZE_KB;
                if (size > Math.pow(1024, 2)){
                    type = FilesUtil.SIZE_MB;
                    if (size > Math.pow(1024, 3)){
                        type = FilesUtil.SIZE_GB;
                    }
                }
            }

            return type;
        }

        /**
         * Joins the number and the unit with no space, as in "3MB"; an unknown type leaves just
         * the number.
         */
        private String getSizeText(long size, int sizeType){

            String val = String.valueOf(size);

            if (sizeType == FilesUtil.SIZE_BYTES){
                val+= "B"; // bytes
            } else if (sizeType == FilesUtil.SIZE_KB){
                val+= "KB"; // KB
            } else if (sizeType == FilesUtil.SIZE_MB){
                val+= "MB"; //MB
            } else if (sizeType == FilesUtil.SIZE_GB){
                val+= "GB"; //GB
            }

            return val;

        }
    }

    /**
     * A non-empty result gets a fresh adapter each time; usable only after onActivityCreated,
     * since both branches use the empty-state view.
     */
    public void loadFiles(String dir, String[] extensions){

        mFiles = getFiles(dir, extensions);
        mSelectedPosition = -1;

        if (mFiles != null && mFiles.size() > 0){
            setListAdapter(new BrowserAdapter());
            hideEmptyLayout();
        } else {
            // An adapter of the previous folder lists mFiles too, so it is told the list changed.
            if (getListAdapter() != null)
                ((BaseAdapter)getListAdapter()).notifyDataSetChanged();
            showEmptyLayout();
        }
    }

    /**
     * Returns null when the path is null or does not exist, and otherwise the concatenation of the
     * two sorted lists, so folders always come before files.
     */
    private ArrayList<File> getFiles(String dir, String[] extensions){

        if (dir != null && (new File(dir)).exists()){

            final ArrayList<File> dirsList = listDirectories(dir);
            orderByName(dirsList);
            final ArrayList<File> filesList = listFiles(dir, extensions);
            orderByName(filesList);

            ArrayList<File> items = new ArrayList<File>(dirsList);
            items.addAll(filesList);
            return items;
        }

        return null;

    }

    /**
     * Keeps only subfolders that are not hidden; returns null only for a null or missing path,
     * which getFiles has already excluded.
     */
    private ArrayList<File> listDirectories(String dir){

        if (dir != null){

            File file = new File(dir);
            if (file.exists()){
                File[] files = file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return (file.isDirectory() && !file.isHidden());
                    }
                });

                // A folder that cannot be listed gives null, and is shown as empty.
                return files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<File>();
            }

        }

        return null;
    }

    /**
     * Visible files of the folder; when extensions are given, only those ending in one of them.
     */
    private ArrayList<File> listFiles(String dir, final String[] extensions){

        if (dir != null){

            File file = new File(dir);
            if (file.exists()){
                File[] files = file.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        boolean res = (file.isFile() && !file.isHidden());
                        // A file passes as soon as one extension matches, and matching is
                        // case-sensitive, so "a.PDF" fails for "pdf"; with an empty array the loop
                        // never runs and the file passes.
                        if (res && extensions != null){
                            for (String ext : extensions){
                                if (file.getName().endsWith("." + ext)){
                                    return true;
                                }
                                res = false;
                            }
                        }
                        return res;
                    }
                });

                // A folder that cannot be listed gives null, and is shown as empty.
                return files != null ? new ArrayList<>(Arrays.asList(files)) : new ArrayList<File>();
            }
        }

        return null;

    }

    /**
     * Sorts in place by name ignoring case, so "b.txt" comes after "A.txt"; full paths do not
     * affect the order.
     */
    private void orderByName(ArrayList<File> files) {

        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return file1.getName().compareToIgnoreCase(file2.getName());
            }
        });

    }
}
