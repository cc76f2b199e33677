/*
 * Renders a digital clock (the time and an optional date) into a bitmap for each home-screen
 * widget and pushes it through RemoteViews, then queues itself again for the start of the next
 * minute while any widget exists. scheduleAppWidgetsUpdater queues the job with the widget IDs and
 * an alternate-mode flag. onStartJob applies that flag and runs AppWidgetsUpdater on the calling
 * thread. For each widget, updateAppWidget picks a theme, draws the image with drawDateTime and
 * sets up tap intents. A tap comes back through onStartCommand, which starts the chosen app or the
 * settings screen. drawDateTime first fits text sizes to a four-cell reference width, then
 * composes the background, the time and the date.
 */
package com.pririrex.libs.app_widgets.digital_clock.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.pririrex.libs.app_widgets.digital_clock.ActivityAppWidgetSettings;
import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.services.JobSchedulerService;
import com.pririrex.libs.commons.utils.Bitmaps;
import com.pririrex.libs.commons.utils.CommonSettings;

import bratania.android.res.Font;
import bratania.android.simpleprovider.SimpleProvider;
import bratania.android.simpleprovider.services.CPOExecutor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Serves two kinds of start: scheduled jobs that redraw widgets, and plain service intents
 * carrying ACTION_LAUNCH_APP_SHORTCUT that come from widget taps.
 */
public class DigitalClockAppWidgetsUpdaterService extends JobService {

    /**
     * Prefix for the action and extra keys below, and the tag for error logging in onStartCommand.
     */
    private static final String CLASSNAME = DigitalClockAppWidgetsUpdaterService.class.getName();

    private static final Uri DUMMY_URI = new Uri.Builder().authority(CLASSNAME).build();

    /** Flag telling whether the application widgets are in their alternate mode. */
    public static final String EXTRA_APP_WIDGET_ALTERNATE = CLASSNAME + ".APP_WIDGET_ALTERNATE";

    /**
     * The only action onStartCommand handles itself; intents carrying it are built by
     * newIntentToLaunchAppShortcut.
     */
    public static final String ACTION_LAUNCH_APP_SHORTCUT = CLASSNAME + ".LAUNCH_APP_SHORTCUT";

    /**
     * Int extra naming the tapped widget; onStartCommand reads it with INVALID_APPWIDGET_ID as the
     * default.
     */
    public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";

    /**
     * Parcelable ComponentName extra; when it is absent or null, onStartCommand opens the widget's
     * settings screen instead of an app.
     */
    public static final String EXTRA_APP_SHORTCUT = CLASSNAME + ".APP_SHORTCUT";

    /**
     * Same as call {@code scheduleAppWidgetsUpdater(context, appWidgetIds, 0)}.
     */
    public static void scheduleAppWidgetsUpdater(Context context, int[] appWidgetIds) {
        // Zero delay asks for the update as soon as the scheduler allows.
        scheduleAppWidgetsUpdater(context, appWidgetIds, 0);
    }

    /**
     * Schedule to update application widgets.
     *
     * @param context      the context.
     * @param appWidgetIds list of app widget IDs. If {@code null}, all app widgets will be updated.
     * @param delayInSecs  delay time in seconds.
     */
    public static void scheduleAppWidgetsUpdater(Context context,
                                                 int[] appWidgetIds,
                                                 int delayInSecs) {
        // Alternate mode is read from the first ID only, and the job restores it for that ID only.
        boolean appWidgetAlternate = appWidgetIds != null && appWidgetIds.length > 0 && CommonSettings.isAppWidgetAlternate
                (appWidgetIds[0]);

        // The widget IDs and the alternate flag travel as job extras; onStartJob reads the IDs
        // back under JobSchedulerService.EXTRA_APP_WIDGET_IDS and the flag under
        // EXTRA_APP_WIDGET_ALTERNATE.
        new JobSchedulerService.Builder(context, DigitalClockAppWidgetsUpdaterService.class)
                .appWidgetIds(appWidgetIds)
                .delay(delayInSecs)
                .addExtra(EXTRA_APP_WIDGET_ALTERNATE, appWidgetAlternate)
                .schedule();
    }

    /**
     * Create new {@link Intent} to launch an application shortcut.
     *
     * @param context      the context.
     * @param appWidgetId  app widget ID.
     * @param appShortcut  the shortcut, from {@link LibSettings.DigitalClockAppWidgets#getAppShortcut(Context, int)}.
     *                     This is the component name which will be launched.
     * @return the intent you would like to launch application shortcut.
     */
    public static final Intent newIntentToLaunchAppShortcut(Context context,
                                                            int appWidgetId,
                                                            ComponentName appShortcut) {
        // The explicit component points the tap back at this service, so onStartCommand decides
        // what to launch. appShortcut may be null; then onStartCommand falls back to the settings
        // screen.
        Intent intent = new Intent(ACTION_LAUNCH_APP_SHORTCUT, null, context, DigitalClockAppWidgetsUpdaterService.class)
                .putExtra(EXTRA_APP_WIDGET_ID, appWidgetId)
                .putExtra(EXTRA_APP_SHORTCUT, appShortcut);
        // Unique data per intent, so pending intents of different app widgets don't collide
        return intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
    }

