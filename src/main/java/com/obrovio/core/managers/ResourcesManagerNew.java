/*
 * Copies the files of an unpacked package into a destination folder chosen by resource type, and
 * records each copied file as a row in the internal database. Each public save method first
 * removes stored rows of the same type that lie under that folder and whose id is missing from the
 * new package. It then copies the entries on a fixed pool of ten threads. Platform entries are
 * renamed from a paths.xml entry, which is then dropped. Language packages keep only their
 * language.xml entries, each placed in a folder named by its language id. Along the way, HTML
 * files get script tags added and __sync.js gets its app id filled in.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.text.TextUtils;

import com.obrovio.core.data.pkg.PkgLanguageResource;
import com.obrovio.core.data.pkg.PkgLanguageResourceUpdate;
import com.obrovio.core.data.pkg.PkgResource;
import com.obrovio.core.data.pkg.PkgResourceUpdate;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.AMPLogger;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.resources.ResourceFile;
import com.obrovio.data.services.resources.ResourceFilesGroup;
import com.obrovio.sqliteprovider.connectors.internal.ResourceRow;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.Serializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Permite administrar los recursos que se cargan a través de los paquetes del servicio.
 */
public class ResourcesManagerNew {


    /**
     * Only entries whose mime equals this exactly are rewritten by insertScriptDependencies.
     */
    private static final String MIME_HTML = "text/html";
    /**
     * Injected just before the closing body tag, after SCRIPT_REQUIRE, unless the page already
     * mentions cordova.js.
     */
    private static final String SCRIPT_CORDOVA = "<script src = \"../../lib/core/vendors/platform/cordova.js\"></script>";
    private static final String SCRIPT_REQUIRE = "<script data-main=\"../../lib/deps\" src = \"../../lib/core/vendors/require-min.js\"></script>";

    /**
     * The constant name is stored as the row type through name(), so renaming a constant stops
     * matching rows that are already stored.
     */
    public enum ResourceType {Platform, Client, Layout, Application, Language}
    private Context mContext;
    /**
     * Entry read by changePlatformResources and removed by removePathsResource before saving, so
     * it is never copied or registered.
     */
    private static final String PATHS_FILENAME = "paths.xml";

    private ResourcesManagerNew(Context context) {
        mContext = context;
    }

    /**
     * Returns a new instance on every call; the context is only used by saveResourceDb.
     */
    public static ResourcesManagerNew getInstance(Context context) {
        return new ResourcesManagerNew(context);
    }

    /**
     * Guarda los recursos en la carpeta data y los registra en la base de datos interna.
     * Cambia el nombre a cada recurso según las rutas contenidas en el xml de paths.
     *
     * @param platformResourcesDir ruta al directorio donde se encuentran los recursos descomprimidos.
     * @param platformResources    paquete con los recursos de la plataforma.
     * @throws FileNotFoundException si no se encuentra el fichero de rutas.
     */
    public boolean savePlatformResources(File platformResourcesDir, PkgResource platformResources) throws FileNotFoundException {
        //Antes de guardar, busca la carpeta correcta del recurso
        changePlatformResources(platformResourcesDir, platformResources);
        // Must run after changePlatformResources, which still needs the paths entry to read the
        // renames.
        removePathsResource(platformResources);

        File resourceDir = new File(Path.getDataDir());
        // Pruning runs before saving, so rows of Platform type under the data folder whose ids are
        // not in the package lose their files first.
        deleteResources(ResourceType.Platform, resourceDir.getPath(), platformResources.getAllIds());
        return saveResourcesOnThreadPool(platformResourcesDir, resourceDir, platformResources.getResourceUpdates(), ResourceType.Platform, 10);
    }

    /**
     * Guarda los recursos en la carpeta de idiomas y los registra en la base de datos interna
     *
     * @param platformResourcesDir ruta al directorio donde se encuentran los recursos descomprimidos.
     * @param languageResources    paquete con los recursos de lenguaje.
     */
    public boolean saveLanguageResources(File platformResourcesDir, PkgLanguageResource languageResources) {
        // Renames the language.xml entries and drops every other entry before anything is deleted
        // or copied.
        changeLanguageResources(languageResources);
        File resourceDir = new File(Path.getLanguageDir());
        deleteResources(ResourceType.Language, resourceDir.getPath(), languageResources.getAllIds());
        return saveResourcesOnThreadPool(platformResourcesDir, resourceDir, languageResources.getResourceUpdates(), ResourceType.Language, 10);
    }

