/*
 * Hosts BrowserFragment in a FragmentActivity, with a folder and an optional list of extensions as
 * arguments, and reads the rows its list adapter builds. Folders are listed first, with empty
 * info. Files follow, filtered by extension, with their size as info. Dot-named entries are left
 * out. A tap reports the row's File to the listener. When a folder is empty, or the path is a file
 * rather than a folder, the empty layout is shown. A later loadFiles call must also clear the rows
 * left by the previous folder.
 */
package com.obrovio.core.plugins.global;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obrovio.core.R;
import com.obrovio.core.managers.LanguageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {

    /**
     * Filled by the listener that show installs, one File per tap.
     */
    private final List<File> mClicked = new ArrayList<>();

    @Test
    public void listsFoldersFirstThenFilteredFilesAndReportsTap() throws IOException {
        // The Robolectric application's cache directory gives each test a writable folder.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "docs");
        new File(dir, "b_fotos").mkdirs();
        new File(dir, "A_informes").mkdirs();
        // Dot-named entries, the folder .oculta and the file .h.pdf, must not appear in the list.
        new File(dir, ".oculta").mkdirs();
        write(new File(dir, "z.pdf"), 2048);
        write(new File(dir, "B.pdf"), 100);
        // With the filter "pdf", neither a.PDF nor notas.txt is among the expected rows.
        write(new File(dir, "a.PDF"), 10);
        write(new File(dir, "notas.txt"), 10);
        write(new File(dir, ".h.pdf"), 10);

        BrowserFragment fragment = show(dir, new String[]{"pdf"});

        ListAdapter adapter = fragment.getListAdapter();
        ListView list = fragment.getListView();
        // Rows are folders first, then files, each group by name. Folders have empty info, and
        // sizes read 100 bytes as "100B" and 2048 bytes as "2KB".
        String[][] expected = {{"A_informes", ""}, {"b_fotos", ""}, {"B.pdf", "100B"}, {"z.pdf", "2KB"}};
        assertEquals(expected.length, adapter.getCount());
        for (int i = 0; i < expected.length; i++) {
            // With a null convertView, the adapter builds a fresh row for each position.
            View row = adapter.getView(i, null, list);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.nameText)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.infoText)).getText().toString());
        }
        assertEquals(View.GONE, emptyLayout(fragment).getVisibility());

        // Position 3 is z.pdf. The click goes through the ListView's item click handling to the
        // listener set in show.
        list.performItemClick(adapter.getView(3, null, list), 3, 3);
        assertEquals(1, mClicked.size());
        assertEquals(new File(dir, "z.pdf"), mClicked.get(0));
    }

    @Test
    public void emptyFolderShowsEmptyLayout() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "vacia");
        dir.mkdirs();

        // A null extension list means no filter.
        BrowserFragment fragment = show(dir, null);

        View empty = emptyLayout(fragment);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The text comes from LanguageManager under the key "EmptyGallery".
        assertEquals(LanguageManager.getText("EmptyGallery"), ((TextView) empty.findViewById(R.id.text_empty)).getText().toString());
    }

    @Test
    public void anEmptyFolderAfterAFullOneAndAFolderThatCannotBeListedShowEmptyLayout() throws IOException {
        File full = new File(RuntimeEnvironment.getApplication().getCacheDir(), "llena");
        full.mkdirs();
        write(new File(full, "a.txt"), 10);
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "vacia");
        empty.mkdirs();
        BrowserFragment fragment = show(full, null);

        ListView list = fragment.getListView();
        // Idling runs the layout pass, so the ListView has child views to count.
        shadowOf(Looper.getMainLooper()).idle();
        // With no filter, a.txt gives the single row.
        assertEquals(1, list.getChildCount());
        // The same fragment is reloaded with another folder.
        fragment.loadFiles(empty.getAbsolutePath(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // no row of the previous folder stays on screen
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, emptyLayout(fragment).getVisibility());

        // A file is there but is no folder: it cannot be listed
        fragment.loadFiles(new File(full, "a.txt").getAbsolutePath(), null);
        // Listing a path that is a file falls back to the empty layout.
        assertEquals(View.VISIBLE, emptyLayout(fragment).getVisibility());
    }

    /**
     * Sets the folder and extensions as arguments, installs the tap listener and adds the fragment
     * to a started activity.
     */
    private BrowserFragment show(File dir, String[] extensions) {
        Bundle args = new Bundle();
        args.putString(BrowserFragment.EXTRA_DIR, dir.getAbsolutePath());
        args.putStringArray(BrowserFragment.EXTRA_EXTENSIONS, extensions);
        BrowserFragment fragment = new BrowserFragment();
        fragment.setArguments(args);
        fragment.setOnItemClickListener(new BrowserFragment.OnItemClickListener() {
            @Override
            public void onItemClick(File file) {
                mClicked.add(file);
            }
        });
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow runs the transaction at once, so the fragment's view and adapter exist when
        // show returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, BrowserFragment.TAG).commitNow();
        return fragment;
    }

    private static View emptyLayout(BrowserFragment fragment) {
        // Visibility is checked on the parent of text_empty, the layout that holds the message.
        return (View) fragment.getView().findViewById(R.id.text_empty).getParent();
    }

    /**
     * Writes the given number of zero bytes, so the size shown for the file is known.
     */
    private static void write(File file, int bytes) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[bytes]);
        out.close();
    }
}
