package com.obrovio.core.cordova.engine;

import android.content.Context;
import android.view.KeyEvent;

import org.apache.cordova.engine.SystemWebView;

/**
 * WebView de AmplusActivity. SystemWebView entrega la tecla "atrás" al historial de Cordova antes
 * que al OnKeyListener; aquí la recibe primero el OnKeyListener que asigna AmplusActivity, que
 * gestiona la pila de páginas.
 */
public class MyWebView extends SystemWebView {

    private OnKeyListener mOnKeyListener;

    public MyWebView(Context context) {
        super(context);
    }

    @Override
    public void setOnKeyListener(OnKeyListener listener) {
        mOnKeyListener = listener;
        super.setOnKeyListener(listener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mOnKeyListener != null
                && mOnKeyListener.onKey(this, event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
