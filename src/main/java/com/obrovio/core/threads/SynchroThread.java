/*
 * Uploads locally pending entity rows to a remote service one record at a time, either on a
 * repeating background cycle or on demand. The run loop wakes after a configured number of minutes
 * and starts a SendDataThread, while syncSend does the same work on the caller's thread, with an
 * optional login token. Each record is read from the database and trimmed to the columns the
 * current network channel allows. It is then sent with its required binary fields inlined as
 * base64, merged with the server reply and written back, and its optional binary fields follow in
 * separate calls. mToken, mSending and the listener list are shared by these paths, and listeners
 * hear about the start of a send, each settled record, and the stop.
 */
package com.obrovio.core.threads;

import android.content.Context;
import android.util.Log;

import com.obrovio.core.exceptions.SendDataException;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.managers.ApplicationManager;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.EntityManager;
import com.obrovio.core.managers.LanguageManager;
import com.obrovio.core.managers.NetworkManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.core.managers.WebServiceManager;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.core.util.blobs.BlobManager;
import com.obrovio.core.util.blobs.DataBlob;
import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityData;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.entities.FieldVersion;
import com.obrovio.data.services.entities.Filter;
import com.obrovio.data.services.entities.FilterGroup;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.objects.SoapException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLHandshakeException;

public class SynchroThread extends Thread {
	final String TAG = "SynchroThread";
	final int ONE_MINUTE_MS = 60000;
	final int DEFAULT_SEND_SLEEP = ONE_MINUTE_MS;
	
	/**
	 * True while a SendDataThread is between its start and its end; asyncSend reads it to skip
	 * starting another one.
	 */
	boolean mSending = false;
	Context mContext;
	/**
	 * Channel number from NetworkManager, refreshed in sendData before each record is filtered;
	 * getDataToSendByChannel compares each field's channel against it.
	 */
	int mActiveChannel = 1;
	/**
	 * Set at construction and after each cycle's asyncSend returns, which is right after the send
	 * thread starts, not when the send finishes.
	 */
	long mLastSynchroDate = System.currentTimeMillis();
	
	/**
	 * Login token for setDataEntity and setDataEntityOp; while null, those calls go through
	 * ServiceManager instead of the WebServiceManager with a token. syncSend sets it when given
	 * credentials, and the end of each send clears it.
	 */
	SecurityToken mToken = null;
	
	public SynchroThread(Context context) {
		super();
		mContext = context;
	}
	
	public long getLastSynchroDate() {
		return mLastSynchroDate;
	}
	
	/**
	 * Loops until interrupted: an interrupt during sleep throws InterruptedException, which leaves
	 * the loop and logs the end.
	 */
	public void run() {
		Log.d(TAG, "Hilo de ciclo de sincronizaci\u00f3n autom\u00e1tica iniciado");
		AMPLogManager.info("Hilo de sincronizaci\u00f3n autom\u00e1tica iniciado");

		try {
			while(true) {
				Log.d(TAG, "Inicio del ciclo de sincronizaci\u00f3n autom\u00e1tica");
				
				// Frequency is reread from configuration every cycle, so a change applies to the
				// next sleep; a value of 5 gives 5 * 60000 = 300000 ms, computed in long
				// arithmetic.
				long frequency = Global._Config.getSynchronization().getFrequency() * (long) ONE_MINUTE_MS;
				AMPLogManager.info("Ciclo de sincronizaci\u00f3n autom\u00e1tica. Frecuencia: " + frequency);
				
				// Returns at once, so the sleep that follows does not wait for the send to finish.
				asyncSend();
				
				mLastSynchroDate = System.currentTimeMillis();
				
				sleep(frequency);
			}
		}catch(InterruptedException e) {
			Log.d(TAG, "Hilo de sincronizaci\u00f3n autom\u00e1tica finalizado");
			AMPLogManager.info("Hilo de ciclo de sincronizaci\u00f3n autom\u00e1tica finalizado");
		}
	}

	public void asyncSend() {
		// Skips the cycle while an earlier SendDataThread has set mSending and not yet cleared it.
		if (mSending == false) {
			SendDataThread sendDataThread = new SendDataThread();
			sendDataThread.start();
		}
	}

	/**
	 * Runs a whole send on the caller's thread while holding the instance lock, so the background
	 * thread's getAndSendData and event calls wait until it is done. With null credentials no
	 * login happens and mToken keeps its current value. Exceptions from processEntitiesData
	 * propagate, and in that case onStopSend is not reported and mToken is not cleared.
	 */
	public synchronized void syncSend(Credentials credentials) throws SendDataException, TokenException, IOException, SoapException {
		if (credentials != null) {
			mToken = ServiceManager.doLogin(credentials);
		}
		
		AMPLogManager.info("Env\u00edo s\u00edncrono iniciado");
		
		sendOnStartSend();
		processEntitiesData();
		sendOnStopSend();
		mToken = null;
		
		AMPLogManager.info("Env\u00edo s\u00edncrono finalizado");
	}
	