    /**
     * Guarda los recursos en la carpeta client y los registra en la base de datos interna
     *
     * @param platformResourcesDir ruta al directorio donde se encuentran los recursos descomprimidos.
     * @param clientResources      paquete con los recursos del cliente.
     */
    public boolean saveClientResources(File platformResourcesDir, PkgResource clientResources) {
        File resourceDir = new File(Global.getClientDir());
        deleteResources(ResourceType.Client, resourceDir.getPath(), clientResources.getAllIds());
        return saveResourcesOnThreadPool(platformResourcesDir, resourceDir, clientResources.getResourceUpdates(), ResourceType.Client, 10);
    }

    /**
     * Guarda los recursos en la carpeta de la aplicación y los registra en la base de datos interna
     *
     * @param platformResourcesDir ruta al directorio donde se encuentran los recursos descomprimidos.
     * @param idApplication        Identificador de aplicación.
     * @param applicationResources paquete con los recursos de las aplicaciones.
     */
    public boolean saveApplicationResources(File platformResourcesDir, long idApplication, PkgResource applicationResources) {
        // Application and Layout resources share this folder; deleteResources filters by type, so
        // each call prunes only its own rows.
        File resourceDir = new File(Path.getApplicationDir(String.valueOf(idApplication)));
        deleteResources(ResourceType.Application, resourceDir.getPath(), applicationResources.getAllIds());
        return saveResourcesOnThreadPool(platformResourcesDir, resourceDir, applicationResources.getResourceUpdates(), ResourceType.Application, 10);
    }

    /**
     * Guarda los recursos en la carpeta de la aplicación y los registra en la base de datos interna
     *
     * @param platformResourcesDir ruta al directorio donde se encuentran los recursos descomprimidos.
     * @param idApplication        Identificador de aplicación.
     * @param layoutResources   paquete con los recursos de layout de la aplicación.
     */
    public boolean saveLayoutResources(File platformResourcesDir, long idApplication, PkgResource layoutResources) {
        File resourceDir = new File(Path.getApplicationDir(String.valueOf(idApplication)));
        deleteResources(ResourceType.Layout, resourceDir.getPath(), layoutResources.getAllIds());
        return saveResourcesOnThreadPool(platformResourcesDir, resourceDir, layoutResources.getResourceUpdates(), ResourceType.Layout, 10);
    }

