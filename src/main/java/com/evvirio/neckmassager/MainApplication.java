/*
 * Application entry that registers the FontAwesome and Google Material icon fonts with Iconics,
 * then installs the app-wide crash handler when the process starts.
 */
package com.evvirio.neckmassager;

import androidx.multidex.MultiDexApplication;

import com.evvirio.neckmassager.util.CrashCatchUtil;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;

public class MainApplication extends MultiDexApplication{


    @Override
    public void onCreate() {
        super.onCreate();
        // Iconics is initialised before any font is registered against it.
        Iconics.init(getApplicationContext());
        Iconics.registerFont(FontAwesome.INSTANCE);
        Iconics.registerFont(new GoogleMaterial());
        // Global Application exception handler.
        CrashCatchUtil.getInstance().init(getApplicationContext());
    }
}
