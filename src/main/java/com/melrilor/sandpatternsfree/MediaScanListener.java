/*
 * Media-scan completion callback that only logs the scanned file path and the returned URI under
 * the main activity's log tag.
 */
package com.melrilor.sandpatternsfree;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener
{
    final MainActivity activity;

    MediaScanListener(MainActivity activity)
    {
        this.activity = activity;
    }

    public void onScanCompleted(String path, Uri uri)
    {
        Log.d(MainActivity.tag, "Scanned file: " + path);
        Log.d(MainActivity.tag, "File URI: " + uri);
    }
}
