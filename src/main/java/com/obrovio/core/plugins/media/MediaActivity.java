/*
 * Lets the user pick one image, video or other media file and returns it to the caller as an
 * activity result. The mediaType extra sets the start: images and videos open an AlbumFragment,
 * whose album clicks push a GalleryFragment onto the back stack, while other types open a
 * FilesFragment directly. Selecting a file in the gallery or file list stores it, shows the view
 * menu item and animates in the done button. The view item opens the file in another app, and the
 * done button returns its path, size and, for audio and video, duration.
 */
package com.obrovio.core.plugins.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.plugins.media.MediaHelper.Album;
import com.obrovio.core.plugins.media.MediaHelper.AudioFile;
import com.obrovio.core.plugins.media.MediaHelper.MediaFile;
import com.obrovio.core.plugins.media.MediaHelper.VideoFile;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.LocaleHelper;

import java.io.File;

public class MediaActivity extends AppCompatActivity
{
    /**
     * Key of the incoming intent extra; the other three keys name the extras of the result intent
     * built in done.
     */
    public static String EXTRA_MEDIA_TYPE = "mediaType";
    public static String EXTRA_PATH = "path";
    public static String EXTRA_DURATION = "duration";
    public static String EXTRA_SIZE = "size";

    /**
     * Read from the intent only when savedInstanceState is null; otherwise it keeps its initial 0.
     */
    int mMediaType = 0;
    MenuItem mItemSearch;
    MenuItem mItemView;
    FloatingActionButton mFabDone;
    /**
     * Set by the gallery and files click listeners and read by openFile and done; the view item
     * and done button become visible only after one of those listeners has run.
     */
    MediaFile mSelectedMediaFile;

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mFabDone = (FloatingActionButton) findViewById(R.id.fab_done);
        // The done button stays hidden until a file is selected.
        mFabDone.setVisibility(View.GONE);
        mFabDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                done();
            }
        });

        // On first creation the starting fragment is added. After recreation the FragmentManager
        // restores the fragments but not their click listeners, so the album, gallery and files
        // listeners are attached again below.
        if (savedInstanceState == null)
        {
            mMediaType = getIntent().getIntExtra(EXTRA_MEDIA_TYPE, MediaHelper.MEDIA_TYPE_IMAGE);
            // Images (1) and videos (3) are browsed by album, other types as a file list
            if (mMediaType == MediaHelper.MEDIA_TYPE_IMAGE || mMediaType == MediaHelper.MEDIA_TYPE_VIDEO)
            {
                showAlbum(mMediaType);
            }
            else
            {
                showFiles(mMediaType);
            }
        }
        else
        {
            FragmentManager fm = getSupportFragmentManager();
            int count = fm.getFragments().size();

            // Each restored fragment is matched by type and given the same listener its show
            // method would attach.
            for (int i = 0; i < count; i++)
            {
                Fragment fragment = fm.getFragments().get(i);
                if (fragment instanceof AlbumFragment)
                    attachAlbumItemClick((AlbumFragment)fragment);
                else if (fragment instanceof GalleryFragment)
                    attachGalleryItemClick((GalleryFragment)fragment);
                else if (fragment instanceof FilesFragment)
                    attachFilesItemClick((FilesFragment)fragment);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.media, menu);
        mItemSearch = menu.findItem(R.id.action_search);
        mItemView = menu.findItem(R.id.action_view);
        // Hidden until a file is selected; the gallery and files listeners make it visible.
        mItemView.setVisible(false);

        // 2 = audio
        if (mMediaType == MediaHelper.MEDIA_TYPE_AUDIO)
            mItemView.setIcon(R.drawable.ic_hearing);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Up button pops the gallery back to the album list when there is a back-stack entry,
        // and closes the activity otherwise.
        if (item.getItemId() == android.R.id.home)
        {
            FragmentManager fm = getSupportFragmentManager();
            int count = fm.getBackStackEntryCount();
            if (count > 0)
                fm.popBackStack();
            else
                finish();
        }
        else if (item.getItemId() == R.id.action_view)
        {
            openFile(mSelectedMediaFile);
        }

        // Falls through to the superclass for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    private void showAlbum(int mediaType)
    {
        AlbumFragment af = new AlbumFragment();
        Bundle args = new Bundle();
        args.putInt("mediaType", mediaType);
        af.setArguments(args);

        // The listener is attached before the commit, so it is in place before the fragment can
        // report any click.
        attachAlbumItemClick(af);

        getSupportFragmentManager().
                beginTransaction().
                add(R.id.mediaLayout, af, AlbumFragment.TAG).
                commit();

        setMainTitle();
    }

    /**
     * Adds the gallery on top of the album fragment in the same container rather than replacing
     * it, and records the transaction on the back stack so popping it shows the album list again.
     */
    private void showGallery(Album album)
    {
        GalleryFragment gf = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt("mediaType", album.getMediaType());
        args.putLong("albumId", album.getId());
        gf.setArguments(args);

        attachGalleryItemClick(gf);

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener()
        {
            @Override
            public void onBackStackChanged()
            {
                int count = getSupportFragmentManager().getBackStackEntryCount();

                // An empty back stack means the album list is showing again, so the main title
                // returns and the view item and done button go away.
                if (count == 0)
                {
                    setMainTitle();

                    mItemView.setVisible(false);

                    hideDoneButton();
                }
            }
        });
        fm.beginTransaction().
                addToBackStack(GalleryFragment.TAG).
                add(R.id.mediaLayout, gf, GalleryFragment.TAG).
                commit();

        // The album name stays as the title until the back stack empties and the listener above
        // restores the main title.
        setAlbumTitle(album.getName());
    }

    /**
     * The file list is not put on the back stack, so Up from it finishes the activity.
     */
    private void showFiles(int mediaType)
    {
        FilesFragment ff = new FilesFragment();
        Bundle args = new Bundle();
        args.putInt("mediaType", mediaType);
        ff.setArguments(args);

        attachFilesItemClick(ff);

        getSupportFragmentManager().
                beginTransaction().
                add(R.id.mediaLayout, ff, FilesFragment.TAG).
                commit();
    }

    private void attachFilesItemClick(FilesFragment filesFragment)
    {
        filesFragment.setOnItemClickListener(new FilesFragment.OnItemClickListener()
        {
            @Override
            public void onItemClick(MediaFile selectedMediaFile)
            {
                mItemView.setVisible(true);
                showDoneButton();
                mSelectedMediaFile = selectedMediaFile;
            }
        });
    }

    private void attachAlbumItemClick(AlbumFragment albumFragment)
    {
        if (albumFragment != null)
        {
            albumFragment.setOnItemClickListener(new AlbumFragment.OnItemClickListener()
            {
                @Override
                public void onItemClick(Album album)
                {
                    showGallery(album);
                }
            });
        }
    }

    /**
     * Selecting a file here has the same effect as in the file list: it enables the view item,
     * shows the done button and stores the file for done and openFile.
     */
    private void attachGalleryItemClick(GalleryFragment galleryFragment)
    {
        if (galleryFragment != null)
        {
            galleryFragment.setOnItemClickListener(new GalleryFragment.OnItemClickListener()
            {
                @Override
                public void onItemClick(MediaFile selectedMediaFile)
                {
                    mItemView.setVisible(true);
                    showDoneButton();
                    mSelectedMediaFile = selectedMediaFile;
                }
            });
        }
    }

    /**
     * Builds a Uri for the file's data path through FilesUtil and grants read permission on it, so
     * the app that handles ACTION_VIEW for the file's MIME type can open it.
     */
    private void openFile(MediaFile mediaFile)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(mediaFile.getData());

        Uri uri = FilesUtil.getUriForFile(getApplicationContext(), file);
        intent.setDataAndType(uri, mediaFile.getMimeType());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    private void setMainTitle()
    {
        getSupportActionBar().setTitle(LanguageManager.getText("Album"));
    }

    private void setAlbumTitle(String albumName)
    {
        getSupportActionBar().setTitle(albumName);
    }

    /**
     * Only animates when the button is GONE, so later selections do not replay the entry
     * animation; visibility is set at animation start so the animation can be seen.
     */
    private void showDoneButton()
    {
        if (mFabDone.getVisibility() == View.GONE)
        {
            Animation inAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_in);

            inAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    mFabDone.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });

            mFabDone.startAnimation(inAnim);
        }
    }

    /**
     * Visibility changes to GONE only when the exit animation ends, so the button stays on screen
     * while the animation plays.
     */
    private void hideDoneButton()
    {
        if (mFabDone.getVisibility() == View.VISIBLE)
        {
            Animation outAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_out);

            outAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mFabDone.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });

            mFabDone.startAnimation(outAnim);
        }
    }

    /**
     * The result always carries path and size; duration is added only for AudioFile and VideoFile,
     * so an image result has none.
     */
    private void done()
    {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PATH, mSelectedMediaFile.getData());
        intent.putExtra(EXTRA_SIZE, mSelectedMediaFile.getSize());
        if (mSelectedMediaFile instanceof AudioFile)
            intent.putExtra(EXTRA_DURATION, ((AudioFile) mSelectedMediaFile).getDuration());
        else if (mSelectedMediaFile instanceof VideoFile)
            intent.putExtra(EXTRA_DURATION, ((VideoFile) mSelectedMediaFile).getDuration());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
