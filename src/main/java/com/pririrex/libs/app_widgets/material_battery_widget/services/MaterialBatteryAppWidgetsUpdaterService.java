/*
 * Draws battery-level images for home screen app widgets and applies them through
 * AppWidgetManager, running as a JobService. A request arrives either as an
 * ACTION_UPDATE_APP_WIDGETS intent built with IntentBuilder, which onStartCommand turns into a
 * dispatcher job through scheduleAppWidgetsUpdater, or as a direct call to that method; onStartJob
 * then runs an AppWidgetsUpdater over the widget IDs stored in the job extras. The updater reads
 * the battery level once, looks up the theme of each widget's provider, draws one of four image
 * styles into a fresh RemoteViews, wires the tap targets and pushes the views. Bitmaps made during
 * a run are collected and recycled when the run ends, and one Paint is reused while consecutive
 * widgets share the same theme object. A second action, ACTION_LAUNCH_APP_SHORTCUT, lets a widget
 * tap start a chosen app's launcher activity through this service.
 */
package com.pririrex.libs.app_widgets.material_battery_widget.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.pririrex.libs.app_widgets.material_battery_widget.R;
import com.pririrex.libs.app_widgets.material_battery_widget.activities.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetTheme;
import com.pririrex.libs.app_widgets.material_battery_widget.tools.AppWidgetsSettings;
import com.pririrex.libs.commons.utils.CommonRes;
import com.pririrex.libs.commons.utils.JobUtils;

import bratania.android.wls.WakeLockService;

import java.util.ArrayList;
import java.util.List;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static android.graphics.Paint.Align.LEFT;
import static android.graphics.Paint.Style.FILL;
import static android.graphics.Paint.Style.FILL_AND_STROKE;
import static android.graphics.Paint.Style.STROKE;

/**
 * Updates app widgets in background.
 *
 */
public class MaterialBatteryAppWidgetsUpdaterService extends JobService {

    /**
     * Fully qualified class name, used as the prefix of the action and extra keys below, as the
     * log tag, and as the base of the job tag.
     */
    private static final String CLASSNAME = MaterialBatteryAppWidgetsUpdaterService.class.getName();

    /**
     * Unlike the keys below, this value is not prefixed with CLASSNAME; the intents built here
     * carry the widget ID under AppWidgetManager.EXTRA_APPWIDGET_ID instead.
     */
    public static final String EXTRA_APP_WIDGET_ID = "appWidgetId";

    /**
     * Action to update app widgets.
     */
    public static final String ACTION_UPDATE_APP_WIDGETS = CLASSNAME + ".UPDATE_APP_WIDGETS";

    /**
     * <p>Type: int[].</p>
     */
    public static final String EXTRA_APP_WIDGET_IDS = CLASSNAME + ".APP_WIDGET_IDS";

    /**
     * Action to launch an app shortcut.
     */
    public static final String ACTION_LAUNCH_APP_SHORTCUT = CLASSNAME + ".LAUNCH_APP_SHORTCUT";

    /**
     * <p>Type: {@link ComponentName}.</p>
     */
    public static final String EXTRA_APP_SHORTCUT = CLASSNAME + ".APP_SHORTCUT";

    /**
     * <p>Type: boolean.</p>
     */
    public static final String EXTRA_FORCE_UPDATE = CLASSNAME + ".FORCE_UPDATE";

    /**
     * Schedules a job to update the given app widgets.
     *
     * @param context      the context.
     * @param appWidgetIds array of the IDs of the app widgets.
     */
    public static void scheduleAppWidgetsUpdater(@NonNull Context context, @Nullable int[] appWidgetIds) {
        // A new dispatcher is built on every call; nothing from it is kept after the job is handed
        // over.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Bundle extras = new Bundle();
        // The array goes into the job extras as is, so a null array comes back as null in
        // onStartJob, and the updater then returns without doing anything.
        extras.putIntArray(EXTRA_APP_WIDGET_IDS, appWidgetIds);
        // The tag is built from the class name and the IDs, and with setReplaceCurrent(true) a new
        // request for the same set of IDs replaces one that is still pending instead of queuing a
        // second job. Trigger.NOW asks for the job to run as soon as the dispatcher can start it.
        Job job = dispatcher.newJobBuilder()
                .setService(MaterialBatteryAppWidgetsUpdaterService.class)
                .setTag(JobUtils.createTag(CLASSNAME, appWidgetIds))
                .setTrigger(Trigger.NOW)
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setExtras(extras)
                .build();
        // mustSchedule throws when the dispatcher cannot schedule the job, rather than returning a
        // result code that could be ignored.
        dispatcher.mustSchedule(job);
    }

    /**
     * Builder for intents aimed at this service. The base WakeLockService.IntentBuilder owns the
     * Intent, which the setters reach through getIntent(). The static helpers build separate
     * intents for the widget's tap targets and do not use a builder instance.
     */
    public static class IntentBuilder extends WakeLockService.IntentBuilder {

        /**
         * @param context the context.
         * @return the builder to update app widgets.
         */
        @NonNull
        public static IntentBuilder newAppWidgetsUpdater(@NonNull final Context context) {
            // The only public way to get an instance: the intent targets this service with
            // ACTION_UPDATE_APP_WIDGETS, which onStartCommand turns into a job.
            return new IntentBuilder(context, ACTION_UPDATE_APP_WIDGETS);
        }

        private IntentBuilder(@NonNull Context context, @Nullable String action) {
            // No data URI is set, so intents from this builder differ only by their action and
            // extras.
            super(context, MaterialBatteryAppWidgetsUpdaterService.class, action, null /* data */);
        }

        /**
         * @param appWidgetId the app widget ID.
         * @return the intent.
         */
        public static Intent newIntentToUpdateAppWidget(Context context, int appWidgetId) {
            // Builds an ACTION_APPWIDGET_CONFIGURE intent that opens ActivityAppWidgetSettings for
            // one widget; updateAppWidget attaches it to the settings button.
            Intent result = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, null, context,
                                       ActivityAppWidgetSettings.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Setting the intent's own URI form as its data makes it unique per widget ID.
            // PendingIntent matching compares action, data and component but not extras, so
            // without this every widget would share one PendingIntent and the latest
            // FLAG_CANCEL_CURRENT call would take over the others' buttons.
            result.setData(Uri.parse(result.toUri(Intent.URI_INTENT_SCHEME)));
            return result;
        }

        /**
         * @param appWidgetId  ID of the appwidget.
         * @param appShortcut  the app shortcut to launch.
         * @return the intent.
         */
        public static Intent newIntentToLaunchAppShortcut(Context context,
                                                          int appWidgetId, ComponentName appShortcut) {
            // The tap is routed to this service rather than straight to the target app;
            // onStartCommand then starts the launcher activity and catches any failure.
            Intent result = new Intent(ACTION_LAUNCH_APP_SHORTCUT, null, context,
                                       MaterialBatteryAppWidgetsUpdaterService.class);
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            result.putExtra(EXTRA_APP_SHORTCUT, appShortcut);
            // Same uniqueness step as above: the data URI carries both the widget ID and the
            // target component, so each widget keeps its own launch PendingIntent.
            result.setData(Uri.parse(result.toUri(Intent.URI_INTENT_SCHEME)));
            return result;
        }

        /**
         * @param appWidgetIds array of the IDs of the app widgets.
         * @see #EXTRA_APP_WIDGET_IDS
         */
        @NonNull
        public <T extends IntentBuilder> T setAppWidgetIds(@Nullable int... appWidgetIds) {
            // A null or empty array removes the extra, so onStartCommand later reads null and the
            // scheduled job finds no IDs and does nothing. The unchecked cast to T lets a subclass
            // chain its own setters after this one.
            if (appWidgetIds == null || appWidgetIds.length <= 0)
                getIntent().removeExtra(EXTRA_APP_WIDGET_IDS);
            else getIntent().putExtra(EXTRA_APP_WIDGET_IDS, appWidgetIds);
            //noinspection unchecked
            return (T) this;
        }

