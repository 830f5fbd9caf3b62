package com.obrovio.core.managers;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.obrovio.core.data.pkg.PkgEntity;
import com.obrovio.core.data.pkg.PkgEntityResponse;
import com.obrovio.core.data.pkg.PkgLanguageResource;
import com.obrovio.core.data.pkg.PkgResource;
import com.obrovio.utils.IOUtil;
import com.obrovio.utils.serializer.JsonHelper;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Paquete de actualización del servidor: un zip que se descomprime en la carpeta de trabajo. Todo
 * va dentro de una carpeta propia del paquete (<paquete>/), así dos paquetes descomprimidos en la
 * misma carpeta de trabajo no se pisan:
 * - <paquete>/package.json: los grupos de recursos (platform, language, client; applications y
 *   layouts por id, cada uno {id, resources}) y las entidades con datos (entities: [{id, date}]).
 * - <paquete>/entities/<id entidad>/<página>.json: una página de datos (PkgEntityResponse), desde 1.
 * - los ficheros de los recursos, en la ruta (path, relativa a la carpeta de trabajo) de cada uno.
 */
public class PackageProcessManager {

	private static final String MANIFEST_FILE = "package.json";
	private static final String ENTITIES_DIR = "entities";

	private File mDir;
	private PkgManifest mManifest;

	private PackageProcessManager() {
	}

	/**
	 * Un objeto nuevo en cada llamada: cada descarga procesa su propio paquete.
	 */
	public static PackageProcessManager getInstance(Context context) {
		return new PackageProcessManager();
	}

	/**
	 * Descomprime el paquete en workDir y lee su contenido.
	 */
	public void process(File workDir, File packageFile) throws PackageNotProcessedException {
		try {
			File manifest = unzip(packageFile, workDir);
			if (manifest == null) {
				throw new PackageNotProcessedException("Paquete sin " + MANIFEST_FILE + ": " + packageFile.getName());
			}
			mManifest = JsonHelper.fromJson(IOUtil.streamToString(new FileInputStream(manifest)), PkgManifest.class);
			if (mManifest == null) {
				throw new PackageNotProcessedException("Paquete vacío: " + packageFile.getName());
			}
			mDir = manifest.getParentFile();
		} catch (IOException | RuntimeException e) {
			throw new PackageNotProcessedException("Paquete no válido: " + packageFile.getName() + " " + e.getMessage());
		}
		AMPLogManager.info("Paquetes - Procesado el paquete " + packageFile.getName());
	}

	public PkgResource getPlatformResources() {
		return mManifest.mPlatform;
	}

	public PkgLanguageResource getLanguageResources() {
		return mManifest.mLanguage;
	}

	public PkgResource getClientResources() {
		return mManifest.mClient;
	}

	/**
	 * Recursos de la versión de aplicación, o null si el paquete no los trae.
	 */
	public PkgResource getApplicationResources(long appVersionId) {
		return findResources(mManifest.mApplications, appVersionId);
	}

	/**
	 * Recursos del layout, o null si el paquete no los trae.
	 */
	public PkgResource getLayoutResources(long layoutId) {
		return findResources(mManifest.mLayouts, layoutId);
	}

	public PkgEntity[] getEntities() {
		return mManifest.mEntities;
	}

	/**
	 * Página (desde 1) de los datos de la entidad, o null cuando no hay más páginas.
	 */
	public PkgEntityResponse getEntityData(long entityId, int page) throws IOException {
		File file = new File(mDir, ENTITIES_DIR + "/" + entityId + "/" + page + ".json");
		if (!file.isFile()) {
			return null;
		}
		return JsonHelper.fromJson(IOUtil.streamToString(new FileInputStream(file)), PkgEntityResponse.class);
	}

	private static PkgResource findResources(PkgOwnerResource[] list, long id) {
		if (list != null) {
			for (PkgOwnerResource item : list) {
				if (item.mId == id) {
					return item.mResources;
				}
			}
		}
		return null;
	}

	/**
	 * Extrae cada entrada en dir y devuelve el package.json extraído (null si no lo hay); una
	 * entrada que sale de dir ("../") invalida el paquete.
	 */
	private static File unzip(File zip, File dir) throws IOException, PackageNotProcessedException {
		String basePath = dir.getCanonicalPath() + File.separator;
		File manifest = null;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				if (!file.getCanonicalPath().startsWith(basePath)) {
					throw new PackageNotProcessedException("Ruta fuera del directorio: " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// package.json en la raíz del zip o en la carpeta del paquete
				String name = entry.getName();
				if (name.equals(MANIFEST_FILE) || name.indexOf('/') == name.length() - MANIFEST_FILE.length() - 1 && name.endsWith("/" + MANIFEST_FILE)) {
					manifest = file;
				}
				file.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(file);
				try {
					IOUtils.copy(zis, os);
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
		return manifest;
	}

	/**
	 * package.json
	 */
	static class PkgManifest {
		@SerializedName("platform")
		PkgResource mPlatform;

		@SerializedName("language")
		PkgLanguageResource mLanguage;

		@SerializedName("client")
		PkgResource mClient;

		@SerializedName("applications")
		PkgOwnerResource[] mApplications;

		@SerializedName("layouts")
		PkgOwnerResource[] mLayouts;

		@SerializedName("entities")
		PkgEntity[] mEntities;
	}

	/**
	 * Recursos de una versión de aplicación o de un layout (id).
	 */
	static class PkgOwnerResource {
		@SerializedName("id")
		long mId;

		@SerializedName("resources")
		PkgResource mResources;
	}

	public static class PackageNotProcessedException extends Exception {
		public PackageNotProcessedException(String message) {
			super(message);
		}
	}
}