	/**
	 * Same as the other overload but sends only the given entity; a null entity fails with
	 * SendDataException after onStartSend has already been reported.
	 */
	public synchronized void syncSend(Credentials credentials, EntityVersion entity) throws SendDataException, TokenException, IOException, SoapException {
		if (credentials != null) {
			mToken = ServiceManager.doLogin(credentials);
		}
		
		AMPLogManager.info("Env\u00edo s\u00edncrono iniciado");
		
		sendOnStartSend();
		processEntitiesData(entity);
		sendOnStopSend();
		mToken = null;
		
		AMPLogManager.info("Env\u00edo s\u00edncrono finalizado");
	}

	// Changed from the UI thread while the send thread walks it: each walk sees its own copy.
	final CopyOnWriteArrayList<OnSendDataListener> mListeners = new CopyOnWriteArrayList<OnSendDataListener>();

	/**
	 * Null is ignored; duplicates are kept, so a listener added twice receives each event twice.
	 */
	public void addOnSendDataListener(OnSendDataListener listener) {
		if (listener != null) {
			mListeners.add(listener);
		}
	}

	/**
	 * Removes only the first occurrence of the listener.
	 */
	public void removeOnSendDataListener(OnSendDataListener listener) {
		if (listener != null) {
			int index = mListeners.indexOf(listener);
			if (index >= 0) {
				mListeners.remove(index);
			}
		}
	}

	public void removeAllOnSendDataListener() {
		mListeners.clear();
	}

	/**
	 * Background send of every entity; any exception is logged and swallowed, so mSending is still
	 * reset and onStopSend is still reported.
	 */
	private class SendDataThread extends Thread {
		public void run() {
			Log.d("SendDataThread", "Hilo de env\u00edo iniciado.");

			mSending = true;
			try {
				sendOnStartSend();
				processEntitiesData();
			} catch (Exception ex) {
				AMPLogManager.warn(Global.getStackTraceLog("Env\u00edo de datos - Error: " + getErrorMessage(ex), ex));
			}
			// Cleared before the stop event, so a listener reacting to onStopSend can start a new
			// asyncSend.
			mSending = false;
			// Under the lock a synchronous send holds, so its token is not cleared while it sends.
			synchronized (SynchroThread.this) { mToken = null; }
			sendOnStopSend();

			Log.d("SendDataThread", "Hilo de env\u00edo finalizado.");
		}
	}

	/**
	 * Does nothing without a network or with no pending rows. Otherwise it hands every schema
	 * entity to getAndSendData, including entities with nothing pending, which return after their
	 * own count check.
	 */
	private void processEntitiesData() throws SendDataException, TokenException, IOException {
		if (NetworkManager.isNetworkAvailable(mContext)) {
			int dataPendingCount = EntityManager.getDataPendingCount();
			
			if (dataPendingCount > 0) {
				AMPLogManager.info("Inicio del env\u00edo de datos: " + dataPendingCount);
				
				ArrayList<EntityVersion> entities = EntityManager.getEntities();
				if (entities != null) {
					for (EntityVersion entity : entities) {
						getAndSendData(entity);
					}
				}
				
				AMPLogManager.info("Fin del env\u00edo de datos");
			}
		}
	}

	private void processEntitiesData(EntityVersion entity) throws SendDataException, TokenException, IOException {
		if (entity == null) {
			throw new SendDataException(String.format("La entidad no est\u00e1 definida en el esquema"));
		} else {
			getAndSendData(entity);
		}
	}

	/**
	 * Reads and sends one record per pass until as many rows have been read as were pending at the
	 * start, or until a read returns nothing. After a send the offset stays put, so the next read
	 * at that offset is expected to return the following record; after a failure or a false
	 * result, the offset moves past the record. With 3 pending and the second failing, reads
	 * happen at offsets 0, 0 and 1.
	 */
	private synchronized void getAndSendData(EntityVersion entity) throws TokenException, IOException {
		if(entity != null) {
			Log.d("Entidad", "Enviando entidad :" + entity.getName());
			
			DatabaseManager dbManager = Global.getDatabaseManager();
			
			// getDataToSend fills the clone's serialized data with each read, so the entity from
			// EntityManager is left untouched.
			EntityVersion entityLocal = entity.clone();
			
			int dataCount = 0;
			// Offset of the next record to read; it only moves past records that could not be sent
			int offset = 0;
			int toSend = 0;
			
			toSend = EntityManager.getDataPendingCount(entity.getName());
			AMPLogManager.info(String.format("Env\u00edo de datos - Registros a enviar de %s: %d", entity.getName(), toSend));
			if(toSend > 0) {
				int rowCountRead = 0;
				do{
					// Reads at most one row, starting at offset.
					dbManager.getDataToSend(entityLocal, offset, 1);
					dataCount = entityLocal.getXmlDataSerialized() != null
									&& entityLocal.getXmlDataSerialized().getEntity() != null ? entityLocal.getXmlDataSerialized().getEntity().getRows().size() : 0; 
					AMPLogManager.info(String.format("Env\u00edo de datos - Registros le\u00eddos de %s: %d", entity.getName(), dataCount));
					rowCountRead += dataCount;
					if(dataCount > 0) {
						try {
							boolean dataSent = sendData(entityLocal);
							if(dataSent) {
								AMPLogManager.info(String.format("Env\u00edo de datos - Registros enviados de entidad %s  (%d/%d)", entity.getName(), rowCountRead, toSend));
								// In a do-while, continue jumps to the loop condition and skips
								// offset++, so the next read uses the same offset.
								continue;
							}else {
								AMPLogManager.warn(String.format("Env\u00edo de datos - No se ha podido enviar el registro", entity.getName(), rowCountRead, toSend));
							}
						} catch (SendDataException ex) {
							String message = getErrorMessage(ex);
							AMPLogManager.warn("Env\u00edo de datos de " + entityLocal.getName() + ". Registros del " + offset + "al " + (offset + dataCount) + ":" + message);
						} catch (SoapException ex) {
							String message = getErrorMessage(ex);
							AMPLogManager.warn("Env\u00edo de datos de " + entityLocal.getName() + ". Registros del " + offset + "al " + (offset + dataCount) + ":" + message);
						}
						offset++;
					}else {
						AMPLogManager.warn(String.format("Env\u00edo de datos - No se ha podido leer el registro", entity.getName(), rowCountRead, toSend));
						// Stops as soon as a read yields no row, even when fewer than toSend rows
						// have been read.
						break;
					}
				}while(rowCountRead < toSend);
				AMPLogManager.info(String.format("Env\u00edo de datos - Fin del bucle %s: %d %d", entity.getName(), rowCountRead, toSend));
			}
		}
	}
	