    /**
     * Cada hilo guarda un artefacto.
     */
    private boolean saveResourcesOnThreadPool(final File platformResourcesDir, final File resourceDir, final PkgResourceUpdate[] resourceUpdates, final ResourceType type, int maxThreads) {

        // A one-element array lets the anonymous tasks change the flag. Tasks only ever write
        // false, so concurrent writes cannot disagree.
        final boolean[] success = {true};
        // A new pool is made on each call and shut down below; each task copies one entry and then
        // inserts its row.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(maxThreads);
        for (final PkgResourceUpdate resourceUpdate : resourceUpdates) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = saveResourceFile(platformResourcesDir, resourceDir, resourceUpdate);//guarda en la carpeta de destino
                        // A null result means the entry had no path and was skipped; this does not
                        // count as a failure.
                        if (file == null) return;

                        ResourceRow resourceRow = new ResourceRow(resourceUpdate.getId(), file.getAbsolutePath(), type.name());
                        saveResourceDb(resourceRow);//guarda un registro en la base de datos
                    } catch (IOException e) {
                        // Only an IOException, including a path rejected by resolveInside, marks
                        // failure; the other tasks keep running.
                        success[0] = false;
                    }
                }
            });
        }
        // Queued tasks still run after shutdown. The wait below lasts up to 5 minutes before the
        // flag is read; a wait that runs out or is interrupted also makes the result false.
        pool.shutdown();
        try {
            if (!pool.awaitTermination(5, TimeUnit.MINUTES)) success[0] = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            success[0] = false;
        }

        return success[0];
    }

    /**
     * Guarda los elementos uno por uno.
     */
    private boolean saveResources(File platformResourcesDir, File resourceDir, PkgResourceUpdate[] resourceUpdates, ResourceType type) {
        // Same per-entry steps as saveResourcesOnThreadPool, but run in order on the calling
        // thread; one failed entry does not stop the later ones.
        boolean success = true;
        for (PkgResourceUpdate resourceUpdate : resourceUpdates) {
            try {
                File file = saveResourceFile(platformResourcesDir, resourceDir, resourceUpdate);//guarda en la carpeta de destino
                if (file == null) continue;

                ResourceRow resourceRow = new ResourceRow(resourceUpdate.getId(), file.getAbsolutePath(), type.name());
                saveResourceDb(resourceRow);//guarda un registro en la base de datos
            } catch (IOException e) {
                success = false;
            }
        }
        return success;
    }

    private File saveResourceFile(File platformResourcesDir, File resourceDir, PkgResourceUpdate resourceUpdate) throws IOException {

        // Entries with no source path are skipped, and callers treat the null as a skip rather
        // than an error.
        if (resourceUpdate == null || TextUtils.isEmpty(resourceUpdate.getPath())) return null;

        // Backslashes become slashes so that package paths written with either separator resolve
        // under the unpacked folder.
        File fileSource = resolveInside(platformResourcesDir, resourceUpdate.getPath().replace("\\", "/"));
        // The name may hold subfolders, such as a paths.xml rename like "js/" + "app.js", so the
        // parent folder is created next.
        File fileTarget = resolveInside(resourceDir, resourceUpdate.getName());
        File parentDir = fileTarget.getParentFile();
        if (!parentDir.exists()) parentDir.mkdirs();

        if (resourceUpdate.getMime().equals(MIME_HTML)) {
            InputStream dependencies;
            // The source is read fully into memory before the stream closes, so the returned
            // stream no longer depends on the file.
            try (FileInputStream fileInputStream = new FileInputStream(fileSource)) {
                dependencies = insertScriptDependencies(fileInputStream);
            }
            FilesUtil.saveFile(fileTarget, dependencies);
        } else if (resourceUpdate.getName().equals("__sync.js")) {
            // The app id is the last segment of the destination folder's path.
            String appId = resourceDir.getName();
            InputStream changedSyncjs;
            try (FileInputStream fileInputStream = new FileInputStream(fileSource)) {
                changedSyncjs = insertSyncAppId(fileInputStream, appId);
            }
            FilesUtil.saveFile(fileTarget, changedSyncjs);
        } else {
            FilesUtil.copyFile(fileSource, fileTarget);
        }

        return fileTarget;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * A separator is appended so that a base of /data/app1 does not accept /data/app10/x. A name
     * that resolves to the base folder itself is rejected as well.
     */
    private static File resolveInside(File baseDir, String name) throws FileNotFoundException {
        File file = new File(baseDir, name);
        try {
            String basePath = baseDir.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            if (!file.getCanonicalPath().startsWith(basePath))
                throw new FileNotFoundException("Ruta fuera del directorio: " + name);
        } catch (FileNotFoundException e) {
            // Rethrown as is, so the catch below does not wrap our own rejection again.
            throw e;
        } catch (IOException e) {
            // Other I/O errors from canonicalising also surface as FileNotFoundException, which
            // callers already handle as an IOException.
            throw new FileNotFoundException(e.getMessage());
        }
        return file;
    }

    /**
     * Works only on the first closing body tag, and only when it is found after index 0. For
     * "<body></body>", end is 6: the require tag goes in at 6, end moves past it, and the cordova
     * tag goes in right after it, so require always comes first. Each check searches the whole
     * page, so a page that already references a script does not get it a second time. The bytes
     * use the platform default charset.
     */
    private static InputStream insertScriptDependencies(InputStream inputStream) throws IOException {
        String str = IOUtil.streamToString(inputStream);
        StringBuffer stringBuffer = new StringBuffer(str);

        int end = stringBuffer.indexOf("</body>");
        if (end > 0) {
            if (stringBuffer.indexOf("require-min.js") == -1) {
                stringBuffer = stringBuffer.insert(end, SCRIPT_REQUIRE);
                end += SCRIPT_REQUIRE.length();
            }

            if (stringBuffer.indexOf("cordova.js") == -1) {
                stringBuffer = stringBuffer.insert(end, SCRIPT_CORDOVA);
            }
        }

        return new ByteArrayInputStream(stringBuffer.toString().getBytes());
    }

    private static InputStream insertSyncAppId(InputStream inputStream, String appId) throws IOException {
        String str = IOUtil.streamToString(inputStream);
        // A literal replacement, not a regex, of every occurrence of the placeholder.
        str = str.replace("$APP_ID", appId);
        return new ByteArrayInputStream(str.getBytes());
    }

    /**
     * Called concurrently from the pool threads, once for each saved file.
     */
    private void saveResourceDb(ResourceRow resourceRow) {
        Global.getDatabaseManager(mContext).insertResource(resourceRow);
    }

    /**
     * Antes de guardar los recursos, busca la carpeta correcta del recurso
     */
    private void changePlatformResources(File platformResourcesDir, PkgResource platformResources) throws FileNotFoundException {
        // Throws FileNotFoundException when paths.xml is listed but its file is missing or lies
        // outside the folder. It returns null when there is no such entry or parsing fails, and
        // then names stay unchanged.
        ResourceFilesGroup resourceFilesGroup = getResourceFilesGroup(platformResourcesDir, getPathsResource(platformResources));
        if (resourceFilesGroup == null || resourceFilesGroup.getResourceFiles() == null || resourceFilesGroup.getResourceFiles().size() <= 0)
            return;

        PkgResourceUpdate[] resourceUpdates = platformResources.getResourceUpdates();
        for (int i = 0; i < resourceUpdates.length; i++) {
            for (ResourceFile resourceFile : resourceFilesGroup.getResourceFiles()) {
                // Only entries marked for the Android platform apply. The directory and real name
                // are joined with no separator, for example "js/" + "app.js". If several entries
                // match, the last one wins.
                if (resourceFile.getPlatforms().contains("Android") && resourceFile.getResourceName().equals(resourceUpdates[i].getName())) {
                    resourceUpdates[i].setName(resourceFile.getDirectory() + resourceFile.getRealName());
                }
            }
        }
    }

    /**
     * Returns the first entry named paths.xml, or null when there is none.
     */
    private PkgResourceUpdate getPathsResource(PkgResource platformResources) {
        if (platformResources != null && platformResources.getResourceUpdates() != null && platformResources.getResourceUpdates().length > 0) {
            for (PkgResourceUpdate resourceUpdate : platformResources.getResourceUpdates())
                if (resourceUpdate.getName().equals(PATHS_FILENAME)) return resourceUpdate;
        }
        return null;
    }

    private void removePathsResource(PkgResource platformResources) {
        if (platformResources == null || platformResources.getResourceUpdates() == null || platformResources.getResourceUpdates().length <= 0)
            return;

        int index = -1;
        PkgResourceUpdate[] resourceUpdates = platformResources.getResourceUpdates();
        for (int i = 0; i < resourceUpdates.length; i++) {
            if (resourceUpdates[i].getName().equals(PATHS_FILENAME)) {
                index = i;
                break;
            }
        }
        // ArrayUtils.remove returns a new array, so it has to be set back on the package; only the
        // first match is removed.
        if (index >= 0) platformResources.setResourceUpdates(ArrayUtils.remove(resourceUpdates, index));
    }

    private ResourceFilesGroup getResourceFilesGroup(File platformResourcesDir, PkgResourceUpdate resourceUpdate) throws FileNotFoundException {
        if (resourceUpdate == null || TextUtils.isEmpty(resourceUpdate.getPath())) return null;

        // The same containment check as for copying applies to the paths file.
        File fileSource = resolveInside(platformResourcesDir, resourceUpdate.getPath().replace("\\", "/"));
        FileInputStream fileInputStream = new FileInputStream(fileSource);

        ResourceFilesGroup resourceFilesGroup = new ResourceFilesGroup();
        Serializer serializer = new Serializer();
        serializer.fromXML(fileInputStream);
        try {
            fileInputStream.close();
            // If closing or deserialising throws IOException, the method logs and returns null,
            // and the platform save goes on without renames.
            resourceFilesGroup.deserialize(serializer.getPropertyList());
        } catch (IOException e) {
            AMPLogger.warn(e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }

        return resourceFilesGroup;
    }

    private void changeLanguageResources(PkgLanguageResource languageResources) {
        if (languageResources == null || languageResources.getResourceUpdates() == null || languageResources.getResourceUpdates().length <= 0)
            return;

        // Only entries with exactly this name survive; each becomes "<languageId>/language.xml",
        // for example "es/language.xml".
        final String LANG_FILENAME = "language.xml";
        int[] indexes = {};

        PkgLanguageResourceUpdate[] resourceUpdates = languageResources.getResourceUpdates();
        for (int i = 0; i < resourceUpdates.length; i++) {
            if (resourceUpdates[i].getName().equals(LANG_FILENAME)) {
                String name = resourceUpdates[i].getLanguageId() + "/" + resourceUpdates[i].getName();
                resourceUpdates[i].setName(name);
            } else {
                indexes = ArrayUtils.add(indexes, i);
            }
        }

        if (indexes.length > 0) {
            // The unwanted indexes are gathered first and removed in one call, because removing
            // inside the loop would shift the later indexes.
            resourceUpdates = ArrayUtils.removeAll(resourceUpdates, indexes);
            languageResources.setResourceUpdates(resourceUpdates);
        }
    }

    /**
     * Looks only at rows of the given type whose path lies under resourcePath. A row is deleted
     * when its id is absent from ids, so an empty ids array deletes every such row.
     */
    private void deleteResources(ResourceType type, String resourcePath, long[] ids) {
        ArrayList<ResourceRow> resourcesList = getResourcesList(type);

        for (ResourceRow resource : resourcesList) {
            // The trailing separator keeps a sibling folder that shares the prefix, such as app10
            // for app1, from matching.
            if (resource.getPath().startsWith(resourcePath + File.separator)) {
                boolean delete = true;
                for (long id : ids) {
                    if (id == resource.getId()) {
                        delete = false;
                        break;
                    } else
                        delete = true;
                }

                if (delete) {
                    // When the database reports the path as duplicated, the file stays on disk and
                    // only this row is removed.
                    if (!isResourceDuplicated(resource)) {
                        FilesUtil.deleteFile(resource.getPath());
                        // Only platform deletions prune emptied folders.
                        if (type == ResourceType.Platform)
                            deleteEmptyDirectories(new File(resource.getPath()).getParent() + "/");
                    }
                    deleteResourceFromDb(resource);
                    AMPLogManager.info(String.format("Recursos - Borrado de recurso - Id: %d Ruta: %s", resource.getId(), resource.getPath()));
                }
            }
        }
    }

    private ArrayList<ResourceRow> getResourcesList(ResourceType type) {
        ArrayList<ResourceRow> resources = Global.getDatabaseManager().getResourcesList(type.name());
        // Null from the database becomes an empty list, so the loop simply does nothing.
        return resources != null ? resources : new ArrayList<ResourceRow>();
    }

    private void deleteResourceFromDb(ResourceRow resource) {
        // Rows are removed by their path, not by their id.
        Global.getDatabaseManager().deleteResourceByPath(resource.getPath());
    }

    private void saveResourceToDB(ResourceRow resource) {
        Global.getDatabaseManager().insertResource(resource);
    }

    private boolean isResourceDuplicated(ResourceRow resource) {
        return Global.getDatabaseManager().isResourceDuplicated(resource.getPath());
    }

    /**
     * Deletes the folder when it is empty, or when it holds only .nomedia and that file could be
     * deleted. It then repeats on the parent and stops at the first folder that still has content.
     */
    private static void deleteEmptyDirectories(String path) {
        File folder = new File(path);
        if (folder.isDirectory()) {
            String[] files = folder.list();
            boolean empty = files.length == 0;
            if (files.length == 1 && files[0].equals(".nomedia")) {
                String nomedia = new File(path, files[0]).getPath();
                // If deleting .nomedia fails, empty stays false and the folder is kept.
                empty = new File(nomedia).delete();
            }
            if (empty) {
                folder.delete();
                deleteEmptyDirectories(folder.getParent());
            }
        }
    }
}
