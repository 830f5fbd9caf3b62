/*
 * Downloads the user's application definitions and their incremental data packages from the web
 * service and stores them on the device. The synchronous downloadApplications() asks the service
 * which apps the user has and which changed since the stored applications sync date. It saves full
 * definitions for changed apps and for apps not yet in the stored list, then reloads every user
 * app from disk and returns them sorted by id. The asynchronous downloadApplications(list) runs
 * downloadApp for each app on a five-thread pool: it makes sure the app and its tables exist,
 * builds an inspector from stored sync dates, asks for a package URL, downloads and unpacks the
 * package, then saves resources and paged entity data in parallel and records new sync dates.
 * Stage events go to the optional listener, per-app results to OnDownloadCallback, and the end of
 * a batch to OnDownloadCompleteCallback, while mExecutor is shared by the batch, cancelDownload
 * and isRunning.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.data.pkg.PkgEntity;
import com.obrovio.core.data.pkg.PkgEntityResponse;
import com.obrovio.core.data.pkg.PkgResource;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.globals.SystemVariables;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.blobs.DataBlob;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.applications.RelationSchema;
import com.obrovio.data.services.applications.SchemaVersion;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.EntityWork;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.inspector.v2.AppVersionResource;
import com.obrovio.data.services.inspector.v2.ApplicationEntities;
import com.obrovio.data.services.inspector.v2.ApplicationsInspector;
import com.obrovio.data.services.inspector.v2.EntityUpdateInspectorBase;
import com.obrovio.data.services.inspector.v2.FilterVariable;
import com.obrovio.data.services.inspector.v2.LayoutResource;
import com.obrovio.data.services.inspector.v2.ResourcesInspectorGroup;
import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.responses.AppVersionListResponse;
import com.obrovio.webservice.responses.GetUpdateAppVersionListResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.ArrayUtils;

public class ApplicationDownloadManager {
    /**
     * getUserApplicationsFromDate sends this as the starting sync date when no applications sync
     * date is stored, and mUtcSyncDate starts from it.
     */
    static final String MIN_DATE_NET = "1970-01-01T00:00:00";
    Context mContext;
    /**
     * Pool of the current asynchronous batch. It is null before the first batch and after
     * releaseExecutor, and both completion checks in downloadApplications(list) skip onComplete
     * once it is null.
     */
    ThreadPoolExecutor mExecutor;
    /**
     * Set by cancelDownload and cleared at the start of each asynchronous batch. The submit loop
     * reads it only between submissions, so tasks already running are affected only by the
     * shutdownNow interrupt.
     */
    boolean mIsCancelDownload = false;

    /**
     * Stage events for one app, in the order downloadApp sends them: app begin and finish, then
     * get-package begin and finish. The download-package events follow only when a package URL
     * comes back, and the save-data events then arrive from worker threads, one series per entity.
     */
    public interface OnProcessDownloadListener {
        void onBeginDownloadApp(ApplicationVersion applicationVersion);

        void onFinishDownloadApp(ApplicationVersion applicationVersion);

        void onBeginGetPackage(ApplicationVersion applicationVersion);

        void onFinishGetPackage(ApplicationVersion applicationVersion);

        void onBeginDownloadPackage(ApplicationVersion applicationVersion);

        /**
         * porc is a percentage built from downloaded and total bytes, so 512 of 2048 bytes gives
         * 25.0.
         */
        void onProgressDownloadPackage(ApplicationVersion applicationVersion, double porc);

        void onFinishDownloadPackage(ApplicationVersion applicationVersion);

        void onBeginSaveData(ApplicationVersion applicationVersion, EntityVersion entityVersion, int entitiesCount);

        /**
         * registers is the current page's reg count, actualRegister the running total saved for
         * the entity so far, and actualPage the 1-based page number.
         */
        void onSaveData(ApplicationVersion applicationVersion, EntityVersion entityVersion, int entitiesCount, int registers, int actualRegister, int actualPage);

        void onFinishSaveData(ApplicationVersion applicationVersion, EntityVersion entityVersion, int entitiesCount);
    }

    /**
     * Per-app outcome of an asynchronous batch. onError receives whatever downloadApp throws, and
     * onSuccess is sent after all package steps, even when some entity saves failed inside their
     * tasks.
     */
    public interface OnDownloadCallback {
        void onSuccess(ApplicationVersion applicationVersion);

        void onError(ApplicationVersion applicationVersion, Exception ex);
    }

    /**
     * Sent once per asynchronous batch, also straight away when the list is null or empty, but not
     * after cancelDownload has released the pool.
     */
    public interface OnDownloadCompleteCallback {
        void onComplete();
    }

    OnProcessDownloadListener mOnProcessDownloadListener;
    OnDownloadCallback mOnDownloadCallback;
    OnDownloadCompleteCallback mOnDownloadCompleteCallback;

    /**
     * Written with the sync date returned by the service on each synchronous downloadApplications
     * call.
     */
    String mUtcSyncDate = MIN_DATE_NET;

    ApplicationDownloadManager(Context context) {
        mContext = context;
    }

    /**
     * Each call builds a new instance, so listeners, the cancel flag and the pool are never shared
     * between callers.
     */
    public static ApplicationDownloadManager getInstance(Context context) {
        return new ApplicationDownloadManager(context);
    }

    public void setOnProcessDownloadListener(OnProcessDownloadListener listener) {
        mOnProcessDownloadListener = listener;
    }

    public void setOnDownloadCallback(OnDownloadCallback callback) {
        mOnDownloadCallback = callback;
    }

    public void setOnDownloadCompleteCallback(OnDownloadCompleteCallback callback) {
        mOnDownloadCompleteCallback = callback;
    }

    /**
     * Descarga las aplicaciones asociadas al usuario y las devuelve ordenadas por id.
     */
    public ArrayList<ApplicationVersion> downloadApplications() throws SoapException, IOException, TokenException {
        // Filled from ten worker threads, so each add is synchronized on the list itself.
        final ArrayList<ApplicationVersion> apps = new ArrayList<>();
        GetUpdateAppVersionListResponse appsResponse = getUserApplicationsFromDate();
        long[] userAppsIds = appsResponse.getAllAppIds();
        long[] updatesId = appsResponse.getUpdateAppIds();
        mUtcSyncDate = appsResponse.getUtcSyncDate();
        AMPLogManager.info(String.format(Locale.ENGLISH,
                "Aplicaciones - Descarga de aplicaciones. Nº de aplicaciones: %d Actualizadas: %d",
                userAppsIds.length, updatesId.length));

        if (userAppsIds.length > 0) {
            // Saves full definitions one after another on the calling thread, before anything is
            // loaded from disk. Any service or IO error propagates from here and nothing is
            // returned.
            downloadApplications(getAllUpdateIds(userAppsIds, updatesId));

            // Se obtiene la version de la aplicacion cargada de disco
            ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(10);
            // Every user app is loaded back from disk, not only the updated ones, so the result
            // covers the whole list.
            for (final long appId : userAppsIds) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationVersion app = ApplicationManager.loadAppFromDisk(appId);
                        synchronized (apps) {
                            apps.add(app);
                        }
                    }
                });
            }
            // shutdown lets the queued loads finish. The awaitTermination result is not checked,
            // so after five minutes the list holds only the loads that have completed.
            executor.shutdown();
            try {
                executor.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Sorting is needed because the parallel loads add apps in completion order, not in id
            // order.
            reorderApps(apps);
        }

        return apps;
    }

    /**
     * Descarga la lista de aplicaciones de forma asincrona.
     */
    public void downloadApplications(final ArrayList<ApplicationVersion> apps) {
        if (apps != null && apps.size() > 0) {
            // Cleared so that a cancel from an earlier batch does not stop this one after its
            // first submission.
            mIsCancelDownload = false;
            // A new five-thread pool replaces the field for this batch.
            mExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
            // One count per submitted app plus one for this loop until it has submitted them all.
            final AtomicInteger unfinished = new AtomicInteger(1);
            for (int i = 0; i < apps.size(); i++) {
                final ApplicationVersion app = apps.get(i);
                // Counting before execute means a task that finishes at once can never bring the
                // counter to zero before its own count was added.
                unfinished.incrementAndGet();
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A failure in one app is reported through onError and does not stop
                            // the other tasks in the pool.
                            downloadApp(app);
                        } catch (Exception ex) {
                            sendOnError(app, ex);
                        }
                        // The last app to finish, once all are submitted, sends onComplete and
                        // shuts the pool down itself. This relies on every task reaching this
                        // check, which is why errors are caught just above.
                        if (unfinished.decrementAndGet() == 0 && mExecutor != null) {
                            sendOnComplete();
                            releaseExecutor();
                        }
                    }
                });

                // Checked after each submission, so on cancel the remaining apps are never
                // submitted.
                if (mIsCancelDownload) {
                    break;
                }
            }

            // The check runs once all apps have been submitted. A count of zero means every app
            // has already finished, so completion is sent here. Otherwise the last app sends it.
            if (unfinished.decrementAndGet() == 0 && mExecutor != null) {
                sendOnComplete();
                releaseExecutor();
            }
        } else {
            // With nothing to download no pool is created and completion is sent on the calling
            // thread.
            sendOnComplete();
        }
    }

    /**
     * shutdownNow interrupts running tasks and mExecutor becomes null, so neither completion check
     * sends onComplete for the cancelled batch.
     */
    public void cancelDownload() {
        mIsCancelDownload = true;
        releaseExecutor();
    }

    /**
     * Indica si el gestor está ejecutándose.
     */
    public boolean isRunning() {
        // True only while a batch pool exists and has not terminated, so it turns false as soon as
        // releaseExecutor nulls the field.
        return mExecutor != null && !mExecutor.isTerminated();
    }

    /**
     * Linear scan of the ids. It is true when the app's id appears in updatesId and false for an
     * empty array.
     */
    private boolean isUpdated(ApplicationVersion app, long[] updatesId) {
        for (int i = 0; i < updatesId.length; i++) {
            if (app.getIdApplication().getLong() == updatesId[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so that the last finishing task and cancelDownload shut down and null the same
     * pool one at a time. shutdownNow is skipped when the pool is already shut down.
     */
    private synchronized void releaseExecutor() {
        if (mExecutor != null) {
            if (!mExecutor.isShutdown()) {
                mExecutor.shutdownNow();
            }
            mExecutor = null;
        }
    }

    /**
     * Runs on a batch worker thread. It sends the stage events in order and throws to the task
     * wrapper, which turns any failure into onError.
     */
    private void downloadApp(final ApplicationVersion app) throws SoapException, IOException, PackageProcessManager.PackageNotProcessedException, TokenException {
        final long appId = app.getIdApplication().getLong();
        String utcSyncDate;

        sendOnBeginDownloadApp(app);

        // The definition saved on disk takes priority. The passed app is used only for its id and
        // the begin event.
        ApplicationVersion appCache = ApplicationManager.loadAppFromDisk(appId);
        if (appCache == null) {
            appCache = ServiceManager.getFullLastApplicationVersion(appId, Global.AMPLUS_PLATFORM_VERSION);
            // saveApplication also writes entity.xml, the icon and the alias, so a first-time app
            // ends up fully stored before its tables are created.
            saveApplication(appCache);
        }
        final ApplicationVersion finalApp = appCache;

        // Tables for the principal, its children and the masters must exist before any package
        // data is saved into them.
        createAllEntities(finalApp.getSchemaVersion());

        sendOnFinishDownloadApp(finalApp);

        final long appVersionId = finalApp.getIdApplicationVersion().getLong();
        final long layoutId = finalApp.getLayout().getId().getLong();

        //Informacion de las ultimas sincronizaciones de los recursos
        AppVersionResource appVersionResource = null;
        LayoutResource appLayoutVersionResource = null;

        // App-version resources are keyed by the app id with a null layout key, and layout
        // resources by app id plus layout id. Each is sent only when a date was stored, so a first
        // download sends neither.
        String appVersionUtcSyncDate = LastSynchroDateManager.getLastSynchroDateForResources(String.valueOf(appId), null);
        if (appVersionUtcSyncDate != null) {
            // Normalizes the stored date, so 20/12/2016 12:30:00 becomes 2016-12-20T12:30:00
            // before it goes to the service.
            utcSyncDate = convertDateIfNecessary(appVersionUtcSyncDate);
            appVersionResource = new AppVersionResource(appVersionId, utcSyncDate);
        }
        String layoutVersionUtcSyncDate = LastSynchroDateManager.getLastSynchroDateForResources(String.valueOf(appId), String.valueOf(layoutId));
        if (layoutVersionUtcSyncDate != null) {
            utcSyncDate = convertDateIfNecessary(layoutVersionUtcSyncDate);
            appLayoutVersionResource = new LayoutResource(layoutId, utcSyncDate);
        }

        //ResourcesInspectorGroup
        ResourcesInspectorGroup inspectorGroup = new ResourcesInspectorGroup();
        if (appVersionResource != null) {
            inspectorGroup.setAppVersionResources(new AppVersionResource[]{appVersionResource});
        }
        if (appLayoutVersionResource != null) {
            inspectorGroup.setAppLayoutResources(new LayoutResource[]{appLayoutVersionResource});
        }

        // Inspector de las entidades de la aplicacion
        EntityUpdateInspectorBase inspector[] = getEntitiesUpdateInspector(finalApp);

        // AppInspector
        ApplicationEntities appInspector[] = new ApplicationEntities[1];
        appInspector[0] = new ApplicationEntities();
        appInspector[0].setAppId(appId);
        appInspector[0].setEntities(inspector);

        // Variables de sistema usadas en los filtros
        String systemVariables[] = getSystemVariables(finalApp);
        FilterVariable variables[] = new FilterVariable[systemVariables.length];
        for (int i = 0; i < systemVariables.length; i++) {
            String variableName = systemVariables[i];
            // $_AppId is resolved from this app, and every other variable comes from
            // SystemVariables.
            String variableValue = (variableName.equals("$_AppId")) ? SystemVariables.getAppId(finalApp) : SystemVariables.getVariable(variableName);
            variables[i] = new FilterVariable(variableName, variableValue);
        }

        // Inspector de aplicaciones
        ApplicationsInspector appsInspector = new ApplicationsInspector(appInspector, variables, 1000);

        // Obtención del package
        sendOnBeginGetPackage(finalApp);
        AMPLogManager.info(String.format("Inspector %s: %s", finalApp.getName(), appsInspector.toString()));
        // A null or empty URL means there is no package. The download and save steps are skipped
        // and the method goes straight to onSuccess.
        String urlPackage = ServiceManager.getUpdateFileByApp(appsInspector, inspectorGroup, 1, Global.AMPLUS_PLATFORM_VERSION);

        sendOnFinishGetPackage(finalApp);

        if (!TextUtils.isEmpty(urlPackage)) {
            sendOnBeginDownloadPackage(finalApp);

            // Descarga del package
            File tmpDir = new File(Path.getTemporaryDir(), String.valueOf(System.currentTimeMillis()));
            // The progress callback runs during the download and reports a percentage for each
            // chunk.
            File packageFile = FilesUtil.downloadFile(urlPackage, tmpDir.getAbsolutePath(), new FilesUtil.DownloadFileProgress() {
                @Override
                public void onProgress(long downloaded, long total) {
                    double porc = ((downloaded * 100.0f) / total);
                    sendOnProgressDownloadPackage(finalApp, porc);
                }
            });

            sendOnFinishDownloadPackage(finalApp);

            // Descompresion del package
            PackageProcessManager packageProcessManager = PackageProcessManager.getInstance(this.mContext);
            // The package must be unpacked here before getApplicationResources, getLayoutResources
            // and getEntities can read from it.
            packageProcessManager.process(tmpDir, packageFile);

            // Obtencion de recursos
            final PkgResource appVersionResources = packageProcessManager.getApplicationResources(appVersionId);
            final PkgResource layoutResources = packageProcessManager.getLayoutResources(layoutId);

            final ResourcesManagerNew resourcesManager = ResourcesManagerNew.getInstance(this.mContext);
            final File dir = tmpDir;

            //Guardado de recursos
            ThreadPoolExecutor threadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(2);
            if (appVersionResources != null) {
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveAppVersionResources(resourcesManager, appId, appVersionResources, dir);
                    }
                });
            }

            if (layoutResources != null) {
                threadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        saveLayoutResources(resourcesManager, appId, layoutId, layoutResources, dir);
                    }
                });
            }

            // shutdown accepts no new tasks but lets both saves finish. The wait comes after the
            // entity save, so resources and data are stored at the same time.
            threadPool.shutdown();

            //Obtencion de las entidades
            PkgEntity[] entities = packageProcessManager.getEntities();
            if (entities != null) {
                // Blocks until every entity task ends or five minutes pass.
                saveDataOnThreadPool(dir, packageProcessManager, finalApp, entities, 5);
            }

            try {
                // onSuccess is still sent after a timeout or an interrupt here, without checking
                // whether the resource saves completed.
                threadPool.awaitTermination(5, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        sendOnSuccess(finalApp);
    }

    /**
     * Builds one inspector per entity with a stored sync date, in the order principal, children,
     * masters. It returns an empty array when none has a date.
     */
    private EntityUpdateInspectorBase[] getEntitiesUpdateInspector(ApplicationVersion finalApp) {
        EntityUpdateInspectorBase inspector[] = new EntityUpdateInspectorBase[0];

        // Entidades
        DefinitionSchema definitionSchema = finalApp.getSchemaVersion().getDefinitionSchema();

        EntityWork principal = definitionSchema.getPrincipal();
        long appId = finalApp.getIdApplication().getLong();

        String lastSynchroDate = getLastSynchroDateForEntity(appId, principal);
        if (lastSynchroDate != null) {
            EntityUpdateInspectorBase data = getEntityUpdateInspector(definitionSchema, principal, lastSynchroDate);
            // ArrayUtils.add returns a new array one element longer, so the local variable is
            // reassigned.
            inspector = ArrayUtils.add(inspector, data);
        }

        ArrayList<EntityWork> detailEntities = principal.getChildrens();
        for (EntityWork entity : detailEntities) {
            lastSynchroDate = getLastSynchroDateForEntity(appId, entity);
            if (lastSynchroDate != null) {
                EntityUpdateInspectorBase data = getEntityUpdateInspector(definitionSchema, entity, lastSynchroDate);
                inspector = ArrayUtils.add(inspector, data);
            }
        }

        ArrayList<EntityVersion> masters = definitionSchema.getMasters();
        for (EntityVersion master : masters) {
            lastSynchroDate = getLastSynchroDateForEntity(appId, master);
            if (lastSynchroDate != null) {
                EntityUpdateInspectorBase data = getEntityUpdateInspector(definitionSchema, master, lastSynchroDate);
                inspector = ArrayUtils.add(inspector, data);
            }
        }

        return inspector;
    }

    /**
     * Unwraps the EntityWork to its EntityVersion and delegates to the overload below.
     */
    private EntityUpdateInspectorBase getEntityUpdateInspector(DefinitionSchema definitionSchema, EntityWork entitySchema, String lastSynchroDate) {
        EntityVersion entity = entitySchema.getEntity();
        EntityUpdateInspectorBase entityInspector = getEntityUpdateInspector(definitionSchema, entity, lastSynchroDate);
        return entityInspector;
    }

    private EntityUpdateInspectorBase getEntityUpdateInspector(DefinitionSchema definitionSchema, EntityVersion entity, String lastSynchroDate) {
        EntityUpdateInspectorBase entityInspector = new EntityUpdateInspectorBase();
        entityInspector.setId(entity.getIdentity().getLong());
        entityInspector.setVersionId(entity.getIdEntityVersion().getLong());
        entityInspector.setSynchronizationDate(lastSynchroDate);

        // Si la entidad actua como source se envian las PK de sus registros para que haga el filtro
        if (isSourceEntity(definitionSchema, entity)) {
            String pkValues = getInPkValues(entity);
            if (!TextUtils.isEmpty(pkValues)) {
                entityInspector.setRFV(pkValues);
            }
        }

        return entityInspector;
    }

    /**
     * Obtiene la ultima fecha de sincronizacion de una entidad
     */
    private String getLastSynchroDateForEntity(long appId, EntityVersion entity) {
        // Reads the stored date by app id and entity name. The caller leaves the entity out of the
        // inspector when the result is null.
        String lastSyncroDate = LastSynchroDateManager.getLastSynchroDateForEntity(String.valueOf(appId), entity.getName());
        return convertDateIfNecessary(lastSyncroDate);
    }

    /**
     * Obtiene la última fecha de sincronización de una entidad
     */
    private String getLastSynchroDateForEntity(long appId, EntityWork entity) {
        String lastSyncroDate = LastSynchroDateManager.getLastSynchroDateForEntity(String.valueOf(appId), entity.getEntity().getName());
        return convertDateIfNecessary(lastSyncroDate);
    }

    /**
     * The date is written after the files, so the stored resource date refers to files already
     * saved.
     */
    private void saveAppVersionResources(ResourcesManagerNew resourcesManager, long appId, PkgResource appVersionResources, File dir) {
        //Guardado de los ficheros
        resourcesManager.saveApplicationResources(dir, appId, appVersionResources);

        //Guardado de la ultima fecha de sincronización
        String appResourcesUtcSyncDate = appVersionResources.getDate();
        LastSynchroDateManager.saveLastSynchroDateForResources(String.valueOf(appId), null, appResourcesUtcSyncDate);
    }

    private void saveLayoutResources(ResourcesManagerNew resourcesManager, long appId, long layoutId, PkgResource layoutResources, File dir) {
        //Guardado de los ficheros
        resourcesManager.saveLayoutResources(dir, appId, layoutResources);

        //Guardado de la ultima fecha de sincronización
        String layoutResourcesUtcSyncDate = layoutResources.getDate();
        LastSynchroDateManager.saveLastSynchroDateForResources(String.valueOf(appId), String.valueOf(layoutId), layoutResourcesUtcSyncDate);
    }

    /**
     * Saves the data of each package entity on its own task in a pool of threadCount threads, and
     * blocks until all tasks end or five minutes pass.
     */
    private void saveDataOnThreadPool(final File dir, final PackageProcessManager packageProcessManager, final ApplicationVersion finalApp, PkgEntity[] entities, int threadCount) {
        ThreadPoolExecutor executor;
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
        final int entitiesCount = entities.length;

        for (final PkgEntity pkgEntity : entities) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The entity definition comes from the app's schema by the package entity
                        // id, so the tables from createAllEntities are the ones that get filled.
                        final EntityVersion entity = EntityManager.getEntity(pkgEntity.getId(), finalApp.getSchemaVersion());

                        int page = 1, totalOfRegisters = 0;
                        // The package date is taken before paging and stored only after the last
                        // page.
                        String utcSyncDate = pkgEntity.getDate();
                        PkgEntityResponse response;

                        // Guardado de datos
                        sendOnBeginSaveData(finalApp, entity, entitiesCount);
                        // Pages start at 1 and continue until getEntityData returns null. With
                        // data on pages 1 and 2 and null for page 3, two saves run and the loop
                        // stops.
                        do {
                            response = packageProcessManager.getEntityData(pkgEntity.getId(), page);
                            // A page with no rows is skipped but still advances the page number.
                            if (response != null && response.getData() != null && response.getData().getData().length > 0) {
                                totalOfRegisters += EntityManager.savePkgEntityData(dir, finalApp.getIdApplication().getLong(), entity, response);

                                int registers = response.getRegCount();
                                sendOnSaveData(finalApp, entity, entitiesCount, registers, totalOfRegisters, page);
                            }
                            page++;
                        } while (response != null);

                        // Guardado de la fecha de ultima sincronizacion
                        LastSynchroDateManager.saveLastSynchroDateForEntity(finalApp.getIdApplication().getString(), entity.getName(), utcSyncDate);
                        sendOnFinishSaveData(finalApp, entity, entitiesCount);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            executor.execute(r);
        }
        executor.shutdown();

        try {
            executor.awaitTermination(5, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: the icon save clears the icon field before saveAppTodisk, so the stored
     * definition holds no base64 icon.
     */
    private void saveApplication(ApplicationVersion app) {
        String appId = app.getIdApplication().getString();

        // Se guarda la entidad principal en el directorio de la aplicación
        EntityVersion entity = app.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity();
        String appPath = Path.getApplicationDir(appId);
        try {
            // entity.xml holds only the principal entity. A write failure is logged and the save
            // continues.
            FilesManager.saveObjectToFile(appPath, "entity.xml", entity);
        } catch (IOException ex) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado del fichero de entidad en local", ex));
            ex.printStackTrace();
        }

        saveApplicationIcon(app);

        Log.d("Aplicación", "Guardado de aplicación en disco");
        ApplicationManager.saveAppTodisk(app);

        // Se guarda un alias de la aplicación
        ApplicationManager.saveAppAlias(mContext, app);
    }

    private void saveApplicationIcon(ApplicationVersion app) {
        String appId = app.getIdApplication().getValue().toString();
        String icon = app.getIcon();
        // Only a base64-encoded icon is written, as appId.jpg in the client dir, and only when the
        // directory can be created.
        if (icon != null && Base64Helper.isBase64Encoded(icon)) {
            // El icono se guarda como imagen JPG
            DataBlob blobIcon = new DataBlob(appId + ".jpg", icon);
            String path = Global.getClientDir();
            if (FilesUtil.createDirectory(path, false, true)) {
                try {
                    blobIcon.save(path);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // El icono se referencia por el appId mas la extension, no se guarda en base64
        app.setIcon(null);
    }

    /**
     * Clears bindings, schema and layout on the caller's objects in place, so the lists passed in
     * lose those fields, then writes the remaining data as apps.xml.
     */
    private void saveApplicationsList(ArrayList<ApplicationVersion> apps) {
        for (int i = 0; i < apps.size(); i++) {
            apps.get(i).setActionBinding(null);
            apps.get(i).setDataBinding(null);
            apps.get(i).setSchemaVersion(null);
            apps.get(i).setLayout(null);
        }

        String path = Global.getClientDir();

        AppVersionListResponse response = new AppVersionListResponse();
        response.setAppVersions(apps);

        Log.d("Aplicaciones", "Guardado del fichero de aplicaciones en local");
        try {
            FilesManager.saveObjectToFile(path, "apps.xml", response);
        } catch (IOException ex) {
            AMPLogManager.warn(Global.getStackTraceLog("Guardado del fichero de aplicaciones en local", ex));
            ex.printStackTrace();
        }
    }

    /**
     * Creates the principal first, then its children, then the masters, in the same order the
     * inspector uses.
     */
    public void createAllEntities(SchemaVersion schemaVersion) {
        DatabaseManager databaseManager = Global.getDatabaseManager();

        EntityWork principalEntity = schemaVersion.getDefinitionSchema().getPrincipal();
        EntityVersion entity = principalEntity.getEntity();
        databaseManager.createEntity(entity);

        ArrayList<EntityWork> detailEntities = principalEntity.getChildrens();
        for (EntityWork detailEntity : detailEntities) {
            databaseManager.createEntity(detailEntity.getEntity());
        }

        ArrayList<EntityVersion> masters = schemaVersion.getDefinitionSchema().getMasters();
        for (EntityVersion master : masters) {
            databaseManager.createEntity(master);
        }
    }

    /**
     * Each send helper does nothing when no listener is set. Most are called from pool threads, so
     * listeners receive them off the calling thread.
     */
    private void sendOnBeginDownloadApp(ApplicationVersion app) {
        if (mOnProcessDownloadListener != null) {
            mOnProcessDownloadListener.onBeginDownloadApp(app);
        }
    }

    private void sendOnFinishDownloadApp(ApplicationVersion app) {
        if (mOnProcessDownloadListener != null) {
            mOnProcessDownloadListener.onFinishDownloadApp(app);
        }
    }

    private void sendOnBeginGetPackage(ApplicationVersion app) {
        if (mOnProcessDownloadListener != null) {
            mOnProcessDownloadListener.onBeginGetPackage(app);
        }
    }

    private void sendOnFinishGetPackage(ApplicationVersion app) {
        if (mOnProcessDownloadListener != null) {
            mOnProcessDownloadListener.onFinishGetPackage(app);
        }
    }

    private void sendOnBeginDownloadPackage(ApplicationVersion app) {
        if (mOnProcessDownloadListener != null) {
            mOnProcessDownloadListener.onBeginDownloadPackage(app);
        }
    }

    private void sendOnProgressDownloadPackage(ApplicationVersion app, double porc) {
        if (mOnProcessDownloadListener != null) {
            mOnProcessDownloadListener.onProgressDownloadPackage(app, porc);
        }
    }

    private void sendOnFinishDownloadPackage(ApplicationVersion app) {
        if (mOnProcessDownloadListener != null) {
            mOnProcessDownloadListener.onFinishDownloadPackage(app);
        }
    }

    private void sendOnBeginSaveData(ApplicationVersion app, EntityVersion entity, int entitiesCount) {
        if (mOnProcessDownloadListener != null) {
            mOnProcessDownloadListener.onBeginSaveData(app, entity, entitiesCount);
        }
    }

    private void sendOnSaveData(ApplicationVersion app, EntityVersion entity, int entitiesCount, int registers, int actualRegister, int actualPage) {
        if (mOnProcessDownloadListener != null) {
            mOnProcessDownloadListener.onSaveData(app, entity, entitiesCount, registers, actualRegister, actualPage);
        }
    }

    private void sendOnFinishSaveData(ApplicationVersion app, EntityVersion entity, int entitiesCount) {
        if (mOnProcessDownloadListener != null) {
            mOnProcessDownloadListener.onFinishSaveData(app, entity, entitiesCount);
        }
    }

    /**
     * Uses the same callback as sendOnError, and each app receives one of the two from its task.
     */
    private void sendOnSuccess(ApplicationVersion app) {
        if (mOnDownloadCallback != null) {
            mOnDownloadCallback.onSuccess(app);
        }
    }

    private void sendOnError(ApplicationVersion app, Exception ex) {
        if (mOnDownloadCallback != null) {
            mOnDownloadCallback.onError(app, ex);
        }
    }

    /**
     * Called either by the last finishing task or by the submitting thread, whichever brings the
     * counter to zero.
     */
    private void sendOnComplete() {
        if (mOnDownloadCompleteCallback != null) {
            mOnDownloadCompleteCallback.onComplete();
        }
    }

    /**
     * Convierte las fechas en formato 'dd/MM/yyyy HH:mm:ss' o 'dd/MM/yyyy HH:mm:ss.SSS' a formato 'yyyy-MM-ddTHH:mm:ss'
     * En caso de ser otro formato distinto se devuelve el mismo.
     *
     * @param date Fecha a comprobar formato
     * @return Fecha en formato 2017-01-31T00:00:00.000
     */
    private String convertDateIfNecessary(String date) {
        // Both patterns are anchored, so any other format, ISO dates included, is returned
        // unchanged. For example, 20/12/2016 12:30:00.691 becomes 2016-12-20T12:30:00.691.
        if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$", date)) {
            // 20/12/2016 12:30:00
            date = DateTime.convertDateTime(date, "dd/MM/yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss");
        } else if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}\\.\\d{1,3}$", date)) {
            // 20/12/2016 12:30:00.691
            date = DateTime.convertDateTime(date, "dd/MM/yyyy HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSS");
        }

        return date;
    }

    /**
     * Adds to updatesId each user app id that is missing from the stored list and not already in
     * updatesId. With user ids 1,2,3, stored 1 and updates 2, it returns 2,3. When no stored list
     * exists, updatesId is returned as is.
     */
    private long[] getAllUpdateIds(long[] userAppsIds, long[] updatesId) {
        ArrayList<ApplicationVersion> apps = ApplicationManager.getApplicationsListFromDisk();
        if (apps != null && apps.size() > 0) {
            long[] beforeIds = new long[apps.size()];
            for (int i = 0; i < beforeIds.length; i++) {
                beforeIds[i] = apps.get(i).getIdApplication().getLong();
            }
            for (int i = 0; i < userAppsIds.length; i++) {
                boolean exists = false;
                for (int j = 0; j < beforeIds.length; j++) {
                    if (userAppsIds[i] == beforeIds[j]) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    // Si todavia no existe en disco se añade a la lista de actualizaciones
                    exists = false;
                    for (int j = 0; j < updatesId.length; j++) {
                        if (userAppsIds[i] == updatesId[j]) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        // copyOf builds a new array one longer for each added id, so the caller's
                        // array is left as it was.
                        updatesId = Arrays.copyOf(updatesId, updatesId.length + 1);
                        updatesId[updatesId.length - 1] = userAppsIds[i];
                    }
                }
            }
        }

        return updatesId;
    }

    /**
     * Runs sequentially. The first failing app stops the rest, and its exception propagates to the
     * synchronous downloadApplications.
     */
    private void downloadApplications(long[] appIds) throws SoapException, IOException, TokenException {
        for (int i = 0; i < appIds.length; i++) {
            AMPLogManager.info("Aplicaciones - Descarga de la aplicación con id: " + String.valueOf(appIds[i]));
            saveApplication(ServiceManager.getFullLastApplicationVersion(appIds[i], Global.AMPLUS_PLATFORM_VERSION));
        }
    }

    private void reorderApps(ArrayList<ApplicationVersion> apps) {
        Collections.sort(apps, new Comparator<ApplicationVersion>() {
            @Override
            public int compare(ApplicationVersion o1, ApplicationVersion o2) {
                // Ascending by app id.
                return o1.getIdApplication().getLong() > o2.getIdApplication().getLong() ? 1 : -1;
            }
        });
    }

    private GetUpdateAppVersionListResponse getUserApplicationsFromDate() throws TokenException, IOException, SoapException {
        Log.d("Aplicación", "Cargando aplicación");

        // Obtener la fecha de última sincronización
        String lastSynchroDate = LastSynchroDateManager.getLastSynchroDateForApplications();
        // With nothing stored, the epoch date is sent as the starting sync date.
        if (lastSynchroDate == null)
            lastSynchroDate = MIN_DATE_NET;

        AMPLogManager.info("lastSynchroDate: " + lastSynchroDate);

        // The response carries all user app ids, the updated ids and a new sync date, and the
        // synchronous downloadApplications reads all three.
        GetUpdateAppVersionListResponse response = ServiceManager.getUserApplicationsFromDateByPlatform(lastSynchroDate, Global.AMPLUS_PLATFORM_VERSION);

        return response;
    }

    /**
     * Stops at the first relation whose source entity name equals this entity's name.
     */
    private boolean isSourceEntity(DefinitionSchema definitionSchema, EntityVersion entity) {
        boolean isSourceEntity = false;

        ArrayList<RelationSchema> relationSchemaList = definitionSchema.getRelations();
        for (RelationSchema relationSchema : relationSchemaList) {
            if (relationSchema.getSourceEntity().equals(entity.getName())) {
                isSourceEntity = true;
                break;
            }
        }

        return isSourceEntity;
    }

    private String getInPkValues(EntityVersion entity) {
        String values = "";
        DatabaseManager databaseManager = Global.getDatabaseManager(mContext);

        // Returns the entity's primary-key values concatenated by the database manager, and
        // getEntityUpdateInspector skips the result when it is empty.
        values = databaseManager.getPKValuesConcatenated(entity.getName());

        return values;
    }

    /**
     * Collects system-variable names from the default filters of the principal, its children and
     * the masters, in that order. Each name appears only once.
     */
    private String[] getSystemVariables(ApplicationVersion applicationVersion) {
        ArrayList<String> variables = new ArrayList<>();

        DefinitionSchema definitionSchema = applicationVersion.getSchemaVersion().getDefinitionSchema();

        EntityWork principalEntitySchema = definitionSchema.getPrincipal();
        FilterGroup filterGroup = principalEntitySchema.getDefaultFilter();
        if (filterGroup != null) {
            fillSystemVariablesFromFilter(variables, filterGroup);
        }

        ArrayList<EntityWork> detailsEntitySchema = principalEntitySchema.getChildrens();
        for (EntityWork entitySchema : detailsEntitySchema) {
            if (entitySchema.getDefaultFilter() != null) {
                fillSystemVariablesFromFilter(variables, entitySchema.getDefaultFilter());
            }
        }

        ArrayList<EntityVersion> masters = definitionSchema.getMasters();
        for (EntityVersion master : masters) {
            if (master.getDefaultFilter() != null) {
                fillSystemVariablesFromFilter(variables, master.getDefaultFilter());
            }
        }

        String[] array = variables.toArray(new String[variables.size()]);

        return array;
    }

    private void fillSystemVariablesFromFilter(ArrayList<String> variables, FilterGroup filterGroup) {
        // A null group or a null filter list adds nothing. Only values that SystemVariables
        // recognizes and that are not yet listed are added, keeping first-seen order.
        if (filterGroup != null && filterGroup.getFilters() != null) {
            for (Filter filter : filterGroup.getFilters()) {
                String value = filter.getValue();
                if (value != null && SystemVariables.isSystemVariable(value) && !variables.contains(value)) {
                    variables.add(value);
                }
            }
        }
    }


}
