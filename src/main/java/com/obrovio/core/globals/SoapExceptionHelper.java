package com.obrovio.core.globals;

import com.obrovio.utils.serializer.Serializer.SerializedNode;
import com.obrovio.webservice.objects.SoapException;

/**
 * Lectura de los errores de servicio que el servidor envía en el detalle de los SOAP Fault:
 * <detail><ServiceError><Code>n</Code><Message>texto</Message></ServiceError></detail>
 */
public class SoapExceptionHelper {

	/**
	 * Códigos de error del servidor
	 */
	public enum ServiceErrorCode {
		ClientNotFound(1),
		IncorrectCredentials(2),
		DeviceNotAuthorized(3),
		EnrollingLimitReached(4),
		OperationAlreadyDone(5);

		public final int value;

		ServiceErrorCode(int value) {
			this.value = value;
		}
	}

	/**
	 * Error de servicio: código y mensaje
	 */
	public static class ServiceError {
		int mCode;
		String mMessage;

		public ServiceError(int code, String message) {
			mCode = code;
			mMessage = message;
		}

		public int getCode() {
			return mCode;
		}

		public String getMessage() {
			return mMessage;
		}
	}

	public static boolean isSoapException(Exception ex) {
		return ex instanceof SoapException;
	}

	/**
	 * Sin detalle ServiceError el código es 0 y el mensaje es el faultstring.
	 */
	public static ServiceError getError(SoapException ex) {
		int code = 0;
		String message = ex.getFault().getFaultString();

		SerializedNode detail = ex.getFault().getDetail();
		if (detail != null && detail.list != null) {
			for (SerializedNode node : detail.list) {
				if ("ServiceError".equals(node.name) && node.list != null) {
					for (SerializedNode item : node.list) {
						if ("Code".equals(item.name) && item.value != null) {
							code = Integer.parseInt(item.value.trim());
						} else if ("Message".equals(item.name)) {
							message = item.value;
						}
					}
				}
			}
		}
		return new ServiceError(code, message);
	}
}
