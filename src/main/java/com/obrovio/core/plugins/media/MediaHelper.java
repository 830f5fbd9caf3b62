/*
 * Reads and writes the MediaStore for images, audio and video, keyed by the type numbers 1, 2 and
 * 3. getContentUri maps a type to its external content table, and every query and the insert go
 * through it. getMediaAlbums and the two file listings sort by DATE_MODIFIED descending.
 * getMediaAlbums keeps the first row of each bucket as the album cover, and queryMediaFiles builds
 * AudioFile, VideoFile or plain MediaFile rows. extractMetadata and insertMedia work from a file
 * path rather than from a query.
 */
package com.obrovio.core.plugins.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.obrovio.core.util.FilesUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Access to the MediaStore. Media types: 1 = image, 2 = audio, 3 = video.
 */
public class MediaHelper {

    /**
     * Any value other than 2 or 3 is handled as an image by getContentUri and by the queries.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;
    public static final int MEDIA_TYPE_VIDEO = 3;

    /**
     * Value of a metadata key of the file (e.g. METADATA_KEY_DURATION, in ms). Gives "0" when the
     * file has no readable value, because the callers parse it as a number.
     */
    public static String extractMetadata(String filePath, int metadataKey) {
        // The retriever is released in the finally block whether or not the read succeeded.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String value = null;

        try {
            // A bad or unreadable path throws a RuntimeException here, which leaves value null.
            retriever.setDataSource(filePath);
            value = retriever.extractMetadata(metadataKey);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With no value the result is "0", so a duration read from a broken file parses as zero.
        return value != null ? value : "0";
    }

    /**
     * Registers a file that is already on the device in the MediaStore (1 image, 3 video).
     * Returns the content Uri of the new entry.
     */
    public static Uri insertMedia(ContentResolver cr, String path, String title, String description, int mediaType) {
        // A single timestamp is taken so that the added and modified times (seconds) and the taken
        // time (milliseconds) agree; for example 5,250 ms becomes 5 s.
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title);
        // The extension is lower-cased before the lookup, so "JPG" and "jpg" give the same type;
        // an unknown extension gives a null MIME type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(FilesUtil.getFileExtension(path).toLowerCase()));
        values.put(MediaStore.MediaColumns.SIZE, FilesUtil.getFileSize(path));
        values.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, now / 1000);

