package com.obrovio.zxing;

/**
 * Pantalla de escaneo de códigos (acción "com.obrovio.zxing.SCAN"). Todo el trabajo (cámara,
 * decodificación, permiso) lo hace la de zxing-android-embedded: al leer un código termina con
 * RESULT_OK y el texto en el extra "SCAN_RESULT"; atrás termina con RESULT_CANCELED.
 */
public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