        /**
         * @param force       {@code true} to force to update app widget.
         * @return this builder.
         * @see #EXTRA_FORCE_UPDATE
         */
        @NonNull
        public <T extends IntentBuilder> T setForceUpdate(boolean force) {
            // The value is always written, so false is stored explicitly instead of being left
            // out. onStartCommand in this class forwards only the widget IDs to the job.
            getIntent().putExtra(EXTRA_FORCE_UPDATE, force);
            //noinspection unchecked
            return (T) this;
        }
    }


    /**
     * Handles the intents sent to this service: updating the given widgets and the widget's tap
     * that starts the chosen app.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The update action is not handled inline: it is converted into a dispatcher job, and the
        // drawing happens later in onStartJob.
        if (intent != null && ACTION_UPDATE_APP_WIDGETS.equals(intent.getAction())) {
            scheduleAppWidgetsUpdater(this, intent.getIntArrayExtra(EXTRA_APP_WIDGET_IDS));
        } else if (intent != null && ACTION_LAUNCH_APP_SHORTCUT.equals(intent.getAction())) {
            // Read back from the extra set by newIntentToLaunchAppShortcut; it may be null if the
            // intent was built elsewhere without it.
            final ComponentName appShortcut = intent.getParcelableExtra(EXTRA_APP_SHORTCUT);
            try {
                // An explicit MAIN/LAUNCHER intent for the stored component.
                // FLAG_ACTIVITY_NEW_TASK is needed because a service is not an activity and has no
                // task to start into. Catching Throwable means a target that was uninstalled or
                // disabled only produces a log line.
                startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(appShortcut).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable t) {
                Log.e(CLASSNAME, t.getMessage(), t);
            }
        } else return super.onStartCommand(intent, flags, startId);
        // Both handled actions stop this start request right away because their work is done or
        // handed to the dispatcher. Any other intent returns through the superclass result above
        // and never reaches this line.
        stopSelf(startId);
        // START_NOT_STICKY: if the process is killed, the service is not recreated with a null
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * The whole update runs inside this call before it returns, and returning false tells the
     * dispatcher the job is already finished, so no jobFinished call is needed.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        // Null when scheduleAppWidgetsUpdater was given null; the updater treats that like an
        // empty array.
        final int[] appWidgetIds = params.getExtras().getIntArray(EXTRA_APP_WIDGET_IDS);
        new AppWidgetsUpdater(this, appWidgetIds).run();
        return false;
    }

    /**
     * Returning true asks the dispatcher to reschedule the job if it is stopped early. Because
     * onStartJob completes its work and returns false, there is normally no running job left to
     * stop.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    /**
     * {@link Runnable} to update app widgets.
     */
    private class AppWidgetsUpdater implements Runnable {

        /**
         * Always the outer service here, since onStartJob passes this.
         */
        private final Context mContext;
        /** Cache to quickly access when update many APW IDs. */
        private AppWidgetManager mAppWidgetManager;
        /**
         * Created lazily on the first bitmap; holds every bitmap handed to a RemoteViews during
         * the run so they can be recycled only after all widgets have been pushed.
         */
        private List<Bitmap> mBitmapCache;

        /**
         * Kept as passed, without a copy; read once in run().
         */
        private int[] mAppWidgetIds;
        /**
         * Theme of the widget being drawn. run() compares it by reference with the next widget's
         * theme to decide whether mPaint can be kept.
         */
        private AppWidgetTheme mAppWidgetTheme;
        /**
         * Battery level as a fraction, for example 0.57 for level 57 of scale 100; every colour
         * blend and progress size is computed from it.
         */
        private float mBatteryPercent;
        /**
         * Whole percent shown as text, truncated: a fraction of 0.999 gives 99, not 100.
         */
        private int mBatteryPercentInt;
        /**
         * Shared by all draw calls for the current theme; set to null in run() when the theme
         * changes and rebuilt by getPaint().
         */
        private Paint mPaint;

        /**
         * @param appWidgetIds array of the IDs of the app widgets.
         */
        public AppWidgetsUpdater(@NonNull Context context, int[] appWidgetIds) {
            // The updater is built for one run: mBitmapCache is never cleared, so running the same
            // instance twice would recycle the first run's bitmaps again.
            mContext = context;
            mAppWidgetIds = appWidgetIds;
        }

        @Override
        public void run() {
            try {
                // Nothing to update; the finally block still runs but finds no cache.
                if (mAppWidgetIds == null || mAppWidgetIds.length == 0)
                    return;

                // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast
                // returns its last intent without registering anything. The call goes to the outer
                // service, not to mContext.
                final Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                //noinspection ConstantConditions
                mBatteryPercent = Math.max(
                        0f,
                        ((float) batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) /
                                (float) batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)));
                // Level 57 of scale 100 gives 0.57 and 57. A missing level extra reads as -1, so
                // -1 of 100 is clamped to 0 by the Math.max above; if both extras are missing, -1
                // divided by -1 gives 1.0.
                mBatteryPercentInt = (int) (mBatteryPercent * 100f);

                // Fetched once per run and reused by updateAppWidget for every ID.
                mAppWidgetManager = AppWidgetManager.getInstance(mContext);

                AppWidgetProviderInfo appWidgetInfo;
                for (int appWidgetId : mAppWidgetIds) {
                    // Invalid IDs can appear in the array from callers and are skipped without a
                    // lookup.
                    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) continue;

                    // Null when the ID is no longer bound to a provider, for example after the
                    // widget was removed.
                    appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
                    if (appWidgetInfo == null) {
                        // Something wrong. Skip.
                        continue;
                    }

