/*
 * Rebuilds an icon table in IconPacksProvider from resource arrays of drawable names, which are
 * looked up by name under the "com.pririrex.thegrid" package. On ACTION_UPDATE_ICON_PACKS,
 * onStartCommand passes an IconPacksUpdater to executeCommand. Its run() compares that package's
 * last update time with the time stored in AppSettings and rebuilds the table when the package is
 * newer or the table has fewer rows than the full icon list. A rebuild stores the package time and
 * sends the intent's post pending intents, and IntentBuilder creates the intent that starts the
 * service.
 */
package com.pririrex.piptec.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.pririrex.piptec.BuildConfig;
import com.pririrex.piptec.R;
import com.pririrex.piptec.providers.IconPacksProvider;
import com.pririrex.piptec.util.AppSettings;

import bratania.android.simpleprovider.SimpleContract;
import bratania.android.underdogs.NonNull;
import bratania.android.underdogs.Nullable;
import bratania.android.wls.WakeLockService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IconPacksService extends WakeLockService
{
    private static final String CLASSNAME = IconPacksService.class.getName();

    public static final String ACTION_UPDATE_ICON_PACKS = CLASSNAME + ".UPDATE_ICON_PACKS";

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent, as Android delivers when it restarts a sticky service, is handed to the
        // base class unchanged.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId);

        final String action = intent.getAction();
        if (ACTION_UPDATE_ICON_PACKS.equals(action))
        {
            executeCommand(new IconPacksUpdater(intent));
            // The update intent is delivered again if the process is killed.
            return START_REDELIVER_INTENT;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private class IconPacksUpdater implements Runnable
    {
        @NonNull
        private final Intent intent;

        public IconPacksUpdater(final Intent intent)
        {
            this.intent = intent;
        }

        @Override
        public void run()
        {
            boolean success = false;

            try
            {
                // If the package is not installed, getPackageInfo throws; the catch below logs the
                // error and no update takes place.
                final long lastUpdateTime =
                        getPackageManager().getPackageInfo("com.pririrex.thegrid", 0).lastUpdateTime;
                final long iconPacksLastUpdate = AppSettings.getIconPacksLastUpdate(getContext());
                Log.i(BuildConfig.TAG, getClass().getName() + "#run() >> " +
                        "lastUpdateTime = " + new Date(lastUpdateTime) + " iconPacksLastUpdate = " + new Date(iconPacksLastUpdate));
                // Example: a stored value of 0 is below any real update time, so the first run
                // rebuilds; when the stored value equals the package time, a rebuild happens only
                // if verifyIconPacksDatabase reports too few rows.
                if (iconPacksLastUpdate < lastUpdateTime || (!verifyIconPacksDatabase()))
                    if (updateIconPacks())
                    {
                        AppSettings.setIconPacksLastUpdate(getContext(), lastUpdateTime);
                        success = true;
                        Log.i(BuildConfig.TAG, getClass().getName() + "#run() >> Updated successfully. New time stamp: " +
                                new Date(lastUpdateTime));
                    }
            }
            catch (Throwable t)
            {
                Log.e(BuildConfig.TAG, t.getMessage(), t);
            }
            finally
            {
                // Post pending intents are sent only after a rebuild succeeded on an uninterrupted
                // thread; when the table is already current, success stays false and nothing is
                // sent.
                if (success && !Thread.currentThread().isInterrupted())
                    sendPostPendingIntents(intent);
            }
        }

        private boolean verifyIconPacksDatabase()
        {
            final int numberOfIconsFromXml = getResources().getStringArray(R.array.icon_pack).length;

            final Cursor cursor = getContentResolver().query(
                    SimpleContract.getContentUri(getContext(), IconPacksProvider.class, IconPacksProvider.IconPacks.class),
                    new String[]{"COUNT(*)"}, null, null, null);
            try
            {
                // The table passes when its row count is at least the number of entries in the
                // icon_pack array; a null cursor or an empty result counts as a failure.
                boolean successful = cursor != null && cursor.moveToFirst() && (cursor.getInt(0) >= numberOfIconsFromXml);
                Log.i(BuildConfig.TAG, getClass().getName() + "#verifyIconPacksDatabase() >> " + successful);
                return successful;
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        private boolean updateIconPacks()
        {
            final Uri uriIconPacks = SimpleContract.getContentUri(getContext(), IconPacksProvider.class, IconPacksProvider.IconPacks.class);
            // All rows are deleted before any insert, so an exception partway through leaves the
            // table partly filled; the time stamp is then not saved, and the next run rebuilds
            // again.
            getContentResolver().delete(uriIconPacks, null, null);

            final TypedArray iconPacks = getResources().obtainTypedArray(R.array.icon_packs);
            try
            {
                final List<ContentValues> insertingList = new ArrayList<>();
                final Set<Integer> addedResIds = new HashSet<>();

                // The extra last round handles the full icon list; it only adds icons not in any pack (group id -1).
                for (int i = 0; i < iconPacks.length() + 1; i++)
                {
                    // Example: with 3 packs in icon_packs, rounds i = 0, 1 and 2 read those pack
                    // arrays, and i == 3 reads the full icon_pack array.
                    final int iconPackResId = i < iconPacks.length() ? iconPacks.getResourceId(i, 0) : R.array.icon_pack;
                    final String[] iconPack = getResources().getStringArray(iconPackResId);

                    for (int j = 0; j < iconPack.length; j++)
                    {
                        final String iconFileName = iconPack[j];

                        if (TextUtils.isEmpty(iconFileName))
                            continue;

                        final int idDrawable = getResources().getIdentifier(iconFileName, "drawable", "com.pririrex.thegrid");
                        // A name that resolves to no drawable (id 0) is dropped in every round,
                        // but already-added icons are skipped only in the final round; one
                        // drawable can therefore sit in several packs, yet it lands in group -1
                        // only when no pack contains it.
                        if (idDrawable == 0 || (i == iconPacks.length() && addedResIds.contains(idDrawable)))
                            continue;

                        // The id is recorded before the display-name check, so an icon whose name
                        // yields an empty display name still counts as added and is kept out of
                        // group -1.
                        addedResIds.add(idDrawable);

                        final String iconDisplayName = iconFileNameToDisplayName(iconFileName);
                        if (TextUtils.isEmpty(iconDisplayName))
                            continue;

                        final ContentValues insertingItem = new ContentValues();
                        // The group id is the pack's index in icon_packs, or -1 for the final
                        // round.
                        insertingItem.put(IconPacksProvider.IconPacks.COLUMN_GROUP_ID, i == iconPacks.length() ? -1L : i);
                        insertingItem.put(IconPacksProvider.IconPacks.COLUMN_NAME, iconDisplayName);
                        insertingItem.put(IconPacksProvider.IconPacks.COLUMN_RES_ID, idDrawable);
                        insertingList.add(insertingItem);

                        // Rows are flushed in chunks of 500, and the second clause flushes at the
                        // last entry of the final round; a leftover chunk from any other array is
                        // written by the check after the inner loop.
                        if (insertingList.size() >= 500 || (i >= iconPacks.length() && j >= iconPack.length - 1 && !insertingList.isEmpty()))
                        {
                            getContentResolver().bulkInsert(uriIconPacks, insertingList.toArray(new ContentValues[insertingList.size()]));
                            insertingList.clear();
                        }
                    }

                    if (!insertingList.isEmpty())
                        getContentResolver().bulkInsert(uriIconPacks, insertingList.toArray(new ContentValues[insertingList.size()]));
                    insertingList.clear();
                }
            }
            finally
            {
                iconPacks.recycle();
            }

            // This method returns true unconditionally; failures arrive as exceptions, which run()
            // catches and logs.
            return true;
        }

        @NonNull
        private String iconFileNameToDisplayName(@NonNull final String iconFileName)
        {
            // Example: "BIG__red_Ball" becomes "BIG red Ball", then "big red ball", and the loop
            // below turns it into "Big Red Ball".
            final StringBuilder builder = new StringBuilder(iconFileName
                                                                    .replaceAll("_+", " ")
                                                                    .replaceAll("[\\s]{2,}", " ")
                                                                    .trim()
                                                                    .toLowerCase());
            // A name made only of underscores or whitespace trims to nothing, and the caller skips
            // the resulting "".
            if (builder.length() == 0)
                return "";

            // Upper-cases the first character and every character that follows a space character;
            // the bounds check stops a trailing space from indexing past the end.
            for (int i = 0; i < builder.length(); i++)
                if (i == 0)
                    builder.setCharAt(i, Character.toUpperCase(builder.charAt(i)));
                else if (Character.isSpaceChar(builder.charAt(i)) && i + 1 < builder.length())
                    builder.setCharAt(i + 1, Character.toUpperCase(builder.charAt(i + 1)));
            return builder.toString();
        }
    }

    public static class IntentBuilder extends WakeLockService.IntentBuilder
    {
        @NonNull
        public static IntentBuilder newIconPacksUpdater(@NonNull final Context context)
        {
            // The constructor passes null as data to the base class regardless of its data
            // argument.
            return new IntentBuilder(context, ACTION_UPDATE_ICON_PACKS, null);
        }

        private IntentBuilder(@NonNull final Context context, @Nullable final String action, @Nullable final Uri data)
        {
            super(context, IconPacksService.class, action, null);
        }
    }
}