    /**
     * Delete application widgets' settings.
     *
     * @param context      the context.
     * @param appWidgetIds set of app widget IDs to be deleted.
     */
    public static final void deleteAppWidgetSettings(Context context, int[] appWidgetIds) {
        // One delete operation per widget ID; the array must not be null, since the for-each loop
        // would throw.
        List<ContentProviderOperation> operations = new ArrayList<>();
        for (int appWidgetId : appWidgetIds)
            operations.add(LibSettings.DigitalClockAppWidgets.i.getCpoToDeleteSettings(context, appWidgetId));
        // Every delete is sent as one batch to the provider authorities registered for
        // LibSettings.
        CPOExecutor.IntentBuilder.newBatchOperations(context, null,
                SimpleProvider.getAuthorities(context, LibSettings.class))
                .addOperations(operations)
                .start();
    }

    /**
     * Handles the widget's tap: starts the chosen app, or with none chosen the settings screen.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and any other action go to the JobService superclass, which handles job
        // dispatch.
        if (intent == null || !ACTION_LAUNCH_APP_SHORTCUT.equals(intent.getAction()))
            return super.onStartCommand(intent, flags, startId);
        // A null shortcut means no app was chosen for this widget.
        ComponentName appShortcut = intent.getParcelableExtra(EXTRA_APP_SHORTCUT);
        // With a shortcut, an explicit MAIN/LAUNCHER intent opens that component. Without one, the
        // settings intent is built for the widget ID, or for INVALID_APPWIDGET_ID if the extra is
        // missing.
        Intent launcher = appShortcut != null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(appShortcut)
                : ActivityAppWidgetSettings.newIntentToUpdateAppWidget(this, intent.getIntExtra(EXTRA_APP_WIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID));
        // A failed launch, such as a component that no longer exists, is logged and swallowed so
        // the service still stops below.
        try {
            // NEW_TASK is required because the activity is started from a service context, not
            // from an activity.
            startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            Log.e(CLASSNAME, t.getMessage(), t);
        }
        // stopSelf(startId) stops the service only when this is its most recent start request, so
        // a newer tap still being handled is not cut off.
        stopSelf(startId);
        // A tap is one-shot, so the service is not restarted with this intent if the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The IDs may be null; AppWidgetsUpdater then updates every widget of the providers.
        int[] appWidgetIds = params.getExtras().getIntArray(JobSchedulerService.EXTRA_APP_WIDGET_IDS);
        // Alternate mode is turned on here and never turned off, so once it is on for a widget it
        // stays on. The flag was read from the first ID, so only that widget gets it.
        if (params.getExtras().getBoolean(EXTRA_APP_WIDGET_ALTERNATE) && appWidgetIds != null && appWidgetIds.length > 0) {
            CommonSettings.setAppWidgetAlternate(appWidgetIds[0], true);
        }
        // The update runs to completion here, including the next-minute reschedule in run().
        new AppWidgetsUpdater(DigitalClockAppWidgetsUpdaterService.this, appWidgetIds).run();
        // False tells the dispatcher that no work continues in the background after this method
        // returns.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // True asks the dispatcher to retry the job if it is stopped early.
        return true;
    }

    /** This class updates all provided app widget IDs. */
    protected class AppWidgetsUpdater implements Runnable {

        /**
         * Kept for resources and settings lookups; the service itself is passed in from
         * onStartJob.
         */
        private final Context mContext;
        private final AppWidgetManager mAppWidgetManager;
        /**
         * Fixed at construction; run() does not pick up widgets added later, but the reschedule in
         * run() does.
         */
        private final int[] mAppWidgetIds;

        /**
         * Create new {@link AppWidgetsUpdater}.
         *
         * @param context      the context.
         * @param appWidgetIds list of app widget IDs to be updated. If {@code null}, this will update all app widget
         *                     IDs of {@link DigitalClockAppWidgetProvider}s.
         */
        public AppWidgetsUpdater(@NonNull Context context, int[] appWidgetIds) {
            mContext = context;
            // A null argument means all widgets of every provider class, queried once here.
            mAppWidgetIds = appWidgetIds != null ? appWidgetIds : AppWidgetUtils.getAppWidgetIdsAsArray(mContext,
                    DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES);
            mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        }