	/**
	 * Collects the non-empty values of the row's binary columns, filtered by required as in
	 * getBlobNames. The inner break stops at the first name matching each column. Returns an empty
	 * array, not null, when nothing matches.
	 */
	private String[] getBlobs(EntityVersion entity, EntityRow row, Boolean required) {
		ArrayList<String> blobNames = getBlobNames(entity, required);
		ArrayList<String> blobs = null;
		for (EntityColumn column : row.getColumns()) {
			for (String blobName : blobNames) {
				if (blobName.equals(column.getName())) {
					if (column.getValue().length() > 0) {
						if (blobs == null) {
							blobs = new ArrayList<String>();
						}
						blobs.add(column.getValue());
					}
					break;
				}
			}
		}
		
		if (blobs != null) {
			String[] result = new String[blobs.size()];
			blobs.toArray(result);
			return result;
		} else {
			return new String[0];
		}
	}
	
	private String[] getRequiredBlobs(EntityVersion entity, EntityRow row) {
		return getBlobs(entity, row, Boolean.TRUE);
	}
	
	private String[] getNonRequiredBlobs(EntityVersion entity, EntityRow row) {
		return getBlobs(entity, row, Boolean.FALSE);
	}
	
	private String[] getAllBlobs(EntityVersion entity, EntityRow row) {
		return getBlobs(entity, row, null);
	}
	
	/**
	 * Names of the fields whose type is BINARY: TRUE keeps required fields, FALSE keeps optional
	 * ones, and null keeps all, since any then stays true. With a required BINARY photo and an
	 * optional BINARY signature, FALSE yields only signature.
	 */
	private ArrayList<String> getBlobNames(EntityVersion entity, Boolean required) {
		ArrayList<String> blobNames = new ArrayList<String>();
		boolean any = true;
		for (FieldVersion field : entity.getColumns()) {
			if (required != null) {
				any = required.booleanValue() ? field.isRequired() : !field.isRequired();
			}
			
			if (field.getFieldType().equals("BINARY") && any) {
				blobNames.add(field.getName());
			}
		}
		
		return blobNames;
	}
	
	private ArrayList<String> getRequiredBlobNames(EntityVersion entity) {
		return getBlobNames(entity, Boolean.TRUE);
	}
	
	private ArrayList<String> getNonRequiredBlobNames(EntityVersion entity) {
		return getBlobNames(entity, Boolean.FALSE);
	}
	
	private ArrayList<String> getAllBlobNames(EntityVersion entity) {
		return getBlobNames(entity, null);
	}
	
	/**
	 * Each value is treated as a file path.
	 */
	private void deleteBlobs(String[] blobs) {
		for (String filename : blobs) {
			FilesUtil.deleteFile(filename);
		}
	}
	
