/*
 * Plays the operating system's part around the app in Robolectric tests. It clears the app's
 * singletons and the shared-preferences cache to mimic a process start, and builds an in-memory
 * SQLite media provider. It also drives SandView's surface callbacks and touches, and writes image
 * files. Tests seed the provider with addPhoto and addTrack, and the app's queries then reach the
 * images or audio table by URI path. waitFor polls because the render thread runs on its own, and
 * the MediaScanner shadow answers every scan at once on the calling thread.
 */
package com.melrilor.sandpatternsfree;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's and the system's part in the tests: a fresh process, the media provider, the media
 * scanner, the surface and the touch screen. None of it stands in for the app's own code.
 */
final class Device {

    private Device() {
    }

    /**
     * A new process: the app's singletons are gone, and every media file can be played.
     */
    static void startProcess() {
        // Nulls the static instance fields, so no singleton survives from an earlier test in the
        // same JVM.
        ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
        // Every data source reports a 60000 ms duration and a 0 ms preparation delay, so any path
        // given to MediaPlayer prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Restarts the app's process: stored preferences are read again from their file.
     */
    static void restartProcess() {
        // ContextImpl is loaded by name because it is a hidden framework class. Nulling its
        // sSharedPrefsCache forces SharedPreferences to be rebuilt from their file.
        ReflectionHelpers.setStaticField(
                ReflectionHelpers.loadClass(Device.class.getClassLoader(), "android.app.ContextImpl"),
                "sSharedPrefsCache", null);
        startProcess();
    }

    /**
     * Installs the device's media provider, backed by SQLite like the real one.
     */
    static MediaProvider media() {
        return Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
    }

    static SandView sandView(Activity gameplay) {
        // Relies on the layout order: index 0 of the layout root is the SandView, and index 1 is
        // the ad view.
        return (SandView) content(gameplay).getChildAt(0);
    }

    static View adView(Activity gameplay) {
        return content(gameplay).getChildAt(1);
    }

    private static ViewGroup content(Activity activity) {
        // android.R.id.content is the frame the activity's layout is placed in, and its first
        // child is the layout root.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void createSurface(SandView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Calls every registered callback in turn, as the platform does when a surface appears;
        // destroySurface does the same for its removal.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    static void destroySurface(SandView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    static void tap(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point, dispatched straight to the view, make a
        // single tap with metaState 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Waits for the render thread to bring something about.
     */
    static void waitFor(String what, long seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000;
        // Polls every 50 ms until the condition holds or the deadline passes. It then checks once
        // more, so a timeout fails with the message what.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Writes a one-colour picture file, as a camera would.
     */
    static String photo(String name, int width, int height, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /**
     * The media provider: images and audio tables that answer the app's queries as SQL.
     */
    public static class MediaProvider extends ContentProvider {

        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database, so each provider instance starts with
            // empty tables.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (title TEXT, _data TEXT, date_modified INTEGER)");
            db.execSQL("CREATE TABLE audio (title TEXT, _data TEXT, date_modified INTEGER, is_music INTEGER)");
            return true;
        }

        void addPhoto(String title, String path) {
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("_data", path);
            // date_modified stays null for photos added here, and title stays null for tracks.
            db.insert("images", null, values);
        }

        void addTrack(String path) {
            ContentValues values = new ContentValues();
            values.put("_data", path);
            values.put("is_music", 1);
            db.insert("audio", null, values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // URIs whose path contains /audio/ read the audio table, and every other URI reads
            // images.
            String table = uri.getPath().contains("/audio/") ? "audio" : "images";
            return db.query(table, projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // The write methods change nothing and report nothing done, so only addPhoto and
            // addTrack fill the tables.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The media scanner: reports each requested file as scanned.
     */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // Each path completes immediately with a file URI, before scanFile returns.
            for (String path : paths) {
                callback.onScanCompleted(path, Uri.fromFile(new File(path)));
            }
        }
    }
}