        @Override
        public void run() {
            // The finally block reschedules even when an update throws, so one failing widget does
            // not stop the clock.
            try {
                updateAllAppWidgets();
            } finally {
                // Schedule the next update at the start of the next minute
                int[] appWidgetIds = AppWidgetUtils.getAppWidgetIdsAsArray(mContext,
                        DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES);
                // Once no widgets remain, nothing is scheduled and the once-a-minute chain ends.
                if (appWidgetIds != null && appWidgetIds.length > 0) {
                    // Delay = 60 minus the current second: at 10:15:45 the next run is 15 seconds
                    // away, at the next minute boundary; at second 0 it is a full 60.
                    Calendar currentTime = Calendar.getInstance();
                    // All current IDs are passed, not mAppWidgetIds, so widgets added since
                    // construction join the next run; the alternate flag is then read from the
                    // first of them.
                    DigitalClockAppWidgetsUpdaterService.scheduleAppWidgetsUpdater(
                            mContext,
                            appWidgetIds,
                            60 - currentTime.get(Calendar.SECOND));
                }
            }
        }

        protected void updateAllAppWidgets() {
            for (int appWidgetId : mAppWidgetIds) {

                // An interrupted thread stops the loop; the remaining widgets keep their old image
                // until the next scheduled run.
                if (Thread.currentThread().isInterrupted()) break;

                updateAppWidget(appWidgetId);
            }
        }

        /**
         * Update one app widget.
         *
         * @param appWidgetId the app widget ID to update.
         */
        protected void updateAppWidget(int appWidgetId) {
            // A null info means the ID is no longer bound to a provider, so there is nothing to
            // update.
            AppWidgetProviderInfo appWidgetInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            if (appWidgetInfo == null) return;

            // The theme list differs between normal and alternate mode, so a widget's stored theme
            // index is resolved against the list for its current mode.
            LibSettings.AppWidgets.Theme[] themes = LibSettings.AppWidgets.getThemes(mContext, CommonSettings
                    .isAppWidgetAlternate(appWidgetId));
            int themeIndex = LibSettings.DigitalClockAppWidgets.i.getThemeIndex(mContext, appWidgetId);
            // An out-of-range stored index falls back to the first theme: index 5 with 3 themes
            // gives theme 0.
            if (themeIndex < 0 || themeIndex >= themes.length) themeIndex = 0;
            LibSettings.AppWidgets.Theme theme = themes[themeIndex];

            // A fresh RemoteViews built from the provider's initial layout, so every view's
            // visibility and handlers must be set again on each update.
            RemoteViews remoteViews = new RemoteViews(getPackageName(), appWidgetInfo.initialLayout);

            // Render the date-time
            long start = System.currentTimeMillis();
            // The log line below records how long rendering took, measured from just before this
            // call.
            Bitmap image = drawDateTime(appWidgetInfo, appWidgetId, theme);
            Log.d("DCAW_05EE8FE9", "drawDateTime() >> rendered bitmap in " + (System.currentTimeMillis() - start) +
                    "ms");
            remoteViews.setViewVisibility(R.id.nw__digital_clock_app_widget__image, View.VISIBLE);
            remoteViews.setImageViewBitmap(R.id.nw__digital_clock_app_widget__image, image);

            // Setting app shortcut
            ComponentName appShortcut = LibSettings.DigitalClockAppWidgets.i.getAppShortcut(mContext, appWidgetId);
            // Every widget uses request code 0. The unique data URI set in
            // newIntentToLaunchAppShortcut keeps their pending intents apart, and
            // FLAG_CANCEL_CURRENT replaces this widget's earlier one with the current extras.
            remoteViews.setOnClickPendingIntent(
                    R.id.nw__digital_clock_app_widget__root,
                    PendingIntent.getService(
                            mContext,
                            0,
                            newIntentToLaunchAppShortcut(mContext, appWidgetId, appShortcut),
                            PendingIntent.FLAG_CANCEL_CURRENT));

            // Should show settings?
            if (LibSettings.DigitalClockAppWidgets.i.isButtonSettingsShown(mContext, appWidgetId)) {
                // The settings button opens the settings activity directly, while a tap on the
                // root goes through the service.
                remoteViews.setOnClickPendingIntent(
                        R.id.nw__digital_clock_app_widget__image_settings,
                        PendingIntent.getActivity(
                                mContext,
                                0,
                                ActivityAppWidgetSettings.newIntentToUpdateAppWidget(mContext, appWidgetId),
                                PendingIntent.FLAG_CANCEL_CURRENT));

                remoteViews.setImageViewResource(
                        R.id.nw__digital_clock_app_widget__image_settings, theme.resIcAppWidgetSettings);
                // setImageAlpha exists from Jelly Bean on; older versions use setAlpha. 85 out of
                // 255 gives the icon one third opacity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    remoteViews.setInt(R.id.nw__digital_clock_app_widget__image_settings, "setImageAlpha", 85);
                else
                    remoteViews.setInt(R.id.nw__digital_clock_app_widget__image_settings, "setAlpha", 85);
                remoteViews.setViewVisibility(R.id.nw__digital_clock_app_widget__image_settings, View.VISIBLE);
            } else remoteViews.setViewVisibility(R.id.nw__digital_clock_app_widget__image_settings, View.GONE);

            // Hide progress bar
            remoteViews.setViewVisibility(R.id.nw__digital_clock_app_widget__progress_bar, View.GONE);

            // Subclass hook that may still change remoteViews before they are pushed.
            onUpdateAppWidget(appWidgetId, theme, remoteViews);

            // The only point at which the widget on the home screen actually changes.
            mAppWidgetManager.updateAppWidget(appWidgetId, remoteViews);
            // Runs after the push, so changes made to remoteViews here reach the widget only on a
            // later update.
            onAfterUpdatingAppWidget(appWidgetId, remoteViews);

            // The rendered bitmap is recycled only after the push and the after-hook have both
            // run.
            image.recycle();
            System.gc();
        }