	/**
	 * Sends the single row that getAndSendData loaded into entity and returns whether it counts as
	 * sent. If nothing but PK or $ columns survives the empty-value filter, no call is made and
	 * the local row is deleted or updated directly. Otherwise the channel-filtered flat data and
	 * required blobs go in one call, and the reply and PKs are merged into keyRow and saved.
	 * Optional blobs then follow, and the result is canDelete[0]. A null reply returns false.
	 */
	private boolean sendData(EntityVersion entity) throws SendDataException, TokenException, IOException, SoapException {
		EntityRow rowToSend = getDataToSend(entity, entity.getXmlDataSerialized().getEntity().getRowAt(0));
		// Worked out from the full row before any column is stripped or filtered.
		boolean isDelete = (EntityManager.checkIfRowDelete(rowToSend));
		
		boolean dataSent = false;

		if (rowToSend != null && checkIfCanSend(rowToSend, entity.getColumns())) {
			mActiveChannel = NetworkManager.getActiveChannel(mContext);
			Log.d("Canal:", String.valueOf(mActiveChannel));
			
			// One-element array so that callees can clear it; it starts true and is only ever set
			// to false.
			Boolean[] canDelete = { new Boolean(true) };
						
			rowToSend = getDataToSendByChannel(entity, rowToSend, canDelete);
			// A row whose sendable columns were all dropped by the channel raises
			// SendDataException, which getAndSendData logs before moving past the record.
			if (rowToSend != null && checkIfCanSend(rowToSend, entity.getColumns())) {
				
				AMPLogManager.info("Env\u00edo de datos - Enviando datos de entidad: " + entity.getName());
				
				// Read before removeOperationId strips it from the row; sendDataEntity uses it to
				// recognise an operation the server has already applied.
				String operationId = rowToSend.getColumnValue("$operation_id");
				
				EntityManager.removeDeleteField(rowToSend);
				EntityManager.removePKField(rowToSend);
				EntityManager.removeOperationId(rowToSend);
				
				// Row id of the record as read, so every later update targets the same local
				// record.
				int rowId = entity.getXmlDataSerialized().getEntity().getRows().get(0).getRowId();
				EntityRow keyRow = new EntityRow(entity.getName(), rowId);
				
				// Changes rowToSend in place: optional blob columns are moved into blobRow and
				// required ones become base64. This must happen before the clone below, so the
				// sent copy carries base64 and not file paths.
				EntityRow blobRow = separateNonRequiredBlobs(entity, rowToSend);
				
				// Realizamos una copia de la entidad con la fila cortada
				EntityVersion entitySended = entity.clone();
				entitySended.getXmlDataSerialized().getEntity().getRows().clear();
				entitySended.getXmlDataSerialized().getEntity().getRows().add(rowToSend);
				
				EntityData entityReturn = sendDataEntity(entitySended, operationId);
				
				AMPLogManager.info("Env\u00edo de datos - Datos planos y requeridos enviados. Entidad: " + entity.getName());
				
				if (entityReturn != null) {
					// Borramos los blobs de sistema de ficheros
					deleteSentBlobs(entity, entity.getXmlDataSerialized().getEntity().getRows().get(0));
					
					EntityRow sendedRow = entitySended.getXmlDataSerialized().getEntity().getRowAt(0);
					
					AMPLogManager.info("Env\u00edo de datos - Registro enviado: " + sendedRow.toString());
					AMPLogManager.info("Env\u00edo de datos - PK enviada: " + EntityManager.getPKValue(entity, sendedRow));
					
					// Eliminamos los campos que puedan ser de actualización que estan ya en local
					EntityManager.clearUpdateFields(sendedRow);
					
					EntityRow returnRow = entityReturn.getXmlDataSerialized().getEntity().getRowAt(0);
					
					AMPLogManager.info("Env\u00edo de datos - Registro recibido: " + returnRow.toString());
					AMPLogManager.info("Env\u00edo de datos - PK recibida: " + returnRow.getColumnValue("$PK"));
					
					// Runs before clearFields, so for a delete any PK missing from the server reply
					// is taken from the values sent.
					EntityRow pkRow = getPKsRow(entity, sendedRow, returnRow);
					
					// For a delete, sent values are blanked so they write empty columns locally,
					// while the reply and PK values merged after them still apply.
					if(isDelete)	clearFields(sendedRow);
					
					// Later merges set the same column names again, so reply values replace sent
					// ones and pkRow values replace both.
					concatRows(keyRow, sendedRow);
					concatRows(keyRow, returnRow);
					concatRows(keyRow, pkRow);
					
					EntityVersion entityToReturnUpdate = entity.clone();
					entityToReturnUpdate.getXmlDataSerialized().getEntity().clearRows();
					entityToReturnUpdate.getXmlDataSerialized().getEntity().addRow(keyRow);
					
					Log.d("BD", "Actualizaci\u00f3n de datos");
					DatabaseManager dbManager = Global.getDatabaseManager();					
					// Saved before the optional blobs are sent, so the reply data is stored even
					// if a blob send then fails.
					dbManager.insertEntity(entityToReturnUpdate, EntitiesConnector.ActionOperation.UPDATE, true);
					
					AMPLogManager.info("Env\u00edo de datos - Enviando blobs... Entidad: " + entity.getName());
					
					// Adds each blob result to keyRow and clears canDelete[0] when a blob is not
					// sent.
					sendDataBlobEntity(entity, blobRow, pkRow, keyRow, isDelete, canDelete);
					
					AMPLogManager.info("Env\u00edo de datos - Blobs enviados. Entidad: " + entity.getName());
					
					entity.getXmlDataSerialized().getEntity().clearRows();
					entity.getXmlDataSerialized().getEntity().addRow(keyRow);
					
					Log.d("BD", "Actualizaci\u00f3n de datos");
					dbManager.insertEntity(entity, EntitiesConnector.ActionOperation.UPDATE, true);
					
					// A deleted row is removed locally only if no column was dropped by the
					// channel and every optional blob attempted was sent; otherwise it remains for
					// a later cycle.
					if (isDelete){
						if ( canDelete[0] ) {
							AMPLogManager.info("Env\u00edo de datos - Borrado del registro. Entidad: " + entity.getName());
							dbManager.deleteRows(entity);
						}
					}else
						dbManager.insertEntity(entity, EntitiesConnector.ActionOperation.UPDATE, false);
					
					sendOnSendData();
					
					// Returns before the trailing sendOnSendData, so listeners receive one
					// onSendData per record.
					return canDelete[0];
				}

			}else{
				throw new SendDataException("Datos sin enviar debido al canal.");
			}
		}else {
			// Rows with nothing to send are settled locally without calling the server.
			AMPLogManager.info("Env\u00edo de datos - Entidad sin datos: " + entity.getName());
			
			DatabaseManager dbManager = Global.getDatabaseManager(mContext);
			
			EntityVersion entityToDeleted = entity.clone();
			entityToDeleted.getXmlDataSerialized().getEntity().getRows().clear();
			entityToDeleted.getXmlDataSerialized().getEntity().getRows().add(rowToSend);
			
			if (isDelete){
				dbManager.deleteRows(entityToDeleted);
				AMPLogManager.info("Env\u00edo de datos - Borrado del registro. Entidad: " + entity.getName());
			}else {
				dbManager.insertEntity(entityToDeleted, EntitiesConnector.ActionOperation.UPDATE, false);
				AMPLogManager.info("Env\u00edo de datos - Actualizaci\u00f3n RTS. Entidad: " + entity.getName());
			}
				// Counts as sent, so getAndSendData keeps the same offset for the next read.
				dataSent = true;
		}	
		
		if (dataSent) {
			sendOnSendData();
		}
		
		return dataSent;
	}
	