        // Only type 3 fills the video columns; every other type fills the image ones.
        if (mediaType == MEDIA_TYPE_VIDEO) {
            values.put(MediaStore.Video.VideoColumns.DESCRIPTION, description);
            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, now);
        } else {
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description);
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now);
        }

        return cr.insert(getContentUri(mediaType), values);
    }

    /**
     * Albums (folders) holding media of the type, newest first. The cover of each album is its
     * newest file.
     */
    public static Album[] getMediaAlbums(Context context, int mediaType) {
        // The loop reads these columns by position: 0 id, 1 path, 2 bucket id, 3 bucket name.
        String[] projection = {
                MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME };
        // Insertion order is kept, so the albums come out in the order of their newest file.
        LinkedHashMap<Long, Album> albums = new LinkedHashMap<Long, Album>();
        Cursor cursor = context.getContentResolver().query(getContentUri(mediaType), projection,
                null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC");

        // A null cursor gives an empty array.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long bucketId = cursor.getLong(2);

                    // Rows arrive newest first, so the first row of a bucket becomes its cover and
                    // later rows are skipped. With rows A (bucket 7), B (bucket 9) and C (bucket
                    // 7), the result is album 7 with cover A, then album 9 with cover B.
                    if (!albums.containsKey(bucketId)) {
                        albums.put(bucketId, new Album(bucketId, cursor.getString(3), mediaType,
                                cursor.getLong(0), cursor.getString(1)));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return albums.values().toArray(new Album[albums.size()]);
    }

    /**
     * Files of the type in one album, newest first.
     */
    public static MediaFile[] getMediaFilesByAlbum(Context context, int mediaType, long albumId) {
        // The album id is bound as a string selection argument, not pasted into the SQL.
        return queryMediaFiles(context, mediaType,
                MediaStore.Images.ImageColumns.BUCKET_ID + " = ?", new String[] { String.valueOf(albumId) });
    }

    /**
     * Every file of the type, newest first.
     */
    public static MediaFile[] getMediaFiles(Context context, int mediaType) {
        return queryMediaFiles(context, mediaType, null, null);
    }

    private static MediaFile[] queryMediaFiles(Context context, int mediaType, String selection, String[] selectionArgs) {
        // The duration column exists only for audio and video, and is then read at index 5.
        boolean withDuration = mediaType == MEDIA_TYPE_AUDIO || mediaType == MEDIA_TYPE_VIDEO;
        ArrayList<String> projection = new ArrayList<String>();

        projection.add(MediaStore.MediaColumns._ID);
        projection.add(MediaStore.MediaColumns.DATA);
        projection.add(MediaStore.MediaColumns.TITLE);
        projection.add(MediaStore.MediaColumns.SIZE);
        projection.add(MediaStore.MediaColumns.MIME_TYPE);
        if (withDuration) {
            projection.add(MediaStore.Video.VideoColumns.DURATION);
        }

        ArrayList<MediaFile> files = new ArrayList<MediaFile>();
        // With no selection every row of the type is returned. A null cursor leaves the list
        // empty.
        Cursor cursor = context.getContentResolver().query(getContentUri(mediaType),
                projection.toArray(new String[projection.size()]), selection, selectionArgs,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String data = cursor.getString(1);
                    String title = cursor.getString(2);
                    long size = cursor.getLong(3);
                    String mimeType = cursor.getString(4);

                    // The subclass follows the requested type, so every entry of one call has the
                    // same class.
                    if (mediaType == MEDIA_TYPE_AUDIO) {
                        files.add(new AudioFile(id, data, title, size, mimeType, cursor.getLong(5)));
                    } else if (mediaType == MEDIA_TYPE_VIDEO) {
                        files.add(new VideoFile(id, data, title, size, mimeType, cursor.getLong(5)));
                    } else {
                        files.add(new MediaFile(id, data, mediaType, title, size, mimeType));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return files.toArray(new MediaFile[files.size()]);
    }

    /**
     * Any type other than audio or video maps to the image table.
     */
    private static Uri getContentUri(int mediaType) {
        if (mediaType == MEDIA_TYPE_AUDIO) {
            return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else if (mediaType == MEDIA_TYPE_VIDEO) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }

        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * A folder of media files (MediaStore bucket).
     */
    public static class Album {
        private long mId;
        private String mName;
        private int mMediaType;
        /**
         * MediaStore id of the newest file in the bucket, as found by getMediaAlbums.
         */
        private long mThumbId;
        /**
         * Path of that same cover file.
         */
        private String mThumbPath;

        public Album(long id, String name, int mediaType, long thumbId, String thumbPath) {
            mId = id;
            mName = name;
            mMediaType = mediaType;
            mThumbId = thumbId;
            mThumbPath = thumbPath;
        }

        public long getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public int getMediaType() {
            return mMediaType;
        }

        /**
         * MediaStore id of the cover file.
         */
        public long getThumbId() {
            return mThumbId;
        }

        public String getThumbPath() {
            return mThumbPath;
        }
    }

    public static class MediaFile {
        private long mId;
        /**
         * Value of the DATA column, i.e. the file path.
         */
        private String mData;
        private int mMediaType;
        private String mTitle;
        /**
         * Bytes, as read from the SIZE column.
         */
        private long mSize;
        private String mMimeType;

        public MediaFile(long id, String data, int mediaType, String title, long size, String mimeType) {
            mId = id;
            mData = data;
            mMediaType = mediaType;
            mTitle = title;
            mSize = size;
            mMimeType = mimeType;
        }

        public long getId() {
            return mId;
        }

        /**
         * Absolute path of the file.
         */
        public String getData() {
            return mData;
        }

        public int getMediaType() {
            return mMediaType;
        }

        public String getTitle() {
            return mTitle;
        }

        /**
         * Size in bytes.
         */
        public long getSize() {
            return mSize;
        }

        public String getMimeType() {
            return mMimeType;
        }
    }

    public static class AudioFile extends MediaFile {
        /**
         * Read from column 5 of the query.
         */
        private long mDuration;

        public AudioFile(long id, String data, String title, long size, String mimeType, long duration) {
            super(id, data, MEDIA_TYPE_AUDIO, title, size, mimeType);
            mDuration = duration;
        }

        /**
         * Duration in ms.
         */
        public long getDuration() {
            return mDuration;
        }
    }

    public static class VideoFile extends MediaFile {
        /**
         * Read from column 5 of the query.
         */
        private long mDuration;

        public VideoFile(long id, String data, String title, long size, String mimeType, long duration) {
            super(id, data, MEDIA_TYPE_VIDEO, title, size, mimeType);
            mDuration = duration;
        }

        /**
         * Duration in ms.
         */
        public long getDuration() {
            return mDuration;
        }
    }
}