        /**
         * Called after updating the app widget.
         */
        protected void onAfterUpdatingAppWidget(int appWidgetId, RemoteViews remoteViews) {
        }

        /**
         * Called at the end of {@link #updateAppWidget(int)} but before updating the app widget via {@link
         * AppWidgetManager}. Need to perform some callbacks before updating? Override this method.
         */
        protected void onUpdateAppWidget(int appWidgetId, LibSettings.AppWidgets.Theme theme, RemoteViews remoteViews) {
        }

        /**
         * Draw date-time into a {@link Bitmap}.
         *
         * @param appWidgetInfo the app widget information.
         * @param appWidgetId   app widget ID.
         * @param theme         app widget's theme.
         * @return image drawn.
         */
        @SuppressWarnings("deprecation")
        protected Bitmap drawDateTime(AppWidgetProviderInfo appWidgetInfo, final int appWidgetId, final LibSettings
                .AppWidgets.Theme theme) {
            // Reference size for every fit check below. With no background the text may use the
            // full width in both directions; with a background it gets 75% of the width and 50% in
            // height, leaving room for the drawn shape.
            float appWidgetMinWidth = getResources().getDimension(R.dimen.nw_commons__app_widget_min_width_4_cells);

            Rect backgroundPadding = new Rect();
            Drawable decodedDrawable = null;
            int backgroundColor = 0;
            // Themes without drawables use a colour from settings, with the theme colour as the
            // default; a colour of 0 means no background.
            if (theme.backgroundDrawableResIds == null)
                backgroundColor = LibSettings.DigitalClockAppWidgets.i.getBackgroundColor(mContext, appWidgetId,
                        theme.backgroundColor);
            else {
                int index = LibSettings.DigitalClockAppWidgets.i.getBackgroundIndex(mContext, appWidgetId);
                // An out-of-range background index falls back to the first drawable.
                if (index < 0 || index >= theme.backgroundDrawableResIds.length) index = 0;
                // The overload that takes a theme is used on newer platform versions; older ones
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    decodedDrawable = getResources().getDrawable(theme.backgroundDrawableResIds[index], mContext
                            .getTheme());
                else
                    decodedDrawable = getResources().getDrawable(theme.backgroundDrawableResIds[index]);
                // The drawable's padding is reserved in every width and height check below.
                decodedDrawable.getPadding(backgroundPadding);
            }
            // This flag chooses the fit fractions in the estimate phase and decides whether the
            // image gets the extra shadow margin in the draw phase.
            boolean noBackground = decodedDrawable == null && backgroundColor == 0;

            Font timeFont, timeFont2, dateFont, dateHighlightFont;
            {//Get font of date-time
                //get typefaces of time
                timeFont = theme.fonts[LibSettings.DigitalClockAppWidgets.i.getFontIndex(mContext, appWidgetId)];
                // The AM/PM part can use its own font from the same theme font list.
                timeFont2 = theme.fonts[LibSettings.DigitalClockAppWidgets.i.getAmpmFontIndex(mContext, appWidgetId)];
                //get typefaces of date
                int dateFontIndex = LibSettings.DigitalClockAppWidgets.i.getDateFontIndex(mContext, appWidgetId);
                dateFont = theme.fonts[dateFontIndex];
                // A highlight font exists only when the theme provides highlightFonts that reach
                // the date font's index; otherwise the bold fallback is used.
                dateHighlightFont = theme.highlightFonts != null && dateFontIndex < theme.highlightFonts.length ?
                        theme.highlightFonts[dateFontIndex] : null;
            }

            //get typeface
            Typeface timeTypeface = timeFont.getTypeface(mContext);
            // When both time fonts are the same, the typeface loaded above is reused instead of
            // loading it again.
            Typeface timeTypeface2 = timeFont.equals(timeFont2) ? timeTypeface : timeFont2.getTypeface
                    (mContext);
            Typeface dateTypeface = null;
            {//get typeface for date-text
                // The date typeface reuses an already loaded time typeface when the fonts match,
                // and loads its own only when none does.
                Font[] fonts = new Font[]{timeFont, timeFont2};
                Typeface[] typefaces = new Typeface[]{timeTypeface, timeTypeface2};
                for (int i = 0; i < fonts.length; i++) {
                    if (dateFont.equals(fonts[i])) {
                        dateTypeface = typefaces[i];
                        break;
                    }
                }
                if (dateTypeface == null) dateTypeface = dateFont.getTypeface(mContext);
            }
            Typeface dateHighlightTypeface = null;
            {//get highlight typeface for date text
                // Same reuse search for the highlight font, across all three typefaces. With no
                // highlight font, a bold form of the date typeface is made.
                if (dateHighlightFont != null) {
                    Font[] fonts = new Font[]{timeFont, timeFont2, dateFont,};
                    Typeface[] typefaces = new Typeface[]{timeTypeface, timeTypeface2, dateTypeface,};
                    for (int i = 0; i < fonts.length; i++) {
                        if (dateHighlightFont.equals(fonts[i])) {
                            dateHighlightTypeface = typefaces[i];
                            break;
                        }
                    }
                    if (dateHighlightTypeface == null)
                        dateHighlightTypeface = dateHighlightFont.getTypeface(mContext);
                } else dateHighlightTypeface = Typeface.create(dateTypeface, Typeface.BOLD);
            }

            // Set up the Paint
            Paint paint = new TextPaint();
            // Anti-aliasing with fill style gives smooth glyph edges in the text bitmaps.
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(timeTypeface);

            // ******************************************** BEGIN ESTIMATE PHASE
            // ******************************************** //
            // Find the best size.
            Date currentDateTime = new Date();
            // The unit is in DP so we must convert it
            float spaceHorizontal = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources()
                    .getDisplayMetrics());
            // Horizontal spacing is 2dp and vertical spacing twice that, 4dp, converted to pixels
            // for this screen.
            float spaceVertical = 2 * spaceHorizontal;
            Rect boundsTime = new Rect();
            //pre-measure time format
            int timeFormatIndex = LibSettings.DigitalClockAppWidgets.i.getTimeFormatIndex(mContext);
            // An out-of-range time format index falls back to the theme's first format.
            if (timeFormatIndex < 0 || timeFormatIndex >= theme.timeFormats.length) timeFormatIndex = 0;
            String timeString = theme.timeFormats[timeFormatIndex].format(currentDateTime);
            // Splits at the first run of whitespace into at most two parts: "10:45 AM" gives
            // "10:45" and "AM", while "22:45" gives one part and no second bitmap.
            String[] timeStringParts = timeString.split("[\\s]+", 2);

