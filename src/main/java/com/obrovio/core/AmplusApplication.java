package com.obrovio.core;

import android.app.Application;

/**
 * Inicializa la aplicación en cada arranque del proceso. Cuando los permisos ya están concedidos,
 * CoreActivity pasa directamente a Init.run, así que Init.initialize se hace aquí.
 */
public class AmplusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Init.initialize(this);
    }
}
