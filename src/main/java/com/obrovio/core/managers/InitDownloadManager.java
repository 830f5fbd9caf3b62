/*
 * Synchronises three kinds of resources (platform, language and client) with the server.
 * downloadResources builds one inspector per kind carrying its last synchronisation date, asks
 * ServiceManager for the update package URL, downloads it into a new temporary folder and lets
 * PackageProcessManager unpack it. Each resource set present in the package is then saved on its
 * own thread of a three-thread pool, and each save records that set's package date as the new
 * synchronisation date. The calling thread blocks until those tasks end or five minutes pass, then
 * reports success, while any exception from the request, download or unpacking is reported through
 * onError. cancel shuts the pool down from another thread.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.data.Addon;
import com.obrovio.core.data.pkg.PkgLanguageResource;
import com.obrovio.core.data.pkg.PkgResource;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.DeviceUtil;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.inspector.v2.ResourceInspector;
import com.obrovio.data.services.inspector.v2.ResourcesInspectorGroup;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class InitDownloadManager {
    /**
     * Used when no synchronisation date is stored, so the server treats every resource as changed
     * since the start of the epoch.
     */
    private static final String MIN_DATE_NET = "1970-01-01T00:00:00";

    private Context mContext;

    private OnDownloadCallback mOnDownloadCallback;

    /**
     * Created anew on each download that finds a package, and cleared by cancel.
     */
    private ThreadPoolExecutor mExecutor;

    public static InitDownloadManager getInstance(Context context) {
        return new InitDownloadManager(context);
    }

    InitDownloadManager(Context context) {
        mContext = context;
    }

    /**
     * Callback de descarga.
     * @param onDownloadCallback Callback de descarga.
     */
    public void setOnDownloadCallback(OnDownloadCallback onDownloadCallback) {
        this.mOnDownloadCallback = onDownloadCallback;
    }

    /**
     * Proceso de descarga
     */
    public void download() {
        // Runs synchronously, including network access and the wait for the save tasks, so it must
        // be called off the main thread.
        downloadResources();
    }

    /**
     * Cancelación de las descargas.
     */
    public void cancel() {
        // shutdownNow interrupts running save tasks; sets already saved keep their new
        // synchronisation dates, so the next download asks only for what remains.
        if (mExecutor != null) {
            if (!mExecutor.isTerminated()) {
                mExecutor.shutdownNow();
            }
            mExecutor = null;
        }
    }

    private void downloadResources()
    {
        ResourcesInspectorGroup group = new ResourcesInspectorGroup();

        // Each of the three stored dates follows the same path: null falls back to MIN_DATE_NET,
        // otherwise it is normalised by convertDateIfNecessary.
        String lastSynchroDate = LastSynchroDateManager.getLastSynchroDateForAMPlusResources();
        if (lastSynchroDate == null) {
            lastSynchroDate = MIN_DATE_NET;
        } else {
            lastSynchroDate = convertDateIfNecessary(lastSynchroDate);
        }
        ResourceInspector inspector = new ResourceInspector(lastSynchroDate);
        group.setPlatformResources(inspector);

        lastSynchroDate = LastSynchroDateManager.getLastSynchroDateForLanguageResources();
        if (lastSynchroDate == null) {
            lastSynchroDate = MIN_DATE_NET;
        } else {
            lastSynchroDate = convertDateIfNecessary(lastSynchroDate);
        }
        inspector = new ResourceInspector(lastSynchroDate);
        group.setLanguageResources(inspector);

        lastSynchroDate = LastSynchroDateManager
                .getLastSynchroDateForResources(null, null);

        if (lastSynchroDate == null) {
            lastSynchroDate = MIN_DATE_NET;
        } else {
            lastSynchroDate = convertDateIfNecessary(lastSynchroDate);
        }
        inspector = new ResourceInspector(lastSynchroDate);
        group.setClientResources(inspector);

        try {
            // An empty URL means there is nothing to download; the code then goes straight to
            // sendOnSuccess.
            String url = ServiceManager.getUpdateFile(null, group, 1);

            if (!TextUtils.isEmpty(url)) {
                // Naming the folder after the current milliseconds gives each download its own
                // temporary directory.
                File folder = new File(Path.getTemporaryDir(), String.valueOf(System.currentTimeMillis()));

                File fileDownload = FilesUtil.downloadFile(url, folder.getAbsolutePath());

                final PackageProcessManager packageProcessManager = PackageProcessManager.getInstance(mContext);
                packageProcessManager.process(folder, fileDownload);

                final PkgResource pkgResourcePlatform = packageProcessManager.getPlatformResources();
                final PkgLanguageResource pkgResourceLang = packageProcessManager.getLanguageResources();
                final PkgResource pkgResourceClient = packageProcessManager.getClientResources();

                final ResourcesManagerNew resourcesManager = ResourcesManagerNew.getInstance(mContext);

                // Three threads let the three resource sets be saved at the same time, one task
                // each.
                mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(3);

                if (pkgResourcePlatform != null) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The CamScanner download runs on this same thread after the platform
                            // resources are saved, and only when the settings enable it.
                            savePlatformResources(resourcesManager, pkgResourcePlatform, folder);

                            final AppSettingsManager appSettingsManager = AppSettingsManager.getInstance(mContext);
                            if (appSettingsManager.getSettings().isCamScanner()) {
                                downloadCamScanner();
                            }
                        }
                    });
                }

                if (pkgResourceLang != null) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            saveLanguageResources(resourcesManager, pkgResourceLang, folder);
                        }
                    });
                }

                if (pkgResourceClient != null) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            saveClientResources(resourcesManager, pkgResourceClient, folder);
                        }
                    });
                }

                // shutdown accepts no new tasks and lets queued ones finish; sendOnSuccess follows
                // whether they finished or the five-minute wait ran out.
                mExecutor.shutdown();
                mExecutor.awaitTermination(5, TimeUnit.MINUTES);
            }

            // Exceptions thrown inside the pool tasks stay on those threads and do not reach the
            // catch below.
            sendOnSuccess();
        } catch (Exception e) {
            sendOnError(e);
        }
    }

    private void savePlatformResources(ResourcesManagerNew resourcesManager,
                                       PkgResource pkgResource, File folder) {
        // The synchronisation date is saved only after the resources are written; on
        // FileNotFoundException it stays unchanged, so the same set is requested again next time.
        try {
            resourcesManager.savePlatformResources(folder, pkgResource);
            LastSynchroDateManager
                    .saveLastSynchroDateForAMPlusResources(pkgResource.getDate());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void saveLanguageResources(ResourcesManagerNew resourcesManager,
                                       PkgLanguageResource pkgLanguageResource, File folder) {
        // Any exception here ends this task before the date is saved, leaving the previous
        // synchronisation date in place.
        resourcesManager.saveLanguageResources(folder, pkgLanguageResource);
        LastSynchroDateManager
                .saveLastSynchroDateForLanguageResources(pkgLanguageResource.getDate());
    }

    private void saveClientResources(ResourcesManagerNew resourcesManager,
                                     PkgResource pkgClientResource, File folder) {
        resourcesManager.saveClientResources(folder, pkgClientResource);
        LastSynchroDateManager.saveLastSynchroDateForResources(null, null,
                pkgClientResource.getDate());
    }

    private void sendOnSuccess()
    {
        if (mOnDownloadCallback != null)
        {
            mOnDownloadCallback.onSuccess();
        }
    }

    private void sendOnError(Exception e)
    {
        if (mOnDownloadCallback != null)
        {
            mOnDownloadCallback.onError(e);
        }
    }

    /**
     * Rewrites a stored day/month/year date, with or without one to three millisecond digits, into
     * the year-first form with a 'T' separator that MIN_DATE_NET uses. Any other string, such as
     * one already in that form, is returned unchanged.
     */
    private String convertDateIfNecessary(String date)
    {
        if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$", date))
        {
            String formatIn = "dd/MM/yyyy HH:mm:ss";
            String formatOut = "yyyy-MM-dd'T'HH:mm:ss";

            return DateTime.convertDateTime(date, formatIn, formatOut);
        } else if(Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$", date)) {
            String formatIn = "dd/MM/yyyy HH:mm:ss.SSS";
            String formatOut = "yyyy-MM-dd'T'HH:mm:ss.SSS";

            return DateTime.convertDateTime(date, formatIn, formatOut);
        }
        else
        {
            return date;
        }
    }

    /**
     * Descarga cam scanner.
     */
    private void downloadCamScanner() {
        final String url = getCamScannerUrl();
        if (!TextUtils.isEmpty(url)) {
            File folder = new File(Path.getDataDir());
            // The file name keeps its leading slash, and File joins it under the data folder.
            final String fileNameApk = url.substring(url.lastIndexOf("/"));

            final File file = new File(folder, fileNameApk);
            // Downloads only when the APK is missing or the existing file fails the corruption
            // check, so a valid copy is not fetched again.
            if (!file.exists() || (file.exists() && DeviceUtil.isApkFileCorrupted(file))) {
                try {
                    AMPLogManager.info("CamScanner - Inicio de descarga");
                    FilesUtil.downloadFile(url, Path.getDataDir());
                    AMPLogManager.info("CamScanner - Descarga OK");
                } catch (IOException e) {
                    // Download failures are only logged; they do not stop the platform task or
                    // reach the download callback.
                    AMPLogManager.info("CamScanner - Descarga KO: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Obtiene la uri del apk de CamScanner.
     * @return URL del apk de CamScanner.
     */
    private String getCamScannerUrl() {
        // Stays empty when no CamScanner addon is registered, which makes downloadCamScanner skip
        // the download.
        String url = "";

        final Addon addonCamScanner = AddonsManager.getAddonByName("CamScanner");
        if (addonCamScanner != null) {
            url = addonCamScanner.getUrl();
        }

        return url;
    }

    public interface OnDownloadCallback {
        void onSuccess();

        void onError(Exception e);
    }
}
