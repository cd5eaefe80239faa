/*
 * Turns an icon name into a drawable id from this app's package, falling back to R.drawable.icon
 * for a null, empty or unknown name.
 */
package com.fw.gps.util;

import android.content.Context;

import com.fw.whze.R;

public class IconResolver {
    public int getIconResId(Context context, String iconName) {
        int iconResId = R.drawable.icon;
        if (iconName != null && iconName.length() > 0) {
            // The name is lowercased first, so "Car" looks up car; getIdentifier returns 0 when
            // nothing matches.
            iconResId = context.getResources().getIdentifier(iconName.toLowerCase(), "drawable", context.getPackageName());
            if (iconResId == 0) {
                iconResId = R.drawable.icon;
            }
        }
        return iconResId;
    }
}