            // Starting size for the grow loop; it is scaled up or down from here.
            float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 40, getResources()
                    .getDisplayMetrics());

            int textColor = LibSettings.DigitalClockAppWidgets.i.getTextColor(mContext, appWidgetId);
            // A fully transparent colour counts as unset, so the theme's scheme colour is used.
            if (Color.alpha(textColor) == 0) textColor = theme.colorScheme.color;
            paint.setColor(textColor);

            //pre-measure time text
            Bitmap imageTextTime = null, imageTextTime2 = null;
            // Set the font size
            int clockTextResize = 0;//for debug
            // Grow phase: the time is rendered at increasing sizes until the width or height ratio
            // reaches 1. It ends one step past the best fit, which the shrink loop below walks
            // back.
            while (true) {// growing the clock while it still fits
                paint.setTypeface(timeTypeface);
                // Need to reclaim old bitmap for a new one.
                if (imageTextTime != null) imageTextTime.recycle();
                // Each pass makes a new bitmap, so the one from the previous pass is recycled
                // first to avoid holding two.
                imageTextTime = Bitmaps.drawText(timeStringParts[0], timeFont, paint);

                if (timeStringParts.length > 1) {
                    paint.setTypeface(timeTypeface2);
                    paint.setTextSize(LibSettings.AppWidgets.Theme.getTextSizeForDate(textSize));
                    if (imageTextTime2 != null) imageTextTime2.recycle();
                    imageTextTime2 = Bitmaps.drawText(timeStringParts[1], timeFont2, paint);
                }

                // The second part counts 1.3 times its width, leaving a gap between it and the
                // main digits.
                float widthNeeded = imageTextTime.getWidth() + (imageTextTime2 != null ? (imageTextTime2.getWidth() *
                        1.3f) : 0) + 2 * spaceHorizontal + backgroundPadding.left +
                        backgroundPadding.right + theme.backgroundThemecraftShapeCornerRadius;

                // Here heightNeeded is a ratio, not pixels. The time height is doubled to reserve
                // a row for the date, and the sum is divided by the reference height.
                float heightNeeded = (imageTextTime.getHeight() * 2 + spaceVertical +
                        backgroundPadding.top + backgroundPadding.bottom + theme
                        .backgroundThemecraftShapeCornerRadius) /
                        (noBackground ? appWidgetMinWidth : appWidgetMinWidth * 0.5f);

                // Growth continues only while both ratios stay below 1. With a 400px reference and
                // a background, the limits are 300px wide and 200px high.
                if (!(widthNeeded / (noBackground ? appWidgetMinWidth : appWidgetMinWidth * 0.75f) < 1 &&
                        heightNeeded < 1))
                    break;

                // Each step grows the size by 20%: 40sp becomes 48sp, then 57.6sp.
                textSize *= 1.2f;
                paint.setTextSize(textSize);

                clockTextResize++;
            }
            // Restores the time size, because drawing the second part left the date-style size on
            // the paint.
            paint.setTextSize(textSize);
            // Shrink phase: the same measurements in pixels, divided by 1.05 per step until both
            // fit. The textSize > 1 floor guarantees the loop ends.
            while (true) {//finding a fit size for clock
                paint.setTypeface(timeTypeface);
                // Need to reclaim old bitmap for a new one.
                if (imageTextTime != null) imageTextTime.recycle();
                imageTextTime = Bitmaps.drawText(timeStringParts[0], timeFont, paint);

                if (timeStringParts.length > 1) {
                    paint.setTypeface(timeTypeface2);
                    paint.setTextSize(LibSettings.AppWidgets.Theme.getTextSizeForDate(textSize));
                    if (imageTextTime2 != null) imageTextTime2.recycle();
                    imageTextTime2 = Bitmaps.drawText(timeStringParts[1], timeFont2, paint);
                }

                float widthNeeded = imageTextTime.getWidth() + (imageTextTime2 != null ? (imageTextTime2.getWidth() *
                        1.3f) : 0) + 2 * spaceHorizontal + backgroundPadding.left +
                        backgroundPadding.right + theme.backgroundThemecraftShapeCornerRadius;
                float heightNeeded = imageTextTime.getHeight() * 2 + spaceVertical + backgroundPadding.top +
                        backgroundPadding.bottom + theme.backgroundThemecraftShapeCornerRadius;

                // Handle theme-crafts
                if ((widthNeeded > (noBackground ? appWidgetMinWidth : appWidgetMinWidth * 0.75f) ||
                        heightNeeded > (noBackground ? appWidgetMinWidth : appWidgetMinWidth * 0.5f)) &&
                        textSize > 1) {
                    textSize /= 1.05f;
                    paint.setTextSize(textSize);

                    clockTextResize++;

                    continue;
                }
                break;
            }
            // Content size without background padding or corner radius; the height covers only the
            // time row until the date loop adds to it.
            float imageWidth = imageTextTime.getWidth() + (imageTextTime2 != null ? (imageTextTime2.getWidth() *
                    1.3f) : 0) + 2 * spaceHorizontal;
            float imageHeight = imageTextTime.getHeight() + spaceVertical;

