/*
 * Shows a list of pending application downloads that the back key cannot close, and keeps it in
 * step with progress broadcasts until the work ends. The items come from the parcelable array in
 * the launching intent's DownloadItems extra and back a DownloadAdapter; two local broadcast
 * receivers then share mItems and mCurrentIndex. An update broadcast either advances mCurrentIndex
 * (nextApp) or changes the progress and description of one item and refreshes the list. A close
 * broadcast, or advancing past the last item, calls finish, which unregisters both receivers,
 * pauses for a second and leaves with a slide animation.
 */
package com.obrovio.core.activities;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obrovio.core.R;
import com.obrovio.core.activities.Common.Actions;
import com.obrovio.core.activities.Common.Extras;
import com.obrovio.core.adapter.items.DownloadItem;
import com.obrovio.core.adapters.DownloadAdapter;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.utils.LocaleHelper;

public class DownloadApplicationsActivity extends ListActivity {

    DownloadAdapter mAdapter;
    DownloadItem[] mItems;
    /**
     * Index of the item that updates without an appId apply to. Each nextApp broadcast adds one;
     * with three items, the third nextApp makes it 3, which is not below mItems.length, so the
     * screen finishes.
     */
    int mCurrentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.download_list);

        setTitle(LanguageManager.getText("DownloadApplicationsTitle"));

        // The receiver below changes these same item objects and then notifies the adapter.
        mItems = DownloadItem.toArray(getIntent().getParcelableArrayExtra("DownloadItems"));
        mAdapter = new DownloadAdapter(this, mItems);

        setListAdapter(mAdapter);

        // Both receivers are unregistered in finish(), and in onDestroy for a screen destroyed
        // without finishing (a rotation).
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateDownloadItemReceiver,
                new IntentFilter(Common.Actions.ACTION_UPDATE_ITEM));
        LocalBroadcastManager.getInstance(this).registerReceiver(mCloseReceiver, new IntentFilter(Actions.ACTION_CLOSE));

        Log.d("DownloadApplications", "onCreate");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateDownloadItemReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseReceiver);
        super.onDestroy();
    }

    /**
     * Leaving out super keeps the screen open until a close broadcast or the last nextApp
     * broadcast finishes it.
     */
    @Override
    public void onBackPressed() {
        // back presses are ignored
    }

    private final BroadcastReceiver mUpdateDownloadItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // getExtras() must not be null here. Missing keys read as 0, null or false, and appId
            // defaults to 0, which means no specific app.
            int progress = intent.getExtras().getInt(Extras.EXTRA_PROGRESS);
            String description = intent.getExtras().getString(Extras.EXTRA_DESCRIPTION);
            boolean bNextApp = intent.getExtras().getBoolean(Extras.EXTRA_NEXT_APP);
            long appId = intent.getExtras().getLong(Extras.EXTRA_APP_ID, 0);

            // A nextApp broadcast only moves to the next item; any progress or description it
            // carries is ignored.
            if (bNextApp) {
                mCurrentIndex++;

                if (mCurrentIndex >= mItems.length) {
                    DownloadApplicationsActivity.this.finish();
                }
                return;
            }

            int currentIndex = mCurrentIndex;
            // A positive appId targets that item instead of the current one. An id not in the list
            // yields -1, and the check below then drops the update.
            if (appId > 0) {
                currentIndex = getItemIndexByAppId(appId);
            }

            if (currentIndex >= 0) {
                DownloadItem item = mItems[currentIndex];
                // A negative progress leaves progress untouched but still lets a description
                // through.
                if (progress >= 0) {
                    // For example, progress 10 with appId 0 calls incrementProgress(10) on
                    // mItems[mCurrentIndex], while progress 10 with appId 7 calls setProgress(10)
                    // on the item whose getAppId() is 7.
                    if (appId == 0) {
                        item.incrementProgress(progress);
                    } else {
                        item.setProgress(progress);
                    }
                }
                if (description != null) {
                    item.setDescription(description);
                }

                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Linear scan that returns the first item whose id matches, so with duplicate ids the later
     * items never get targeted updates. Returns -1 when nothing matches.
     */
    private int getItemIndexByAppId(long appId) {
        for (int i = 0; i < mItems.length; i++) {
            if (mItems[i].getAppId() == appId) {
                return i;
            }
        }

        return -1;
    }

    private final BroadcastReceiver mCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadApplicationsActivity.this.finish();
            Log.d("DownloadApplications", "mCloseReceiver");
        }
    };

    @Override
    public void finish() {
        // Unregistering before the pause keeps further update or close broadcasts from reaching a
        // closing screen. onDestroy unregisters again.
        LocalBroadcastManager.getInstance(DownloadApplicationsActivity.this).unregisterReceiver(mUpdateDownloadItemReceiver);
        LocalBroadcastManager.getInstance(DownloadApplicationsActivity.this).unregisterReceiver(mCloseReceiver);

        try {
            // Holds the calling thread for one second before closing; an interrupt just cuts the
            // wait short.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        super.finish();
        // Called after super.finish so the slide animations replace the default exit transition.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }
}