	/**
	 * Deletes only the files of required blobs; files of optional blobs are left.
	 */
	private void deleteSentBlobs(EntityVersion localEntity, EntityRow sentRow) {
		ArrayList<String> requiredBlobNames = getRequiredBlobNames(localEntity);
		for (EntityColumn column : sentRow.getColumns()) {
			if (requiredBlobNames.contains(column.getName()) && column.getValue().length() > 0) {
				FilesUtil.deleteFile(column.getValue());
			}
		}
	}
	
	/**
	 * Fields with a channel below 4 pass when the channel is at or below the active one, unless
	 * the active channel is 6; fields with channel 6 always pass. With active channel 2, fields on
	 * channels 1, 2 and 6 pass and channel 3 is dropped; with active channel 6, only channel-6
	 * fields pass. Columns starting with $ are kept as the same objects, others are copied, and
	 * any dropped column clears canDelete[0].
	 */
	private EntityRow getDataToSendByChannel(EntityVersion entity, EntityRow rowToSend, Boolean[] canDelete) {
		Entity localEntity = entity.getXmlDataSerialized().getEntity();
		ArrayList<String> columnFilteredNames = new ArrayList<String>();
		for (FieldVersion field : entity.getColumns()) {
			if (field.getChannel() < 4 && field.getChannel() <= mActiveChannel) {
				if (!(mActiveChannel == 6)) {
					columnFilteredNames.add(field.getName());
				}
			} else if (field.getChannel() == 6) {
				columnFilteredNames.add(field.getName());
			}
		}
		
		EntityRow result = null;
		if (rowToSend != null && rowToSend.getColumnsSize() > 0) {
			result = new EntityRow(localEntity.getName(), rowToSend.getRowId());
			
			for (EntityColumn column : rowToSend.getColumns()) {
				if (column.getName().startsWith("$")) {
					result.addColumn(column);
				} else {
					if (columnFilteredNames.contains(column.getName())) {
						result.addColumn(new EntityColumn(column.getName(), column.getValue()));
					} else {
						canDelete[0] = false;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Keeps columns starting with $ and drops columns that have no schema field. A value is kept
	 * if it is non-empty or its field type is STRING, STRING_INDEX or CHAR, so an empty value of
	 * any other type is dropped.
	 */
	private EntityRow getDataToSend(EntityVersion entity, EntityRow rowToSend) {
		Entity localEntity = entity.getXmlDataSerialized().getEntity();
		
		EntityRow result = null;
		if (rowToSend != null && rowToSend.getColumnsSize() > 0) {
			result = new EntityRow(localEntity.getName(), rowToSend.getRowId());
			for (EntityColumn column : rowToSend.getColumns()) {
				if (column.getName().startsWith("$")) {
					result.addColumn(column);
				} else {
					String value = column.getValue();
					
					FieldVersion field = entity.getColumnByName(column.getName());
						if ( field != null )
							if ( value.length() > 0 || 
									( value.length() == 0 && field.getFieldType().equals("STRING") || field.getFieldType().equals("STRING_INDEX") || field.getFieldType().equals("CHAR") ))
								result.addColumn(column);
				}
			}
		}
		
		return result;
	}

	/**
	 * Optional blob columns are cloned into the returned row and removed from rowToSend. Required
	 * blob columns whose file exists are replaced in place by base64; an empty or missing path is
	 * left as it is.
	 */
	private EntityRow separateNonRequiredBlobs(EntityVersion entity, EntityRow rowToSend) throws SendDataException {
		ArrayList<String> nonRequiredBlobNames = getNonRequiredBlobNames(entity);
		ArrayList<String> requiredBlobNames = getRequiredBlobNames(entity);
		
		EntityRow result = new EntityRow();
		int index = 0;
		
		ArrayList<Integer> indexesToRemove = new ArrayList<Integer>();
		
		for (EntityColumn column : rowToSend.getColumns()) {
			if (nonRequiredBlobNames.contains(column.getName())) {
				result.addColumn(column.clone());
				column.setValue("");
				
				indexesToRemove.add(Integer.valueOf(index));
			}else{
				if (requiredBlobNames.contains(column.getName())) {		
					 if ( column.getValue().length() > 0 && FilesUtil.exists(column.getValue())) {
							DataBlob blob = new DataBlob();
							try {
								Log.d("Env\u00edo", "Fabricando blob...");
								blob.make(column.getValue());
								
								column.setValue(BlobManager.getBase64FromBlob(blob));
								
								Log.d("Env\u00edo", "Blob fabricado.");
							} catch (IOException e) {
								// The row is not sent without its blob, and the file is kept.
								throw new SendDataException("Fabricaci\u00f3n de blob - Error: " + e.getMessage());
							}
						}
				}
			}
				
			index++;
		}
		
		// Removals are done after the loop to avoid changing the list while iterating. Each
		// removal shifts later columns down by one, so indexes 1 and 3 become removals at 1 and
		// then 3 - 1 = 2.
		int removedCount = 0;
		for (Integer indexToRemove : indexesToRemove) {
			int indexReal = indexToRemove.intValue() - removedCount;
			rowToSend.getColumns().remove(indexReal);
			removedCount++;
		}
		
		return result;
	}
		
	/**
	 * For each optional blob, sends a row built from pkRow plus the file's base64 as a Modified
	 * row, through setDataEntity without an operation id. On success the column becomes empty for
	 * a delete, or goes back to the file path otherwise, and the reply is merged in. On a null
	 * reply or an exception the path is restored and canDelete[0] is cleared. Blobs with an empty
	 * value or a missing file are skipped without touching canDelete.
	 */
	private void sendDataBlobEntity(EntityVersion entity, EntityRow rowToSend, EntityRow pkRow, EntityRow keyRow, boolean isDelete, Boolean[] canDelete) {
		ArrayList<String> blobNames = getNonRequiredBlobNames(entity);
		// A single clone is reused, with its rows and row state reset for each blob.
		EntityVersion entityToSend = entity.clone();
		
		for (String blobName : blobNames) {
			// Cogemos el nombre del fichero del rowToSend
			String filename = rowToSend.getColumnValue(blobName);
			EntityRow rowBlobToSend = getBlobRowToSend(entity, pkRow, rowToSend, blobName);
			if (rowBlobToSend != null && rowBlobToSend.getColumnValue(blobName) != null && rowBlobToSend.getColumnValue(blobName).length() > 0) {
				entityToSend.getXmlDataSerialized().getEntity().getRows().clear();
				entityToSend.getXmlDataSerialized().getEntity().getRows().add(rowBlobToSend);
				entityToSend.getXmlRowState().clear();
				entityToSend.getXmlRowState().add("Modified");
				
				try {
					AMPLogManager.info("Env\u00edo de datos - Enviando blob... Campo: " + blobName);
					
					EntityData entityReturn = setDataEntity(entityToSend);
					if (entityReturn != null) {
						AMPLogManager.info("Env\u00edo de datos - Blob enviado.");
						
						if(isDelete){
							rowBlobToSend.setColumnValue(blobName, "");
						}else{
							rowBlobToSend.setColumnValue(blobName, filename);
						}						

						concatRows(rowBlobToSend, entityReturn.getXmlDataSerialized().getEntity().getRowAt(0));
						EntityManager.clearUpdateFields(rowBlobToSend);
					}else{
						rowBlobToSend.setColumnValue(blobName, filename);	
						canDelete[0] = false;
					}
					
				} catch (Exception e) {
					AMPLogManager.warn("Env\u00edo de datos - Blob - Error: " + getErrorMessage(e));
					rowBlobToSend.setColumnValue(blobName, filename);	
					
					canDelete[0] = false;
				}
				
				// Concatenamos el resultado
				concatRows(keyRow, rowBlobToSend);
			}
		}
	}
	
	/**
	 * Returns null when the column is absent or empty, or when its file does not exist. The row
	 * starts as a clone of PKRow, so it carries the record's keys. The server file name uses the
	 * last path segment: "/a/b/pic.jpg" gives "pic.jpg", and a path with no slash gives
	 * lastIndexOf -1 + 1 = 0, the whole string. If encoding fails, the column is added empty and
	 * the caller's length check skips it.
	 */
	private EntityRow getBlobRowToSend(EntityVersion entity, EntityRow PKRow, EntityRow rowToSend, String blobName) {
		EntityRow result = null;
		
		for (EntityColumn column : rowToSend.getColumns()) {
			if (blobName.equals(column.getName())) {
				String filename = column.getValue(); 
				if (filename.length() > 0 && FilesUtil.exists(filename)) {
					result = PKRow.clone();

					String name = filename.substring(filename.lastIndexOf('/') + 1);
					
					String blobServerFileName = EntityManager.getBlobFileName(entity.getIdentity().getString(), entity.getColumnByName(column.getName()).getIdField().getString(), name, result.getColumnValue("$PK"));
					
					EntityColumn blobColumn = new EntityColumn(column.getName(), "");
					
					// Used only for logging; a failure to read it leaves 0.
					long size = 0;
					try {
						size = FilesUtil.getFileSize(filename, FilesUtil.SIZE_KB);
					} catch (Exception ex) {
					}
					
					try {
						AMPLogManager.info("Env\u00edo de datos - Fabricaci\u00f3n de blob - Tama\u00f1o: " + String.valueOf(size));
						blobColumn.setValue(BlobManager.getBase64FromFile(filename, blobServerFileName));
					} catch (Exception ex) {
						AMPLogManager.warn("Env\u00edo de datos - Fabricaci\u00f3n de blob - Error: " + getErrorMessage(ex));
					}
					
					result.addColumn(blobColumn);
				}
				break;
			}
		}
		
		return result;
	}

	/**
	 * For each PK field, takes the server value, falls back to the sent value, and omits the field
	 * when both are null. $PK is computed from these values when it is missing or empty. The row
	 * uses the reply's table name and row id.
	 */
	private EntityRow getPKsRow(EntityVersion entity, EntityRow sendedRow, EntityRow returnRow) {
		EntityRow pkRow = new EntityRow(returnRow.getTableName(), returnRow.getRowId());
		
		for (FieldVersion field : entity.getColumns()) {
			if (field.isPK()) {
				String returnValue = returnRow.getColumnValue(field.getName());
				if (returnValue == null) {
					String sendedValue = sendedRow.getColumnValue(field.getName());
					
					if (sendedValue != null) {
						pkRow.setColumnValue(field.getName(), sendedValue);
					}
				} else {
					pkRow.setColumnValue(field.getName(), returnValue);
				}
			}
		}
		
		if (pkRow.getColumnValue("$PK") == null || pkRow.getColumnValue("$PK").equals("")) {
			pkRow.addColumn("$PK", EntityManager.getPKValue(entity, pkRow));
		}
		
		return pkRow;
	}
	
	/**
	 * Writes each column of rowToMerge into keyRow by name; only keyRow changes.
	 */
	private void concatRows(EntityRow keyRow, EntityRow rowToMerge) {
		for (EntityColumn column : rowToMerge.getColumns()) {
			keyRow.setColumnValue(column.getName(), column.getValue());
		}
	}
	
	/**
	 * Blanks values but keeps the columns, so concatRows still writes them as empty strings.
	 */
	private void clearFields(EntityRow row){
		for (EntityColumn column : row.getColumns()) {
			column.setValue("");
		}
	}
	
	/**
	 * True as soon as one schema field that is neither PK nor $-prefixed has a column in the row.
	 * For each field, the break stops at the first column with that name. A null row or an empty
	 * field list gives false.
	 */
	private boolean checkIfCanSend(EntityRow rowToSend, ArrayList<FieldVersion> fields) {
		if (rowToSend != null) {
			for (FieldVersion field : fields ) {
				for (EntityColumn column : rowToSend.getColumns()) {
					
					if (column.getName().equals(field.getName())) {
						if (field.isPK() || field.getName().startsWith("$") ) {
							
						} else {
							return true;
						}
						break;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Gathers the default filter of each app on disk whose principal entity has this entity's
	 * name, then checks the first row. Filters in a group run in order and the group stops at the
	 * first failure; the first group that ends with the flag true makes the result true. The flag
	 * carries over between filters and groups, so a missing column or an unrecognised operator
	 * leaves the previous value. Numeric operators parse both sides with Double.parseDouble, which
	 * throws on non-numeric text.
	 */
	private boolean satisfyFilter(EntityVersion entity) {
		if (entity.getXmlDataSerialized() != null && entity.getXmlDataSerialized().getEntity() != null && entity.getXmlDataSerialized().getEntity().getRows() != null && entity.getXmlDataSerialized().getEntity().getRows().size() > 0) {
			ArrayList<FilterGroup> filterGroups = new ArrayList<FilterGroup>();
			
			for (ApplicationVersion app : ApplicationManager.getApplicationsListFromDisk()) {
				app = ApplicationManager.loadAppFromDisk(app.getIdApplication().getValue().toString());
				
				if (app.getSchemaVersion() != null && app.getSchemaVersion().getDefinitionSchema() != null && 
					app.getSchemaVersion().getDefinitionSchema().getPrincipal() != null &&
					app.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity() != null &&
					app.getSchemaVersion().getDefinitionSchema().getPrincipal().getEntity().getName().equals(entity.getName())) {
					filterGroups.add(app.getSchemaVersion().getDefinitionSchema().getPrincipal().getDefaultFilter());
				}
			}
			
			EntityRow row = entity.getXmlDataSerialized().getEntity().getRowAt(0);
			boolean satisfyFilter = false;

			for (FilterGroup filters : filterGroups) {
				for (Filter filter : filters.getFilters()) {
					String valueToCompare = row.getColumnValue(filter.getField());
					
					String filterValue = filter.getValue().toString();
					
					if (valueToCompare == null) continue;
					
					if (filter.getOperator().equals("Distinto")) {
						satisfyFilter = !valueToCompare.equals(filterValue);	
					}else if (filter.getOperator().equals("Igual")) {
						satisfyFilter = valueToCompare.equals(filterValue);
					}else if (filter.getOperator().equals("LIKE")) {
						satisfyFilter = valueToCompare.contains(filterValue);
					}else if (filter.getOperator().equals("Mayor")) {
						satisfyFilter = Double.parseDouble(valueToCompare) > Double.parseDouble(filterValue);
					}else if (filter.getOperator().equals("Mayor_Igual")) {
						satisfyFilter = Double.parseDouble(valueToCompare) >= Double.parseDouble(filterValue);
					}else if (filter.getOperator().equals("Menor")) {
						satisfyFilter = Double.parseDouble(valueToCompare) < Double.parseDouble(filterValue);
					}else if (filter.getOperator().equals("Menor_Igual")) {
						satisfyFilter = Double.parseDouble(valueToCompare) <= Double.parseDouble(filterValue);
					}
					
					if (!satisfyFilter) {
						break;
					}
				}
				
				if (satisfyFilter) {
					break;
				}
			}
			
			return satisfyFilter;
		}
		
		return false;
	}
	
	/**
	 * With a null operation id, the overload below always uses setDataEntity.
	 */
	private EntityData sendDataEntity(EntityVersion entity) throws SoapException, IOException, TokenException {
		return sendDataEntity(entity, null);
	}
	
	/**
	 * The operation-aware call is used only when the backoffice version is at least the one
	 * checked and an id is given. If the server replies that the operation was already done, the
	 * error message is parsed as XML into EntityData and used as the reply, so a record sent again
	 * is settled instead of failing. Any other SOAP error is rethrown.
	 */
	private EntityData sendDataEntity(EntityVersion entity, String operationId) throws SoapException, IOException, TokenException {
		EntityData result;
		if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.2") && operationId != null) {
			try {
				result = setDataEntityOp(entity, operationId);
			} catch (SoapException ex) {
				SoapExceptionHelper.ServiceError serviceError = SoapExceptionHelper.getError(ex);
				
				if (serviceError.getCode() == SoapExceptionHelper.ServiceErrorCode.OperationAlreadyDone.value) {
					AMPLogManager.warn("Operaci\u00f3n duplicada: " + operationId);
					
					Serializer serializerLocal = new Serializer();
					serializerLocal.fromXML(serviceError.getMessage());
					EntityData entityDataLocal = new EntityData();
					entityDataLocal.deserialize(serializerLocal.getPropertyList());
					
					result = entityDataLocal;
				} else {
					throw ex;
				}
			}
		} else {
			result = setDataEntity(entity);
		}
		
		return result;
	}
	
	/**
	 * Uses the token-based WebServiceManager when syncSend has logged in, and ServiceManager
	 * otherwise.
	 */
	private EntityData setDataEntity(EntityVersion entity) throws SoapException, IOException, TokenException {
		if (mToken == null) {
			return ServiceManager.setDataEntityLang(entity, LanguageManager.getId());
		}else {
			return Global.getWebServiceManager().setDataEntityLang(mToken, entity, LanguageManager.getId());
		}
		
	}
	
	/**
	 * For newer backoffice versions it calls saveEntityData, and setDataEntityLangOp otherwise,
	 * with or without the token as in setDataEntity.
	 */
	private EntityData setDataEntityOp(EntityVersion entity, String operationId) throws SoapException, IOException, TokenException {
		if (mToken == null) {
			if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5")) {
				return ServiceManager.saveEntityData(entity, LanguageManager.getId(), operationId);
			}else {
				return ServiceManager.setDataEntityLangOp(entity, LanguageManager.getId(), operationId);

			}
		}else {
			WebServiceManager wService = Global.getWebServiceManager();
			if (Global.isNewerVersionOrEqual(Global.BACKOFFICE_VERSION, "1.14.5")) {
				return wService.saveEntityData(mToken, entity, LanguageManager.getId(), operationId);
			}else {
				return wService.setDataEntityLangOp(mToken, entity, LanguageManager.getId(), operationId);

			}
		}
	}
	
	/**
	 * onStartSend comes once before data is read, onSendData after each settled record, and
	 * onStopSend at the end of a send.
	 */
	public interface OnSendDataListener {
		void onStartSend();
		
		void onSendData();
		
		void onStopSend();
	}
	
	/**
	 * Synchronized on the instance, so calls from the background thread wait for a running
	 * syncSend; listeners run on whichever thread is sending.
	 */
	private synchronized void sendOnStartSend() {
		for (OnSendDataListener listener : mListeners) {
			listener.onStartSend();
		}
	}

	private synchronized void sendOnStopSend() {
		for (OnSendDataListener listener : mListeners) {
			listener.onStopSend();
		}
	}
	
	private synchronized void sendOnSendData() {
		for (OnSendDataListener listener : mListeners) {
			listener.onSendData();
		}
	}
	
	/**
	 * Classes are matched exactly with equals, so IOException subclasses not listed here keep
	 * their own message. Falls back to the class name when the message is null.
	 */
	private String getErrorMessage(Exception ex) {
		String message = ex.getMessage();
		if (SoapExceptionHelper.isSoapException(ex)) {
			message = SoapExceptionHelper.getError((SoapException)ex).getMessage();
		} else if (ex.getClass().equals(SocketTimeoutException.class) || ex.getClass().equals(ConnectException.class)) {
			message = LanguageManager.getText("TimeoutError");
		} else if (ex.getClass().equals(IOException.class)
				|| ex.getClass().equals(FileNotFoundException.class)
		    	|| ex.getClass().equals(UnknownHostException.class)
		    	|| ex.getClass().equals(EOFException.class)){
			message = LanguageManager.getText("EndpointNotFound");
		} else if (ex.getClass().equals(SSLHandshakeException.class)) {
			message = LanguageManager.getText("SSLHandshakeError");
		}
		
		return message == null ? ex.getClass().getName() : message;
	}
}