            int dateTextResize = 0;//for debug
            // If the user want to show Date
            Bitmap[] imageOfDateParts = null;
            // The starting date size comes from the final time size, so the date scales along with
            // the clock.
            float dateTextSize = LibSettings.AppWidgets.Theme.getTextSizeForDate(textSize);
            boolean highlightDay = LibSettings.DigitalClockAppWidgets.i.isHighlightDay(mContext, appWidgetId);
            // When the date is hidden, imageOfDateParts stays null and the image keeps the
            // time-only height.
            if (LibSettings.DigitalClockAppWidgets.i.isDateShown(mContext, appWidgetId)) {
                int dateFormatIndex = LibSettings.DigitalClockAppWidgets.i.getDateFormatIndex(mContext);
                if (dateFormatIndex < 0 || dateFormatIndex >= theme.dateFormats.length) dateFormatIndex =
                        0;
                LibSettings.DateFormat dateFormat = theme.dateFormats[dateFormatIndex];

                // Each pattern part is formatted on its own, in the default locale, and
                // upper-cased, so parts can get different typefaces.
                String[] dateParts = new String[dateFormat.patternParts.length];
                for (int i = 0; i < dateFormat.patternParts.length; i++) {
                    String patternPart = dateFormat.patternParts[i];
                    dateParts[i] = new SimpleDateFormat(patternPart).format(currentDateTime)
                            .toUpperCase();
                }
                // One slot per part; a slot stays null for a blank part.
                imageOfDateParts = new Bitmap[dateParts.length];

                paint.setTextSize(dateTextSize);
                paint.setColor(textColor);

                // Shrink the date text until all of its parts fit.
                while (true) {
                    // Shrinks the date size by 1.1 per pass until the date row fits, with the same
                    // floor of 1.
                    paint.setTypeface(dateTypeface);

                    // Blank parts are not rendered; each takes the width of one space at the
                    // current date size.
                    float singleSpaceWidth = paint.measureText(" ");

                    float widthFurthest = 0;
                    // Calculate max height
                    float heightFurthest = 0;
                    for (int i = 0; i < dateParts.length; i++) {
                        // The bitmaps from the previous, larger pass are recycled before being
                        // replaced.
                        if (imageOfDateParts[i] != null) imageOfDateParts[i].recycle();

                        // The day of month gets the highlight typeface if highlighting the current day is enabled
                        if (highlightDay && dateFormat.patternFields[i] == Calendar.DAY_OF_MONTH) {
                            // A highlight typeface applies only to the day of the month. When the
                            // theme has no highlight font, the bold form of the date typeface is
                            // used.
                            paint.setTypeface(Typeface.create(dateHighlightTypeface, dateHighlightFont != null ?
                                    dateHighlightFont.toTypefaceStyle() : Typeface.BOLD));
                            imageOfDateParts[i] = Bitmaps.drawText(dateParts[i], dateHighlightFont != null ?
                                    dateHighlightFont : dateFont, paint);
                        } else {
                            // Whitespace-only parts, such as separators, get no bitmap.
                            if (TextUtils.isEmpty(dateParts[i].trim())) imageOfDateParts[i] = null;
                            else {
                                paint.setTypeface(dateTypeface);
                                imageOfDateParts[i] = Bitmaps.drawText(dateParts[i], dateFont, paint);
                            }
                        }

                        // The row width is the sum of the parts; the row height is its tallest
                        // part.
                        if (imageOfDateParts[i] != null) {
                            widthFurthest += imageOfDateParts[i].getWidth();
                            heightFurthest = Math.max(heightFurthest, imageOfDateParts[i].getHeight());
                        } else widthFurthest += singleSpaceWidth;
                    }
                    //making room for theme-crafts
                    float widthNeeded = widthFurthest + 2 * spaceHorizontal + backgroundPadding.left
                            + backgroundPadding.right + theme.backgroundThemecraftShapeCornerRadius;

                    // Recomputed on every pass: the time height plus spacing plus twice the
                    // tallest date part, giving the date a band double its height to be centred
                    // in.
                    imageHeight = imageTextTime.getHeight() + spaceVertical + 2 * heightFurthest;
                    //making room for theme-crafts
                    float heightNeeded = backgroundPadding.top + imageHeight + backgroundPadding.bottom +
                            theme.backgroundThemecraftShapeCornerRadius;
                    // The date row must be no wider than the time image, and the whole stack no
                    // taller than the reference width.
                    if ((widthNeeded > imageWidth || heightNeeded > appWidgetMinWidth) &&
                            dateTextSize > 1) {
                        dateTextSize /= 1.1f;
                        paint.setTextSize(dateTextSize);

                        dateTextResize++;

                        continue;
                    }
                    break;
                }
            }


