package com.obrovio.core;

import com.obrovio.core.activities.CoreActivity;

/**
 * Actividad de arranque (launcher). Global.getMainActivityClass la busca por el nombre
 * <paquete>.MainActivity; todo el comportamiento está en CoreActivity.
 */
public class MainActivity extends CoreActivity {
}
