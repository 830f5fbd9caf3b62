package com.obrovio.core;

import android.app.Application;

/**
 * Inicializa la aplicación en cada arranque del proceso, también cuando lo arranca un servicio sin
 * pantalla. CoreActivity vuelve a inicializarla al abrirse.
 */
public class AmplusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Init.initialize(this);
    }
}