            // Debug log of how many resize steps each loop took and the final sizes.
            Log.d("DCAW_05EE8FE9", "Measure text size for time: " + clockTextResize + " (" + textSize + ")" + ", for date: "
                    + dateTextResize + " (" + dateTextSize + ")");
            // ******************************************** END ESTIMATE PHASE
            // ******************************************** //
            // ******************************************** BEGIN DRAW PHASE
            // ******************************************** //

            // Making room for ThemeCrafts Shadow.
            float shadowWidth = 0, shadowHeight = 0;
            // With a background, the content is scaled to fill 75% of the width and 50% of the
            // height. Content of 300×100 becomes a 400×200 image, with shadow margins of 50 on
            // each side and 50 above and below.
            if (!noBackground) {
                imageWidth /= 0.75f;
                imageHeight /= 0.5f;

                shadowWidth = (imageWidth * 0.25f) / 2;
                shadowHeight = (imageHeight * 0.5f) / 2;
            }

            // Sizes are rounded up to whole pixels; ARGB_8888 keeps the area outside the shape
            // transparent.
            Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(imageWidth), (int) Math.ceil(imageHeight),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // Drawing Theme-Crafts
            if (!noBackground) {
                // The colour shape is drawn only when the theme has no drawable background.
                if (decodedDrawable == null) {
                    if (backgroundColor != 0) {
                        paint.setColor(backgroundColor);
                        paint.setStyle(Paint.Style.FILL);

                        Path themeCraftPath = new Path();
                        RectF themeCraftRect = new RectF(0, 0, imageWidth, imageHeight);
                        // The rounded corner is 3.53% of the width: about 14px on a 400px-wide
                        // image.
                        float themeCraftCorner = imageWidth * 0.0353f;
                        // The notched outline traces 12 points clockwise, cutting a square of the
                        // theme's corner radius from each corner.
                        if (theme.backgroundThemecraftShape) {
                            themeCraftPath.moveTo(0, theme.backgroundThemecraftShapeCornerRadius);
                            themeCraftPath.lineTo(theme.backgroundThemecraftShapeCornerRadius, theme.backgroundThemecraftShapeCornerRadius);
                            themeCraftPath.lineTo(theme.backgroundThemecraftShapeCornerRadius, 0);
                            themeCraftPath.lineTo(imageWidth - theme.backgroundThemecraftShapeCornerRadius, 0);
                            themeCraftPath.lineTo(imageWidth - theme.backgroundThemecraftShapeCornerRadius,
                                    theme.backgroundThemecraftShapeCornerRadius
                            );
                            themeCraftPath.lineTo(imageWidth, theme.backgroundThemecraftShapeCornerRadius);
                            themeCraftPath.lineTo(imageWidth, imageHeight - theme.backgroundThemecraftShapeCornerRadius);
                            themeCraftPath.lineTo(imageWidth - theme.backgroundThemecraftShapeCornerRadius,
                                    imageHeight - theme.backgroundThemecraftShapeCornerRadius
                            );
                            themeCraftPath.lineTo(imageWidth - theme.backgroundThemecraftShapeCornerRadius,
                                    imageHeight
                            );
                            themeCraftPath.lineTo(theme.backgroundThemecraftShapeCornerRadius, imageHeight);
                            themeCraftPath.lineTo(theme.backgroundThemecraftShapeCornerRadius,
                                    imageHeight - theme.backgroundThemecraftShapeCornerRadius
                            );
                            themeCraftPath.lineTo(0, imageHeight - theme.backgroundThemecraftShapeCornerRadius);
                            themeCraftPath.close();
                        } else {
                            themeCraftPath.addRoundRect(themeCraftRect, themeCraftCorner, themeCraftCorner,
                                    Path.Direction.CW
                            );
                        }
                        canvas.drawPath(themeCraftPath, paint);

                        // A shadow colour of 0 means no shade; otherwise one half of the shape is
                        // tinted.
                        if (theme.backgroundShadowColor != 0) {
                            paint.setStyle(Paint.Style.FILL);
                            paint.setColor(theme.backgroundShadowColor);

                            switch (theme.backgroundShadowColorVerticalGravity) {
                                case 0:// top
                                    themeCraftRect.set(0, 0, imageWidth, imageHeight / 2);
                                    break;
                                case 1:// bottom
                                    themeCraftRect.set(0, imageHeight / 2, imageWidth, imageHeight);
                                    break;
                            }
                            // The notched shape is clipped to its outline and the half-rectangle.
                            // The rounded shape instead gets a new rounded rectangle for the half,
                            // so its middle edge is rounded too.
                            if (theme.backgroundThemecraftShape) {
                                canvas.save();
                                canvas.clipPath(themeCraftPath);
                                canvas.clipRect(themeCraftRect);
                                canvas.drawColor(theme.backgroundShadowColor);
                                canvas.restore();
                            } else {
                                themeCraftPath.reset();
                                themeCraftPath.addRoundRect(themeCraftRect, themeCraftCorner, themeCraftCorner,
                                        Path.Direction.CW
                                );
                                canvas.drawPath(themeCraftPath, paint);
                            }
                        }
                    }
                } else {
                    // The drawable is stretched over the whole enlarged image, with its size
                    // truncated to whole pixels.
                    decodedDrawable.setBounds(0, 0, (int) imageWidth, (int) imageHeight);
                    decodedDrawable.draw(canvas);
                }
            }