                    // The theme is looked up per widget because the IDs may belong to different
                    // providers. Another theme gets its own Paint, with its colour and typeface.
                    final AppWidgetTheme theme = AppWidgetTheme.getInstance(mContext, appWidgetInfo.provider);
                    // The check is by reference, so getInstance returning a different object, even
                    // one with equal values, forces a new Paint.
                    if (theme != mAppWidgetTheme) mPaint = null;
                    mAppWidgetTheme = theme;
                    // The theme must be set before this call because getPaint and every draw
                    // method read mAppWidgetTheme.
                    updateAppWidget(appWidgetId, appWidgetInfo);
                }
            }
            finally {
                // In the finally block, so it runs even if a widget fails midway. It must come
                // after all updateAppWidget calls: each bitmap has already been handed to
                // AppWidgetManager by then, and recycling it earlier would hand over a recycled
                // bitmap.
                recycleBitmapCache();
            }
        }

        /**
         * @param bitmaps any bitmaps that may need to be recycled later.
         */
        private void addBitmapsToCache(@Nullable Bitmap... bitmaps) {
            // Guards a null varargs array; null elements inside it are skipped one by one below.
            if (bitmaps == null) return;

            for (Bitmap b : bitmaps) {
                if (b == null) continue;
                if (mBitmapCache == null)
                    mBitmapCache = new ArrayList<>();
                mBitmapCache.add(b);
            }
        }

        /**
         * Recycle all bitmaps and {@link System#gc() garbage collect}.
         */
        private void recycleBitmapCache() {
            // No bitmaps were created, so both recycling and the gc request are skipped.
            if (mBitmapCache == null) return;

            for (Bitmap b : mBitmapCache)
                b.recycle();

            // Only a hint to the runtime to collect now that the recycled bitmaps are released.
            System.gc();
        }

        /** Cache to quickly access when update many APW IDs. */
        private Paint getPaint() {
            // The paint is created once per theme and shared by its widgets. Every draw method
            // resets the style, colour and size it needs before using it.
            if (mPaint == null) {
                // Built only when missing, so its colour and typeface stay those of the theme that
                // was current when it was created; run() nulls it on a theme change to keep that
                // true.
                mPaint = new TextPaint();
                mPaint.setAntiAlias(true);
                mPaint.setColor(mAppWidgetTheme.baseColor);
                // With no asset font in the theme, the typeface comes from a string resource
                // through CommonRes; otherwise it is loaded from the app's assets at the theme's
                // path.
                mPaint.setTypeface(
                        (TextUtils.isEmpty(mAppWidgetTheme.assetFont) ? CommonRes
                                .loadTypeface(mContext, R.string.nw_commons__asset_path__font__roboto_bold) :
                                Typeface.createFromAsset(getAssets(), mAppWidgetTheme.assetFont)));
            }
            // Callers get the shared instance, so any style, colour, size or shader left by one
            // draw method carries into the next unless that method sets it again.
            return mPaint;
        }

        private void updateAppWidget(int appWidgetId, @NonNull AppWidgetProviderInfo appWidgetInfo) {
            // A fresh RemoteViews from the provider's initial layout on every update, so every
            // view state the widget needs is set again below.
            final RemoteViews remoteViews = new RemoteViews(getPackageName(), appWidgetInfo.initialLayout);

            int imageWidth;
            // App widget size options exist only from API 16; older devices always use the
            // two-cell size.
            if (Build.VERSION.SDK_INT >= 16) {
                Bundle options = mAppWidgetManager.getAppWidgetOptions(appWidgetId);
                if (options == null) {
                    // No options bundle: use the two-cell width as a square size.
                    imageWidth = getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);
                }
                else {
                    // Takes the smaller of the reported minimum width and height in dp and
                    // converts it to pixels, so a square image fits both sides. For example 180 dp
                    // by 110 dp at density 2 gives 220 px.
                    imageWidth = (int) Math.floor(
                            TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_DIP,
                                    Math.min(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
                                             options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)),
                                    getResources().getDisplayMetrics()));
                    // A missing option reads as 0 from the Bundle, which always ends up in this
                    // branch.
                    if (imageWidth < getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_1_cell))
                        // Too small: fall back to the 2-cell width.
                        imageWidth = getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);
                }
            }
            else imageWidth = getResources().getDimensionPixelSize(R.dimen.nw_commons__app_widget_min_width_2_cells);

            // The base image is square; only drawRectangleBattery treats this value as a height
            // and derives its own width.
            int imageHeight = imageWidth;

            // 0: circle, 1..3: rectangles, 4: custom circle, 5: custom rectangle
            switch (mAppWidgetTheme.appWidgetStyle) {
                case 0:
                    // Circle style: arc progress around an optional disc, sized to imageWidth.
                    drawCircleBattery(appWidgetId, imageWidth, remoteViews);
                    break;
                case 1:
                case 2:
                case 3:
                    // Styles 1 to 3 share one method, which branches inside on appWidgetStyle; it
                    // gets the height because its width comes from the theme's ratios.
                    drawRectangleBattery(appWidgetId, imageHeight, remoteViews);
                    break;
                case 4:
                    // Style 4 draws from the theme's drawable resources instead of paths.
                    drawCircleCustomBattery(appWidgetId, imageWidth, remoteViews);
                    break;
                case 5:
                    // Style 5 also draws from drawables, into a square bitmap.
                    drawRectangleCustomBattery(appWidgetId, imageWidth, remoteViews);
                    break;
                // Unknown style: no bitmap is set by this call, yet the views below are still
                // updated and the image view is made visible.
                default:
                    break;
            }

            // Per-widget setting; when present, a tap on the root view launches that app instead
            // of opening the settings.
            ComponentName appShortcut = AppWidgetsSettings.getAppShortcut(mContext, appWidgetId);
            if (appShortcut != null) {
                // Request code 0 is used for every widget, so each PendingIntent stays separate
                // only through the data URI set in newIntentToLaunchAppShortcut.
                // FLAG_CANCEL_CURRENT drops an older one for the same intent before creating the
                // new one.
                remoteViews.setOnClickPendingIntent(
                        R.id.mbw_31f102d8__root,
                        PendingIntent.getService(mContext, 0 /* requestCode */,
                                                 IntentBuilder.newIntentToLaunchAppShortcut(mContext, appWidgetId, appShortcut),
                                                 PendingIntent.FLAG_CANCEL_CURRENT));
            }
            else {
                // Without a shortcut, a tap on the root view opens the settings activity through
                // its own builder, updating any matching PendingIntent in place.
                remoteViews.setOnClickPendingIntent(
                        R.id.mbw_31f102d8__root,
                        ActivityAppWidgetSettings.IntentBuilder.newAppWidgetUpdater(mContext, appWidgetId)
                                                               .buildPendingIntent(0 /* requestCode */,
                                                                                   PendingIntent.FLAG_UPDATE_CURRENT));
            }

            // The settings button is set up only when the per-widget setting asks for it, and
            // hidden otherwise.
            if (AppWidgetsSettings.isButtonSettingsShown(mContext, appWidgetId)) {
                remoteViews.setOnClickPendingIntent(
                        R.id.mbw_31f102d8__image_settings,
                        PendingIntent.getActivity(mContext, 0 /* requestCode */,
                                                  IntentBuilder.newIntentToUpdateAppWidget(mContext, appWidgetId),
                                                  PendingIntent.FLAG_CANCEL_CURRENT));

                // Icon taken from the theme, so it changes with the widget's provider.
                remoteViews.setImageViewResource(R.id.mbw_31f102d8__image_settings,
                                                 mAppWidgetTheme.resIcAppWidgetSettings);
                // setImageAlpha exists on ImageView only from API 16; older devices use setAlpha.
                // The value 85 of 255 is about one third opacity.
                if (Build.VERSION.SDK_INT >= 16) {
                    remoteViews.setInt(R.id.mbw_31f102d8__image_settings,
                                       "setImageAlpha",
                                       85);
                }
                else {
                    remoteViews.setInt(R.id.mbw_31f102d8__image_settings,
                                       "setAlpha",
                                       85);
                }
                // Shown only after its click target and icon are set.
                remoteViews.setViewVisibility(R.id.mbw_31f102d8__image_settings, View.VISIBLE);
            }
            else {
                // GONE rather than INVISIBLE, so the button takes no space in the layout.
                remoteViews.setViewVisibility(R.id.mbw_31f102d8__image_settings, View.GONE);
            }

            // Every update switches from the progress bar to the image, whatever the layout showed
            // before.
            remoteViews.setViewVisibility(R.id.mbw_31f102d8__progress_bar, View.GONE);
            remoteViews.setViewVisibility(R.id.mbw_31f102d8__image, View.VISIBLE);

            // Need to call this, otherwise the view won't be updated.
            mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }


        /**
         * Draws the circle style into a square bitmap in this order: optional disc background with
         * a shaded half, optional border ring, progress arc, optional text. Always returns true,
         * and the caller ignores the result.
         */
        private boolean drawCircleBattery(int appWidgetId, int imageSize,
                              @NonNull RemoteViews remoteViews) {
            // Added to the cache so it is recycled only after the whole run has pushed its views.
            final Bitmap bitmap = Bitmap.createBitmap(imageSize, imageSize, ARGB_8888);
            addBitmapsToCache(bitmap);

            final Canvas canvas = new Canvas(bitmap);

            // The three ratios are fractions of the image size, used for stroke widths, insets and
            // text scale.
            final float borderSizeRatio = AppWidgetsSettings.getBorderSizeRatio(mContext, appWidgetId);
            final float progrSizeRatio = AppWidgetsSettings.getProgressSizeRatio(mContext, appWidgetId);
            final float textSizeRatio = AppWidgetsSettings.getTextSizeRatio(mContext, appWidgetId);

            final Paint paint = getPaint();

            final RectF rect = new RectF();

            // Background disc in the low background colour, then a wedge in the theme's shadow
            // colour over half of it.
            if (mAppWidgetTheme.hasBackground) {
                paint.setStyle(FILL);
                paint.setColor(AppWidgetsSettings.getBackgroundColorLow(mContext, appWidgetId));
                rect.set(0, 0, imageSize, imageSize);
                canvas.drawOval(rect, paint);

                paint.setColor(mAppWidgetTheme.backgroundShadowColor);
                // Canvas angles start at 3 o'clock and grow clockwise, so starting at -45 and
                // sweeping 180 covers the half of the disc on the lower-right side of the diameter
                // from upper right to lower left. With useCenter true and FILL style the arc is a
                // filled wedge that includes the centre.
                canvas.drawArc(rect, -45, 180, true /* <= Note this nuance */, paint);
            }

            // Padding applies only with a background, keeping the ring inside the disc.
            float padding = 0f;
            if (mAppWidgetTheme.hasBackground)
                padding = mAppWidgetTheme.backgroundPaddingRatio * (float) imageSize;
            // Half of the wider stroke, because a stroke is centred on the oval's edge. For size
            // 200, progress ratio 0.1 and border ratio 0.06, the inset is 10; with a background
            // padding ratio of 0.05, the padding adds 10 more, giving an oval from 20 to 180.
            final float inset = (progrSizeRatio > borderSizeRatio ? progrSizeRatio : borderSizeRatio)
                    * (float) imageSize / 2f;
            rect.set(inset + padding,
                     inset + padding,
                     (float) imageSize - inset - padding,
                     (float) imageSize - inset - padding);

            if (mAppWidgetTheme.hasBorder) {
                // The border colour blends from the low to the full colour by battery level; at
                // 0.57 it is 57 percent of the way to the full colour.
                paint.setColor(averageColor(
                        AppWidgetsSettings.getBorderColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getBorderColorFull(mContext, appWidgetId),
                        mBatteryPercent));
                paint.setStyle(STROKE);
                // The border uses its own width while the arc below uses the progress width; both
                // are centred on the same oval.
                paint.setStrokeWidth(borderSizeRatio * (float) imageSize);
                canvas.drawOval(rect, paint);
            }

            // Progress stroke width in pixels.
            final float progrWidth = progrSizeRatio * (float) imageSize;

            paint.setColor(averageColor(
                    AppWidgetsSettings.getProgressColorLow(mContext, appWidgetId),
                    AppWidgetsSettings.getProgressColorFull(mContext, appWidgetId),
                    mBatteryPercent));
            paint.setStyle(STROKE);
            paint.setStrokeWidth(progrWidth);
            // Starts at 12 o'clock (-90) and sweeps clockwise by the level; 0.57 sweeps 205.2
            // degrees. useCenter false with STROKE draws only the ring segment.
            canvas.drawArc(rect, -90 /* start */, 360f * mBatteryPercent, false, paint);

            // Text is the whole percent in large glyphs followed by a smaller percent sign.
            if (mAppWidgetTheme.hasText) {
                // Integer.toString gives plain digits with no locale grouping.
                final String batteryPercent = Integer.toString(mBatteryPercentInt);
                final String percentSymbol = Character.toString('%');

                paint.setStyle(FILL);
                paint.setTextAlign(LEFT);
                paint.setColor(averageColor(
                        AppWidgetsSettings.getTextColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getTextColorFull(mContext, appWidgetId),
                        mBatteryPercent));
                // Copies the shared paint's typeface, colour and style so the symbol matches the
                // number.
                TextPaint paint2 = new TextPaint(paint);
                paint2.setTextAlign(LEFT);

                // Start at 10sp
                paint.setTextSize(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                // Scale the text to the image width
                paint.setTextSize(paint.getTextSize()
                                          * (float) imageSize
                                          / paint.measureText(batteryPercent)
                                          * textSizeRatio);

                // Text width grows roughly in step with text size, so after the rescale the number
                // is about textSizeRatio of the image width. For example, if 20 px text measures
                // 24 px, with image 200 and ratio 0.4 the size becomes 20 * 200 / 24 * 0.4 ≈ 66.7
                // px and the width about 80 px. A one-digit value is therefore drawn with larger
                // glyphs than a three-digit one.
                final float batteryPercentWidth = paint.measureText(batteryPercent);

                final Rect batteryPercentBounds = new Rect();
                // The tight glyph bounds are used by gravity 0 below to lift the symbol.
                paint.getTextBounds(batteryPercent, 0, batteryPercent.length(), batteryPercentBounds);

                // The percent symbol is half the size of the main text
                paint2.setTextSize(paint.getTextSize() * 0.5f);
                // Measured after sizing paint2 to half the number's text size.
                final float percentSymbolWidth = paint2.measureText(percentSymbol);

                final Rect percentSymbolBounds = new Rect();
                paint2.getTextBounds(percentSymbol, 0, percentSymbol.length(), percentSymbolBounds);

                // Create separation space between main text and percent symbol
                final float horizontalConfig = percentSymbolWidth / 20.0f;
                // Centres the number, the gap and the symbol as one run, then shifts by fontDx
                // text sizes. For image 200, number 80, symbol 20 and gap 1, x = (200 - 80 - 20 -
                // 1) / 2 = 49.5 before the shift.
                float x = ((float) imageSize
                        // The width of big text
                        - batteryPercentWidth
                        // The width of small text
                        - percentSymbolWidth
                        // The space between main text and secondary text
                        - horizontalConfig) / 2f
                        // Add any custom user configuration
                        + mAppWidgetTheme.fontDx * paint.getTextSize();

                // y is the text baseline, so with fontDy 0 the glyphs sit above the centre line;
                // fontDy moves the baseline in units of the text size.
                float y = ((float) imageSize / 2f)
                        + mAppWidgetTheme.fontDy * paint.getTextSize();

                // Drawn with the full-size paint; the symbol uses paint2.
                canvas.drawText(batteryPercent, x, y, paint);

                // The symbol starts after the number plus the small gap.
                x = x + horizontalConfig + batteryPercentWidth;

                final float customVerticalOffset;

                // Gravity 0 lifts the symbol's baseline by the difference in glyph heights,
                // bringing its top level with the number's top: for heights 60 and 32, y moves up
                // by 28. Gravity 1 sets the baseline from the centre with fontDy scaled by the
                // smaller symbol size. Any other value keeps the number's baseline.
                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case 0:
                        customVerticalOffset = -batteryPercentBounds.height() + percentSymbolBounds.height();
                        y = y + customVerticalOffset;
                        break;

                    case 1:
                        customVerticalOffset = ((float) imageSize / 2f)
                                + mAppWidgetTheme.fontDy * paint2.getTextSize();
                        y = customVerticalOffset;
                        break;

                    default:
                        customVerticalOffset = 0f;
                        y = y + customVerticalOffset;
                        break;
                }

                // Drawn with paint2 so the symbol keeps its half size.
                canvas.drawText(percentSymbol, x, y, paint2);
            }

            // The same bitmap stays in the cache; it is recycled only after updateAppWidget has
            // pushed this view.
            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bitmap);
            return true;
        }

        /**
         * Draws a vertical battery shape (body plus a centred top cap) whose width comes from the
         * ratios and height. Styles 1 and 3 fill the body from the bottom and may draw background,
         * shadow and text; style 3 also steps the outer corners when there is a border. Style 2
         * shows the level with a border-coloured band or an outlined box. Always returns true.
         */
        private boolean drawRectangleBattery(int appWidgetId, int imageHeight,
                                             @NonNull RemoteViews remoteViews) {
            final float progrSizeRatio = AppWidgetsSettings.getProgressSizeRatio(mContext, appWidgetId);
            final float borderSizeRatio = AppWidgetsSettings.getBorderSizeRatio(mContext, appWidgetId);
            final float textSizeRatio = AppWidgetsSettings.getTextSizeRatio(mContext, appWidgetId);

            // Space between the border and the progress fill, used only when the theme has a
            // border.
            float backgroundPadding = 0f;
            if (mAppWidgetTheme.hasBorder) {
                backgroundPadding = (float) imageHeight * mAppWidgetTheme.borderAndProgressPaddingRatio;
            }

            // Width = (progress + 2 * border) * height + 2 * padding. For height 200, progress
            // 0.4, border 0.05 and padding ratio 0.03 with a border: 80 + 10 + 10 + 12 = 112. The
            // border terms count even when the theme has no border.
            int imageWidth = (int) (progrSizeRatio * (float) imageHeight +
                    borderSizeRatio * (float) imageHeight + // Left border
                    borderSizeRatio * (float) imageHeight + // Right border
                    backgroundPadding * 2);

            // Stays 0 without a border, so all border offsets below collapse to the outline
            // itself.
            float borderSize = 0f;
            if (mAppWidgetTheme.hasBorder) {
                borderSize = (float) imageHeight * borderSizeRatio;
            }

            // Cached for recycling after the run, like the other draw methods.
            final Bitmap bitmap = Bitmap.createBitmap(imageWidth, imageHeight, ARGB_8888);
            addBitmapsToCache(bitmap);

            final Canvas canvas = new Canvas(bitmap);

            final Paint paint = getPaint();

            // path is the outer outline; background, border, fill and shadow below are all clipped
            // to it.
            final Path path = new Path();
            final float topCapWidth, topCapHeight, topCapLeft;
            float x, y;

            // The cap is sized from the image and centred: for width 112 and cap width ratio 0.4,
            // the cap is 44.8 wide with its left edge at 33.6.
            topCapWidth = mAppWidgetTheme.topCapWidthRatio * (float) imageWidth;
            topCapHeight = mAppWidgetTheme.topCapHeightRatio * (float) imageHeight;
            topCapLeft = ((float) imageWidth - topCapWidth) / 2f;

            // x and y are assigned inside the calls, so they always hold the pen's current point
            // for the relative moves that follow.
            path.moveTo(x = topCapLeft,
                        y = 0);

            // Across the top of the cap, then down to the top of the body.
            path.lineTo(x += topCapWidth, y);
            path.lineTo(x, y += topCapHeight);

            // With a border, style 3 cuts each body corner with a square step of half the border
            // size, so the outer corners look notched instead of square.
            if (mAppWidgetTheme.appWidgetStyle == 3 && mAppWidgetTheme.hasBorder) {
                x = (float) imageWidth - borderSize / 2f; path.lineTo(x, y);
                y += borderSize / 2f; path.lineTo(x, y);
                x = (float) imageWidth; path.lineTo(x, y);
                y = (float) imageHeight - borderSize / 2f; path.lineTo(x, y);
                x = (float) imageWidth - borderSize / 2f; path.lineTo(x, y);
                y = (float) imageHeight; path.lineTo(x, y);
                x = borderSize / 2f; path.lineTo(x, y);
                y = (float) imageHeight - borderSize / 2f; path.lineTo(x, y);
                x = 0; path.lineTo(x, y);
                y = topCapHeight + borderSize / 2f; path.lineTo(x, y);
                x = borderSize / 2f; path.lineTo(x, y);
                y = topCapHeight; path.lineTo(x, y);
                x = topCapLeft; path.lineTo(x, y);
            }
            else {
                // Plain body: right edge, bottom, left edge, back up to the body top, then in to
                // the cap.
                x = (float) imageWidth; path.lineTo(x, y);
                y = (float) imageHeight; path.lineTo(x, y);
                x = 0; path.lineTo(x, y);
                y = topCapHeight; path.lineTo(x, y);
                x = topCapLeft; path.lineTo(x, y);
            }

            // Closes the outline back to the cap's top-left corner.
            path.close();

            // Scratch variable assigned inside the conditions below to test the style once per
            // check.
            int indexAppWidgetStyle;

            /* Background */
            if (mAppWidgetTheme.hasBackground &&
                    ((indexAppWidgetStyle = mAppWidgetTheme.appWidgetStyle) == 3 ||
                            indexAppWidgetStyle == 1)
                    ) {
                // Saved and restored around the clip so later drawing is not limited to the
                // outline.
                canvas.save();
                canvas.clipPath(path);
                // With a colour range the background blends by battery level; otherwise it uses
                // the low colour alone.
                if (mAppWidgetTheme.supportRangeOfBackgroundColors) {
                    canvas.drawColor(
                            averageColor(AppWidgetsSettings.getBackgroundColorLow(mContext, appWidgetId),
                                         AppWidgetsSettings.getBackgroundColorFull(mContext, appWidgetId),
                                         mBatteryPercent));
                }
                else {
                    canvas.drawColor(AppWidgetsSettings.getBackgroundColorLow(mContext, appWidgetId));
                }
                canvas.restore();
            }

            /* Progress */
            float y1;
            // y1 is the fill height in pixels: the inner height times the level.
            switch (mAppWidgetTheme.appWidgetStyle) {
                case 3:
                case 1: {
                    // Styles 1 and 3 leave out the cap height only when there is no background or
                    // there is a border. For height 200, cap 20, border 10 and padding 6: (200 -
                    // 20 - 20 - 12) * 0.57 = 84.36.
                    y1 = (float) imageHeight
                            - ((!mAppWidgetTheme.hasBackground || mAppWidgetTheme.hasBorder) ? topCapHeight : 0)
                            - borderSize * 2f
                            - backgroundPadding * 2f;
                    y1 = y1 * mBatteryPercent;
                    break;
                }

                case 2:
                    // Style 2 always leaves out the cap height.
                    y1 = (float) imageHeight
                            - topCapHeight
                            - borderSize * 2f
                            - backgroundPadding * 2f;
                    y1 = y1 * mBatteryPercent;
                    break;

                default:
                    // Other styles draw no fill, so y1 is 0.
                    y1 = 0f;
            }

            /* Border */
            if (mAppWidgetTheme.hasBorder) {
                // Blended by battery level from the low to the full border colour.
                final int borderColor = averageColor(
                        AppWidgetsSettings.getBorderColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getBorderColorFull(mContext, appWidgetId),
                        mBatteryPercent);

                // pathInternal is the inner hole of the border; clipping the outline minus this
                // hole leaves the border ring.
                final Path pathInternal = new Path();
                switch (mAppWidgetTheme.appWidgetStyle) {
                    case 3:
                    case 1:
                        // Styles 1 and 3: a rectangle below the cap inset by the border size; the
                        // cap stays solid border colour and the notched corners are not followed.
                        pathInternal.moveTo(x = borderSize,
                                            y = topCapHeight + borderSize);
                        pathInternal.lineTo(x = imageWidth - borderSize, y);
                        pathInternal.lineTo(x, y = imageHeight - borderSize);
                        pathInternal.lineTo(x = borderSize, y);
                        pathInternal.close();
                        break;

                    case 2:
                        // Style 2: the hole also runs up into the cap, so the border follows the
                        // cap's outline.
                        pathInternal.moveTo(x = borderSize,
                                            y = topCapHeight + borderSize);
                        pathInternal.lineTo(x = topCapLeft + borderSize, y);
                        // y is not reassigned here, so the later lineTo(x, y) comes back down to
                        // the body's inner top.
                        pathInternal.lineTo(x, borderSize);
                        // Moves to the cap's inner right edge: topCapLeft + border + capWidth - 2
                        // * border.
                        pathInternal.lineTo(x += topCapWidth - borderSize * 2f, borderSize);
                        pathInternal.lineTo(x, y);
                        pathInternal.lineTo(x = imageWidth - borderSize, y);
                        pathInternal.lineTo(x, y = imageHeight - borderSize);
                        pathInternal.lineTo(x = borderSize, y);
                        pathInternal.close();
                        break;

                        default:
                            break;
                }
                // In [+]
                canvas.save();
                // Only the region inside the outline and outside the inner hole stays drawable.
                canvas.clipPath(path);

                // Out [-]
                canvas.clipPath(pathInternal, Region.Op.DIFFERENCE);

                // Style 2 without padding adds a horizontal band one border thick at the fill
                // level, so the level shows as a border-coloured line. For height 200, border 10
                // and y1 84.36, the band runs from 100.64 to 110.64.
                if (mAppWidgetTheme.appWidgetStyle == 2 &&
                        backgroundPadding == 0f) {
                    final Path borderPath = new Path();
                    float cl;
                    cl = 0.5f * borderSize;
                    borderPath.moveTo(x = cl, y = (float) imageHeight - y1 - 1.5f * borderSize);
                    borderPath.lineTo(x = (float) imageWidth - cl, y);
                    borderPath.lineTo(x, y += borderSize);
                    borderPath.lineTo(x = cl, y);
                    borderPath.close();
                    canvas.clipPath(borderPath, Region.Op.UNION);
                }

                // drawColor fills the whole clip, so the ring and any band become the border
                // colour in one call.
                canvas.drawColor(borderColor);
                canvas.restore();// Out[-] ... In[+]
            }

            // Computed here and reused after the fill as the outline colour for the text.
            final int progressColor = averageColor(
                    AppWidgetsSettings.getProgressColorLow(mContext, appWidgetId),
                    AppWidgetsSettings.getProgressColorFull(mContext, appWidgetId),
                    mBatteryPercent);
            paint.setColor(progressColor);

            /* Draw progress  */
            switch (mAppWidgetTheme.appWidgetStyle) {
                case 3:
                case 1:
                    // Styles 1 and 3 fill a rectangle between the inner edges, rising y1 pixels
                    // from the inner bottom; for the numbers above it spans y 99.64 to 184.
                    paint.setStyle(FILL);
                    x = borderSize + backgroundPadding;
                    y = (float) imageHeight - borderSize - backgroundPadding - y1;
                    float xx = (float) imageWidth - borderSize - backgroundPadding;
                    float yy = (float) imageHeight - borderSize - backgroundPadding;
                    // With a background the fill is clipped to the outline, so it cannot spill
                    // past the stepped or rounded edges.
                    if (mAppWidgetTheme.hasBackground) {
                        canvas.save();
                        // In [+]
                        canvas.clipPath(path);
                    }
                    canvas.drawRect(x, y, xx, yy, paint);

                    if (mAppWidgetTheme.hasBackground) {
                        canvas.restore(); // Out[-]
                    }
                    break;

                case 2:
                    // Without padding the level was already shown as the band in the border block,
                    // so nothing more is drawn.
                    if (backgroundPadding == 0f) {
                        break;
                    }
                    Path pathInternal = new Path();
                    // The fill region runs between the inner edges with height y1; x moves right
                    // by the inner width and back again.
                    x = borderSize + backgroundPadding; y = (float) imageHeight - borderSize - backgroundPadding - y1;
                    pathInternal.moveTo(x, y);
                    x += imageWidth - borderSize * 2f - backgroundPadding * 2f; pathInternal.lineTo(x, y);
                    y += y1; pathInternal.lineTo(x, y);
                    x += -imageWidth + borderSize * 2f + backgroundPadding * 2f; pathInternal.lineTo(x, y);
                    pathInternal.close();
                    // A stroke of twice the border size clipped to its own path leaves only the
                    // inner half, giving an outline one border size thick inside the fill region.
                    paint.setStyle(STROKE);
                    paint.setStrokeWidth(borderSize * 2f);
                    // In [+]
                    canvas.save();
                    canvas.clipPath(pathInternal);
                    canvas.drawPath(pathInternal, paint);
                    canvas.restore(); // Out[-]
                    break;

                default:
                    break;
            }

            /* Background shadow */
            if (mAppWidgetTheme.hasBackground &&
                    ((indexAppWidgetStyle = mAppWidgetTheme.appWidgetStyle) == 3 ||
                            indexAppWidgetStyle == 1)
                    ) {
                // Shadow over the right half of the outline, drawn after the fill so it darkens
                // both the background and the progress.
                canvas.save();
                // In [+]
                canvas.clipPath(path);
                paint.setStyle(FILL);
                paint.setColor(mAppWidgetTheme.backgroundShadowColor);
                canvas.drawRect((float) imageWidth / 2f, 0,
                                (float) imageWidth, (float) imageHeight, paint);
                canvas.restore(); // Out [-]

                // With a border, an extra polygon is filled in the shadow colour: it covers the
                // right border from below the cap down to the bottom and the bottom border back to
                // the left, with slanted ends.
                if (mAppWidgetTheme.hasBorder) {
                    x = (float) imageWidth - borderSize;
                    y = topCapHeight + borderSize;
                    final Path shadowPath = new Path();
                    shadowPath.moveTo(x, y);
                    y += borderSize; shadowPath.lineTo((float) imageWidth, y);
                    y = (float) imageHeight; shadowPath.lineTo((float) imageWidth, y);
                    x = borderSize * 2f; shadowPath.lineTo(x, y);
                    y -= borderSize; shadowPath.lineTo(borderSize, y);
                    x = (float) imageWidth - borderSize; shadowPath.lineTo(x, y);
                    shadowPath.close();
                    // Clears any shader left on the shared paint so the polygon gets the plain
                    // shadow colour.
                    paint.setShader(null);
                    canvas.drawPath(shadowPath, paint);
                }
            }

            /* Text */
            if (mAppWidgetTheme.hasText &&
                    ((indexAppWidgetStyle = mAppWidgetTheme.appWidgetStyle) == 3 ||
                            indexAppWidgetStyle == 1)
                    ) {
                // Same number-plus-symbol layout as the circle style, with the image height as the
                // size reference.
                final String batteryPercent = Integer.toString(mBatteryPercentInt);
                final String percentSymbol = Character.toString('%');

                // Kept in a variable because the paints switch to the progress colour for the
                // outline and back.
                final int textColor = averageColor(
                        AppWidgetsSettings.getTextColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getTextColorFull(mContext, appWidgetId),
                        mBatteryPercent);

                paint.setStyle(FILL);
                paint.setTextAlign(LEFT);
                paint.setColor(textColor);
                // Copy of the shared paint for the smaller percent sign.
                TextPaint paint2 = new TextPaint(paint);
                paint2.setTextAlign(LEFT);

                // Start at 10sp
                paint.setTextSize(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                // Scale the text to the image height
                paint.setTextSize(paint.getTextSize()
                                          * (float) imageHeight
                                          / paint.measureText(batteryPercent)
                                          * textSizeRatio);

                // The number's width becomes about textSizeRatio times the image height, so it can
                // be wider or narrower than the image depending on the ratios.
                final float batteryPercentWidth = paint.measureText(batteryPercent);

                final Rect batteryPercentBounds = new Rect();
                // Glyph bounds for gravity 0, measured before the stroke enlarges the text.
                paint.getTextBounds(batteryPercent, 0, batteryPercent.length(), batteryPercentBounds);

                // The percent symbol is half the size of the main text
                paint2.setTextSize(paint.getTextSize() * 0.5f);
                // Half the number's size, as in the circle style.
                final float percentSymbolWidth = paint2.measureText(percentSymbol);

                final Rect percentSymbolBounds = new Rect();
                paint2.getTextBounds(percentSymbol, 0, percentSymbol.length(), percentSymbolBounds);

                // Create separation space between main text and percent symbol
                final float horizontalConfig = percentSymbolWidth / 20.0f;
                // Centred across the image width with the same gap and fontDx shift as the circle
                // style.
                x = ((float) imageWidth
                        // The width of big text
                        - batteryPercentWidth
                        // The width of small text
                        - percentSymbolWidth
                        // The space between main text and secondary text
                        - horizontalConfig) / 2f
                        // Add any custom user configuration
                        + mAppWidgetTheme.fontDx * paint.getTextSize();

                // Baseline at half the image height plus the fontDy offset.
                y = ((float) imageHeight / 2f)
                        + mAppWidgetTheme.fontDy * paint.getTextSize();

                // Text stroke - START
                final float strokeThickness =
                        mAppWidgetTheme.hasBorder ? 0f :
                                paint.getTextSize() * mAppWidgetTheme.textStrokeRatio;
                // The widths used for x were measured before this growth, so the enlarged text
                // sits slightly off the computed position, which the half-thickness shift offsets.
                paint.setTextSize(paint.getTextSize() + strokeThickness);

                if (strokeThickness > 0f) {
                    paint.setStyle(FILL_AND_STROKE);
                    paint.setStrokeWidth(strokeThickness * 2f);
                    // The outline takes the progress colour, so the digits stand apart from the
                    // fill behind them.
                    paint.setColor(progressColor);
                    canvas.drawText(batteryPercent,
                                    x - strokeThickness / 2f,
                                    y + strokeThickness / 2f, paint);
                }
                // Text stroke - END

                paint.setStyle(FILL);
                // The fill pass is drawn over the outline at the same point so only the outer part
                // of the stroke stays visible.
                paint.setColor(textColor);
                canvas.drawText(batteryPercent,
                                x - strokeThickness / 2f,
                                y + strokeThickness / 2f, paint);

                // The symbol starts after the number's width as measured before the stroke growth.
                x = x + horizontalConfig + batteryPercentWidth;

                final float customVerticalOffset;

                // Same gravity rules as in the circle style, using the image height.
                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case 0:
                        customVerticalOffset = -batteryPercentBounds.height() + percentSymbolBounds.height();
                        y = y + customVerticalOffset;
                        break;

                    case 1:
                        // Uses paint2's size before its own stroke growth below.
                        customVerticalOffset = ((float) imageHeight / 2f)
                                + mAppWidgetTheme.fontDy * paint2.getTextSize();
                        y = customVerticalOffset;
                        break;

                    default:
                        customVerticalOffset = 0f;
                        y = y + customVerticalOffset;
                        break;
                }

                // Text stroke - START
                final float strokeThickness2 =
                        mAppWidgetTheme.hasBorder ? 0f :
                                paint2.getTextSize() * mAppWidgetTheme.textStrokeRatio;
                paint2.setTextSize(paint2.getTextSize() + strokeThickness2);

                // The outline is drawn only when a thickness was computed, that is when the theme
                // has no border.
                if (strokeThickness2 > 0f) {
                    paint2.setStyle(FILL_AND_STROKE);
                    paint2.setStrokeWidth(strokeThickness2 * 2f);
                    paint2.setColor(progressColor);
                    canvas.drawText(percentSymbol,
                                    x - strokeThickness2 / 2f,
                                    y + strokeThickness2 / 2f, paint2);
                }
                // Text stroke - END

                paint2.setStyle(FILL);
                // Fill pass for the symbol over its outline.
                paint2.setColor(textColor);
                canvas.drawText(percentSymbol,
                                x - strokeThickness2 / 2f,
                                y + strokeThickness2 / 2f, paint2);
            }

            // The cached bitmap is given to the view; recycling waits for the end of the run.
            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bitmap);
            return true;
        }

        /**
         * Draws the custom circle style from theme drawables: a background bitmap centred in the
         * square, a progress bitmap clipped to a clockwise sector from 12 o'clock, optional start
         * and end caps, and optional text. Drawables that are not bitmaps are skipped. Always
         * returns true.
         */
        private boolean drawCircleCustomBattery(int appWidgetId, int imageSize,
                                          @NonNull RemoteViews remoteViews) {
            final float textSizeRatio = AppWidgetsSettings.getTextSizeRatio(mContext, appWidgetId);

            final Bitmap bmp = Bitmap.createBitmap(imageSize, imageSize, ARGB_8888);
            addBitmapsToCache(bmp);

            final Canvas canvas = new Canvas(bmp);
            final Paint paint = getPaint();
            // The shared paint is already anti-aliased from getPaint; it is also used here for
            // bitmap drawing.
            paint.setAntiAlias(true);

            // Draw background
            final Drawable backgroundDrawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customBackgroundDrawableId);
            // Only bitmap drawables are handled; any other drawable type leaves the background
            // empty.
            if (backgroundDrawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
                int widthOriginal = bitmap.getWidth();
                int heightOriginal = bitmap.getHeight();

                // Dividing by this factor fits the drawable's longer side to the image size and
                // keeps its aspect: 400 by 300 into 200 gives scale 2 and a 200 by 150 bitmap.
                float scale = (float) Math.max(widthOriginal, heightOriginal) /
                        (float) Math.max(imageSize, imageSize); // Get real scale factor.

                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        Math.round((float) widthOriginal / scale),
                        Math.round((float) heightOriginal / scale),
                        true /* filter */);

                // Centred with integer division; the 200 by 150 example is drawn at (0, 25).
                canvas.drawBitmap(
                        bitmap,
                        (imageSize - bitmap.getWidth()) / 2,
                        (imageSize - bitmap.getHeight()) / 2,
                        paint);

                // Only the scaled copy is recycled. The drawable's own bitmap is not, because it
                // comes from the resources and may be shared; scaling to its own size returns it.
                if (bitmap != ((BitmapDrawable) backgroundDrawable).getBitmap()) bitmap.recycle();
            }

            // Draw progress
            final Drawable progressDrawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customProgressDrawableId);
            // The progress bitmap is needed for the sector fill and also sets the scale for the
            // caps.
            if (progressDrawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) progressDrawable).getBitmap();
                int widthOriginal = bitmap.getWidth();
                int heightOriginal = bitmap.getHeight();

                // The caps are scaled by this same factor so they keep their size relative to the
                // progress art.
                float scale = (float) Math.max(widthOriginal, heightOriginal) /
                        (float) Math.max(imageSize, imageSize); // Get real scale factor.

                // Caps are drawn only from 1 to 99 percent: a level of 0.005 or 1.0 shows no caps.
                if (0.01f <= mBatteryPercent && mBatteryPercent <= 0.99f) {
                    Drawable progressStartDrawable = null;
                    try {
                        progressStartDrawable = ContextCompat.getDrawable(
                                mContext, mAppWidgetTheme.customProgressStartDrawableId);
                    }
                    // Ignore a missing drawable.
                    catch (Exception ignored) {}
                    // A start cap that is missing or not a bitmap is skipped.
                    if (progressStartDrawable instanceof BitmapDrawable) {
                        Bitmap bitmapProgressStart = ((BitmapDrawable) progressStartDrawable).getBitmap();
                        widthOriginal = bitmapProgressStart.getWidth();
                        heightOriginal = bitmapProgressStart.getHeight();

                        // Scaled copy of the start cap; width and height here are the cap's own,
                        // held in the reused local variables.
                        bitmapProgressStart = Bitmap.createScaledBitmap(
                                bitmapProgressStart,
                                Math.round((float) widthOriginal / scale),
                                Math.round((float) heightOriginal / scale),
                                true);

                        // Drawn unrotated at the top-left corner of the image.
                        canvas.drawBitmap(bitmapProgressStart, 0, 0, paint);
                    }

                    Drawable progressEndDrawable = null;
                    try {
                        progressEndDrawable = ContextCompat.getDrawable(
                                mContext, mAppWidgetTheme.customProgressEndDrawableId);
                    }
                    // Ignore a missing drawable.
                    catch (Exception ignored) {}
                    // An end cap that is missing or not a bitmap is skipped.
                    if (progressEndDrawable instanceof BitmapDrawable) {
                        Bitmap bitmapProgressEnd = ((BitmapDrawable) progressEndDrawable).getBitmap();
                        widthOriginal = bitmapProgressEnd.getWidth();
                        heightOriginal = bitmapProgressEnd.getHeight();

                        bitmapProgressEnd = Bitmap.createScaledBitmap(
                                bitmapProgressEnd,
                                Math.round((float) widthOriginal / scale),
                                Math.round((float) heightOriginal / scale),
                                true);

                        // Rotated about the cap bitmap's own centre by the level as a full turn:
                        // 0.25 gives 90 degrees, 0.57 gives 205.2. That centre matches the image
                        // centre only when the scaled cap is as large as the image.
                        Matrix m = new Matrix();
                        m.postRotate(mBatteryPercent * 360, bitmapProgressEnd.getWidth()/2f, bitmapProgressEnd.getHeight()/2f);
                        canvas.drawBitmap(bitmapProgressEnd, m, paint);
                    }
                }

                // Saved before the sector clip and restored after the draw, so the text below is
                // not clipped.
                canvas.save();
                // The scale uses the progress bitmap's own size, not widthOriginal and
                // heightOriginal, which the cap blocks above may have set to the caps' sizes.
                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        Math.round((float) bitmap.getWidth() / scale),
                        Math.round((float) bitmap.getHeight() / scale),
                        true /* filter */);

                // The end point lies on the circle inscribed in the square image.
                float radius = Math.min(imageSize, imageSize) / 2f;
                float centerX = (float) imageSize / 2f;
                float centerY = (float) imageSize / 2f;
                // Angle 0 starts at the top
                float x = (float) (Math.cos(mBatteryPercent * 2 * Math.PI - Math.PI/2) * radius + centerX);
                // The angle is the level as a full turn, shifted back a quarter so 0 points up:
                // 0.25 gives the point (imageSize, imageSize / 2) at 3 o'clock.
                float y = (float) (Math.sin(mBatteryPercent * 2 * Math.PI - Math.PI/2) * radius + centerY);
                // The clip polygon runs from the centre to the level point, then counter-clockwise
                // through each corner the sweep has passed, to the top-right corner and the top
                // middle, covering the sector from 12 o'clock clockwise to the level. At 0.6 it
                // includes the bottom-left and bottom-right corners but not the top-left one.
                Path trianglePath = new Path();
                trianglePath.moveTo(centerX, centerY);
                trianglePath.lineTo(x, y); // point on the circle
                if (mBatteryPercent > 0.75f) {
                    trianglePath.lineTo(0f, 0f); // top left
                }
                if (mBatteryPercent > 0.5f) {
                    trianglePath.lineTo(0f, (float) imageSize); // bottom left
                }
                if (mBatteryPercent > 0.25f) {
                    trianglePath.lineTo((float) imageSize, (float) imageSize); // bottom right
                }
                trianglePath.lineTo((float) imageSize, 0f); // top right
                trianglePath.lineTo(centerX, 0f); // middle top
                trianglePath.close();
                canvas.clipPath(trianglePath);
                // Only the part of the centred progress bitmap inside the sector is drawn.
                canvas.drawBitmap(bitmap,
                                  (imageSize - bitmap.getWidth()) / 2,
                                  (imageSize - bitmap.getHeight()) / 2,
                                  paint);

                // Only the scaled copy is recycled, as with the background above.
                if (bitmap != ((BitmapDrawable) progressDrawable).getBitmap()) bitmap.recycle();
                canvas.restore();
            }

            // Draw text
            if (mAppWidgetTheme.hasText) {
                // Text layout is the same as in drawCircleBattery, with no outline.
                final String batteryPercent = Integer.toString(mBatteryPercentInt);
                final String percentSymbol = Character.toString('%');

                paint.setStyle(FILL);
                paint.setTextAlign(LEFT);
                paint.setColor(averageColor(
                        AppWidgetsSettings.getTextColorLow(mContext, appWidgetId),
                        AppWidgetsSettings.getTextColorFull(mContext, appWidgetId),
                        mBatteryPercent));
                TextPaint paint2 = new TextPaint(paint);
                paint2.setTextAlign(LEFT);

                // Start at 10sp
                paint.setTextSize(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                // Scale the text to the image width
                paint.setTextSize(paint.getTextSize()
                                          * (float) imageSize
                                          / paint.measureText(batteryPercent)
                                          * textSizeRatio);

                // Sized so the number spans about textSizeRatio of the image width.
                final float batteryPercentWidth = paint.measureText(batteryPercent);

                final Rect batteryPercentBounds = new Rect();
                paint.getTextBounds(batteryPercent, 0, batteryPercent.length(), batteryPercentBounds);

                // The percent symbol is half the size of the main text
                paint2.setTextSize(paint.getTextSize() * 0.5f);
                final float percentSymbolWidth = paint2.measureText(percentSymbol);

                final Rect percentSymbolBounds = new Rect();
                paint2.getTextBounds(percentSymbol, 0, percentSymbol.length(), percentSymbolBounds);

                // Create separation space between main text and percent symbol
                final float horizontalConfig = percentSymbolWidth / 20.0f;
                // Centres the number, gap and symbol as one run, then applies fontDx.
                float x = ((float) imageSize
                        // The width of big text
                        - batteryPercentWidth
                        // The width of small text
                        - percentSymbolWidth
                        // The space between main text and secondary text
                        - horizontalConfig) / 2f
                        // Add any custom user configuration
                        + mAppWidgetTheme.fontDx * paint.getTextSize();

                float y = ((float) imageSize / 2f)
                        + mAppWidgetTheme.fontDy * paint.getTextSize();

                canvas.drawText(batteryPercent, x, y, paint);

                x = x + horizontalConfig + batteryPercentWidth;

                final float customVerticalOffset;

                // Same symbol gravity rules as drawCircleBattery.
                switch (mAppWidgetTheme.percentSymbolVerticalGravity) {
                    case 0:
                        customVerticalOffset = -batteryPercentBounds.height() + percentSymbolBounds.height();
                        y = y + customVerticalOffset;
                        break;

                    case 1:
                        customVerticalOffset = ((float) imageSize / 2f)
                                + mAppWidgetTheme.fontDy * paint2.getTextSize();
                        y = customVerticalOffset;
                        break;

                    default:
                        customVerticalOffset = 0f;
                        y = y + customVerticalOffset;
                        break;
                }

                canvas.drawText(percentSymbol, x, y, paint2);
            }

            // bmp is the cached output; bitmap in the blocks above was only a scaled copy.
            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bmp);
            return true;
        }

        /**
         * Draws the custom rectangle style: the background drawable centred in a square image,
         * then the progress drawable shown from the bottom up to the battery level. No text is
         * drawn. Always returns true.
         */
        private boolean drawRectangleCustomBattery(int appWidgetId, int imageSize,
                                          @NonNull RemoteViews remoteViews) {
            final Bitmap bmp = Bitmap.createBitmap(imageSize, imageSize, ARGB_8888);
            addBitmapsToCache(bmp);

            final Canvas canvas = new Canvas(bmp);
            final Paint paint = getPaint();
            paint.setAntiAlias(true);

            // Draw background
            final Drawable backgroundDrawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customBackgroundDrawableId);
            // Only bitmap drawables are drawn, as in the custom circle style.
            if (backgroundDrawable instanceof BitmapDrawable) {

                Bitmap bitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
                int widthOriginal = bitmap.getWidth();
                int heightOriginal = bitmap.getHeight();

                // Fits the longer side to the image size while keeping the aspect.
                float scale = (float) Math.max(widthOriginal, heightOriginal) /
                        (float) Math.max(imageSize, imageSize); // Get real scale factor.

                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        Math.round((float) widthOriginal / scale),
                        Math.round((float) heightOriginal / scale),
                        true /* filter */);

                canvas.drawBitmap(
                        bitmap,
                        (imageSize - bitmap.getWidth()) / 2,
                        (imageSize - bitmap.getHeight()) / 2,
                        paint);

                if (bitmap != ((BitmapDrawable) backgroundDrawable).getBitmap()) bitmap.recycle();
            }

            // Draw progress
            final Drawable progressDrawable = ContextCompat.getDrawable(mContext, mAppWidgetTheme.customProgressDrawableId);
            // The progress bitmap is scaled the same way and shown through a clip.
            if (progressDrawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) progressDrawable).getBitmap();
                int widthOriginal = bitmap.getWidth();
                int heightOriginal = bitmap.getHeight();

                float scale = (float) Math.max(widthOriginal, heightOriginal) /
                        (float) Math.max(imageSize, imageSize); // Get real scale factor.

                bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        Math.round((float) widthOriginal / scale),
                        Math.round((float) heightOriginal / scale),
                        true /* filter */);

                canvas.save();

                // The mask covers the top (1 - level) of the whole image; for size 200 and level
                // 0.57 it covers y 0 to 86, so the progress art shows from 86 to 200. The split
                // uses the image height, not the bitmap's own extent.
                Path wallpaperMaskPath = new Path();
                wallpaperMaskPath.addRect(
                        0f, 0f, (float) imageSize, (float) imageSize * (1f - mBatteryPercent), Path.Direction.CW);

                // DIFFERENCE keeps everything outside the mask, that is the bottom part of the
                // image.
                canvas.clipPath(wallpaperMaskPath, Region.Op.DIFFERENCE);
                canvas.drawBitmap(
                        bitmap,
                        (imageSize - bitmap.getWidth()) / 2,
                        (imageSize - bitmap.getHeight()) / 2,
                        paint);

                // The drawable's own bitmap is left alone; only a scaled copy is recycled.
                if (bitmap != ((BitmapDrawable) progressDrawable).getBitmap()) bitmap.recycle();

                canvas.restore();
            }

            remoteViews.setImageViewBitmap(R.id.mbw_31f102d8__image, bmp);
            return true;
        }
    }

    /** Returns color of the average between two colors and its ratio. */
    protected static int averageColor(int color1, int color2, float ratio) {
        // Linear blend per channel, alpha included: ratio 0 gives color1 and ratio 1 gives color2.
        // From opaque red to opaque green at 0.57, red is 255 * 0.43 = 109.65 and green is 255 *
        // 0.57 = 145.35; the int casts truncate these to 109 and 145.
        final float inverseRatio = 1f - ratio;
        final float r = (float)Color.red(color1) * inverseRatio + (float)Color.red(color2) * ratio;
        final float g = (float)Color.green(color1) * inverseRatio + (float)Color.green(color2) * ratio;
        final float b = (float)Color.blue(color1) * inverseRatio + (float)Color.blue(color2) * ratio;
        final float a = (float)Color.alpha(color1) * inverseRatio + (float)Color.alpha(color2) * ratio;
        // Each channel is cast to int, dropping the fraction rather than rounding.
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }
}
