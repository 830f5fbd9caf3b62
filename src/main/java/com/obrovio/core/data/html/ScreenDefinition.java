package com.obrovio.core.data.html;

import com.google.gson.annotations.SerializedName;

/**
 * Login screen sent by the page as JSON: {"components": {...}}.
 */
public class ScreenDefinition {
    @SerializedName("components")
    Components mComponents;

    public ScreenDefinition(){}

    public Components getComponents(){return mComponents;}
}