            // Draw the Time text bitmap onto the canvas
            canvas.drawBitmap(imageTextTime, spaceHorizontal + shadowWidth, spaceHorizontal + shadowHeight,
                    null
            );
            // The time text sits at the top left, inset by the spacing and the shadow margin. The
            // second part is aligned to the right margin, with its bottom level with the bottom of
            // the main digits.
            if (imageTextTime2 != null) {
                canvas.drawBitmap(imageTextTime2, imageWidth - shadowWidth - spaceHorizontal - imageTextTime2
                                .getWidth(),
                        spaceHorizontal + shadowHeight + imageTextTime.getHeight() - imageTextTime2.getHeight(), null
                );
            }
            // The time bitmaps are no longer needed once they have been copied onto the canvas.
            imageTextTime.recycle();
            if (imageTextTime2 != null) imageTextTime2.recycle();

            // Draw the Date text bitmap onto the canvas
            if (imageOfDateParts != null) {
                // Restores the final date size and typeface, so the space width matches the one
                // used while fitting.
                paint.setTypeface(dateTypeface);
                paint.setTextSize(dateTextSize);

                float singleSpaceWidth = paint.measureText(" ");

                float widthFurthest = 0;
                float heightFurthest = 0;
                for (Bitmap imageOfDatePart : imageOfDateParts) {
                    if (imageOfDatePart != null) {
                        widthFurthest += imageOfDatePart.getWidth();
                        heightFurthest = Math.max(imageOfDatePart.getHeight(), heightFurthest);
                    } else widthFurthest += singleSpaceWidth;
                }
                // The date row is centred horizontally across the full image width.
                float xPosition = (imageWidth - widthFurthest) / 2;
                // yPosition is the row's centre line, half the tallest part above the bottom
                // margin; each part is centred on it vertically.
                float yPosition = imageHeight - spaceHorizontal - shadowHeight - heightFurthest / 2;

                for (Bitmap imageOfDatePart : imageOfDateParts) {
                    if (imageOfDatePart != null) {
                        canvas.drawBitmap(imageOfDatePart, xPosition, yPosition - imageOfDatePart.getHeight() / 2f,
                                null
                        );
                        xPosition += imageOfDatePart.getWidth();
                        // Each part is recycled right after being drawn, as the array is not used
                        // again.
                        imageOfDatePart.recycle();
                    } else xPosition += singleSpaceWidth;
                }
            }

            // ******************************************** END DRAW PHASE
            // ******************************************** //
            return bitmap;
        }

    }

}
