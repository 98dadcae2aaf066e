/*
 * Pairs an Android ComponentName with a Drawable icon, both set once in the constructor and
 * exposed through getters only; neither value is checked for null.
 */
package com.pelriria.framework.support;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

public class ComponentNameWithIcon {

    private Drawable icon;
    private ComponentName componentName;

    public ComponentNameWithIcon(ComponentName componentName, Drawable icon){
        this.icon = icon;
        this.componentName = componentName;
    }

    public ComponentName getComponentName() {
        return componentName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
