/*
 * Holds an app's package name, icon and label as one entry. Equality and hash code use only the
 * package name, so entries that differ only in icon or label match in sets and maps.
 */
package com.pelriria.home.support;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public final class HomeLauncherDetails implements Serializable {

    /**
     * Transient, so the icon is not serialized and comes back null after deserialization; only the
     * label and package name survive.
     */
    protected transient Drawable icon;
    protected String label;
    private String packageName;

    public HomeLauncherDetails (String packageName, Drawable icon, String label) {
        this.icon = icon;
        this.label = label;
        this.packageName = packageName;
    }

    public Drawable getIcon () {
        return icon;
    }

    public String getLabel () {
        return label;
    }

    public String getPackageName () { return this.packageName; }

    @Override
    public boolean equals (Object obj) {
        boolean flag = true;
        if (this != obj) {
            if (obj instanceof HomeLauncherDetails) {
                HomeLauncherDetails homeLauncherDetails = (HomeLauncherDetails) obj;
                // Null-safe check: two null package names count as equal, while a null and a
                // non-null name do not.
                if (packageName != null ?
                    !packageName.equals(homeLauncherDetails.packageName) :
                    homeLauncherDetails.packageName != null) {
                    flag = false;
                }
                return flag;
            }
            else {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null name, so two null-named entries, which equals treats as equal,
        // share a hash code.
        return packageName != null ? packageName.hashCode() : 0;
    }
}
