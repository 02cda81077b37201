package com.melrilor.sandpatternsfree;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * The master application class.
 */
public class App extends Application {

    /**
     * The master instance of this class, a singleton.
     */
    private static App instance;

    /**
     * Gets the singleton instance.
     * @return The master instance of this class
     */
    public static App getInstance() {
        // Null until App.onCreate has run. Callers such as the SandSimulation constructor depend
        // on the application having been created first.
        return instance;
    }

    /**
     * Loads a bitmap from an asset.
     * @param assetPath The asset path
     * @return The newly created bitmap
     */
    public Bitmap loadAsset(String assetPath) {

        // Stays null when the asset cannot be opened, and BitmapFactory also gives null for
        // undecodable data, so callers must handle a null result.
        Bitmap bmp = null;
        AssetManager assetMgr = getAssets();

        try {

            InputStream stream = assetMgr.open(assetPath);
            bmp = BitmapFactory.decodeStream(stream);
            stream.close();

        } catch (IOException e) {

            e.printStackTrace();

        }

        return bmp;

    }

    /**
     * Gets the screen size.
     * @return The size of the screen
     */
    public Point getScreenSize() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);

        int officialWidth = displayMetrics.widthPixels;
        int officialHeight = displayMetrics.heightPixels;

        // Always reports landscape with the longer side as width, so 480x800 metrics become
        // 800x480 whatever the current orientation.
        if (officialWidth < officialHeight) {
            int flip = officialWidth;
            officialWidth = officialHeight;
            officialHeight = flip;
        }

        return new Point(officialWidth, officialHeight);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so getInstance is set by the time
        // activities use it.
        instance = this;
    }

}
