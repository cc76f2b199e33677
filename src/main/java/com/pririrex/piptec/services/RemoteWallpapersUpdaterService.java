/*
 * Downloads a JSON wallpaper manifest from a configured URL and replaces the rows of
 * WallpapersProvider's wallpapers table with its contents. onStartCommand starts a
 * WallpapersDownloader through executeCommand only while the service is idle. The downloader
 * refreshes when the update time stored in AppSettings is at least 12 hours old or the table is
 * empty. It parses the response into categories with ManifestParser, deletes and reinserts all
 * wallpapers in batches, and only then stores the new update time.
 */
package com.pririrex.piptec.services;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.pririrex.piptec.R;
import com.pririrex.piptec.core.wallpaper.ManifestParser;
import com.pririrex.piptec.core.wallpaper.NodeCategory;
import com.pririrex.piptec.core.wallpaper.NodeWallpaper;
import com.pririrex.piptec.providers.WallpapersProvider;
import com.pririrex.piptec.util.AppSettings;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.wls.WakeLockService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteWallpapersUpdaterService extends WakeLockService
{
    /**
     * Limits the manifest to 10 MiB (10,485,760 bytes); reading stops as soon as the running total
     * passes this limit.
     */
    private static final int MAX_UPDATE_FILE_SIZE = 10 * 1024 * 1024;

    private static final String CLASSNAME = RemoteWallpapersUpdaterService.class.getName();

    /**
     * The same value serves as both the connect timeout and the read timeout, cast to int
     * milliseconds.
     */
    private static final long CONNECTION_TIMEOUT = 30 * 1000; // MILLISECONDS.

    public static final String ACTION_UPDATE_WALLPAPERS = CLASSNAME + ".UPDATE_WALLPAPERS";

    public static final Intent newIntentToUpdateWallpapers(final Context context)
    {
        return new Intent(ACTION_UPDATE_WALLPAPERS, null, context, RemoteWallpapersUpdaterService.class);
    }

    public static final void startToUpdateWallpapers(final Context context)
    {
        context.startService(newIntentToUpdateWallpapers(context));
    }

    @Override
    protected boolean shouldUseWakeLock()
    {
        /*
         * We don't need to acquire wake-lock.
         */

        return false;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_UPDATE_WALLPAPERS.equals(action))
        {
            // Only start a download when the service is not working yet.
            if (getServiceState() == SERVICE_STATE_IDLE)
                executeCommand(new WallpapersDownloader());
            // The service is not restarted if the process is killed.
            return START_NOT_STICKY;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private class WallpapersDownloader implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // Example: if the last update was 5 hours ago, the difference is below 43,200,000
                // ms, so the table is counted and a download still happens if it is empty; a
                // stored value of 0 always passes the test.
                boolean shouldUpdate = System.currentTimeMillis() -
                        AppSettings.getWallpapersLastUpdate(RemoteWallpapersUpdaterService.this) >= 12 * 60 * 60 * 1000; // 12 hours.
                if (!shouldUpdate)
                {
                    final Uri uri = SimpleContract.getContentUri(RemoteWallpapersUpdaterService.this, WallpapersProvider.class,
                                                  WallpapersProvider.Wallpapers.class);
                    final Cursor cursor = getContentResolver().query(uri, new String[]{"COUNT(*)"}, null, null, null);
                    try
                    {
                        // A null cursor, an empty result or a count of 0 each force a download.
                        shouldUpdate = cursor == null || (!cursor.moveToFirst()) || cursor.getInt(0) == 0;
                    }
                    finally
                    {
                        if (cursor != null)
                            cursor.close();
                    }
                }

                if (shouldUpdate)
                {
                    final ArrayList<NodeCategory> categoryList = downloadAndParseWallpapers();
                    updateWallpapersDatabase(categoryList);

                    // The time stamp is saved even when the download returned null and nothing was
                    // written, because updateWallpapersDatabase simply returns on null or empty
                    // input; an exception anywhere above skips this step.
                    AppSettings.setWallpapersLastUpdate(RemoteWallpapersUpdaterService.this, System.currentTimeMillis());
                }
            }
            catch (Throwable t)
            {
                Log.e(CLASSNAME, t.getMessage(), t);
            }
        }

        private ArrayList<NodeCategory> downloadAndParseWallpapers() throws IOException, JSONException
        {
            final String configManifestFileUrl = getResources().getString(R.string.config_wallpaper_manifest_url_xxhdpi);

            final HttpURLConnection connection = (HttpURLConnection) new URL(configManifestFileUrl).openConnection();
            connection.setConnectTimeout((int) CONNECTION_TIMEOUT);
            connection.setReadTimeout((int) CONNECTION_TIMEOUT);
            connection.connect();

            // For error statuses such as 404, HttpURLConnection throws from getInputStream, so
            // those responses never reach the switch; the exception travels up to run() and is
            // logged.
            final InputStream inputStream = connection.getInputStream();
            try
            {
                // Only 200 and 206 responses are parsed; any other code falls through and returns
                // null.
                switch (connection.getResponseCode())
                {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_PARTIAL:
                        // Bytes are decoded once at the end, so no character is split between reads
                        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        final byte[] buffer = new byte[8192];
                        int bytesRead = 0, totalSize = 0;
                        while ((bytesRead = inputStream.read(buffer)) >= 0)
                        {
                            totalSize += bytesRead;
                            // Example: if every read fills the 8192-byte buffer, the 1281st read
                            // brings the total to 10,493,952, which exceeds the limit, so that
                            // chunk is not written and only the first 10,485,760 bytes are parsed.
                            if (totalSize > MAX_UPDATE_FILE_SIZE)
                                break;
                            if (bytesRead > 0)
                                bytes.write(buffer, 0, bytesRead);
                        }

                        // A body that is not valid JSON throws JSONException, which run() catches
                        // and logs.
                        final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                        return new ManifestParser().getResults(json);
                }
            }
            finally
            {
                if (inputStream != null)
                    inputStream.close();
            }

            return null;
        }

        private void updateWallpapersDatabase(final ArrayList<NodeCategory> wallpapers) throws RemoteException, OperationApplicationException
        {
            if (wallpapers == null || wallpapers.isEmpty())
                return;

            final Uri uri = SimpleContract.getContentUri(RemoteWallpapersUpdaterService.this, WallpapersProvider.class,
                                          WallpapersProvider.Wallpapers.class);
            final ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The delete is placed first in the first batch, so the old rows are removed by the
            // first applyBatch call.
            operations.add(ContentProviderOperation.newDelete(uri).build());

            // Categories with a null or empty wallpaper list add no rows.
            for (final NodeCategory category : wallpapers)
                if (category.wallpaperList != null && !category.wallpaperList.isEmpty())
                    for (final NodeWallpaper wallpaper : category.wallpaperList)
                    {
                        operations.add(ContentProviderOperation.newInsert(uri)
                                               .withValue(WallpapersProvider.Wallpapers.COLUMN_AUTHOR, wallpaper.author)
                                               .withValue(WallpapersProvider.Wallpapers.COLUMN_NAME, wallpaper.name)
                                               .withValue(WallpapersProvider.Wallpapers.COLUMN_THUMBNAIL_URL, wallpaper.thumbUrl)
                                               .withValue(WallpapersProvider.Wallpapers.COLUMN_URL, wallpaper.url).build());
                        // Each batch holds at most 1000 operations; for example, 2500 wallpapers
                        // plus the delete make 2501 operations, applied as 1000, 1000 and 501. A
                        // failure in a later batch leaves the table holding only the rows from
                        // earlier batches.
                        if (operations.size() >= 1000)
                        {
                            // The URI's authority names the provider that receives the batch.
                            getContentResolver().applyBatch(uri.getAuthority(), operations);
                            operations.clear();
                        }
                    }

            if (!operations.isEmpty())
                getContentResolver().applyBatch(uri.getAuthority(), operations);
        }
    }
}
