/*
 * Builds the home-screen widget's RemoteViews: a time text, a start or pause icon, and list, stop
 * and cancel buttons. onUpdate draws the idle look with a time of zero. performUpdate reads the
 * given SoundRecorderService's elapsed seconds and state and redraws to match. WaveUpdate only
 * swaps an animation layout into the special area. Each full redraw re-attaches the click intents
 * through linkButtons and then sends the views through pushUpdate. getInstance hands out one
 * shared, lazily created instance.
 */
package com.ralsalia.soundrecorder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.ralsalia.soundrecorder.OperationActivity;
import com.ralsalia.soundrecorder.R;
import com.ralsalia.soundrecorder.SoundRecorder;
import com.ralsalia.soundrecorder.SoundRecorderService;
import com.ralsalia.soundrecorder.SoundRecorderUtils;

/**
 * Implementation of App Widget functionality.
 */
public class SoundRecorderWidget extends AppWidgetProvider {
    /**
     * Applied in dip units to the time text on every full redraw.
     */
    private static final int TIME_TEXT_SIZE = 38;

    private static SoundRecorderWidget mInstance;

    /**
     * synchronized so that calls racing on the first use still create a single instance.
     */
    public static synchronized SoundRecorderWidget getInstance() {
        if (mInstance == null) {
            mInstance = new SoundRecorderWidget();
        }
        return mInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every update broadcast resets the widget to the idle look, whatever state the service is
        // in.
        defaultAppWidget(context, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void defaultAppWidget(Context context, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        views.setTextViewTextSize(R.id.time, TypedValue.COMPLEX_UNIT_DIP, TIME_TEXT_SIZE);
        views.setTextViewText(R.id.time, SoundRecorderUtils.getRecordingTime(0L));
        views.setImageViewResource(R.id.special_view, R.drawable.line_start);
        views.setImageViewResource(R.id.icon_start, R.drawable.widget_start_icon);
        // Stop and cancel are hidden in the idle look.
        views.setViewVisibility(R.id.cancel, View.GONE);
        views.setViewVisibility(R.id.stop, View.GONE);
        // updateAppWidget replaces the whole view tree, so click intents have to be attached to
        // each new RemoteViews before it is pushed.
        linkButtons(context, views);
        pushUpdate(context, appWidgetIds, views);
    }

    private void linkButtons(Context context, RemoteViews views) {
        // Bring user to SoundRecorder
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(context, SoundRecorder.class);

        // Every PendingIntent here uses request code 0. They are told apart by each intent's
        // target class and action, because extras are ignored when PendingIntents are matched.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.enter_app, pendingIntent);

        intent = new Intent();
        intent.setClass(context, SoundRecorderService.class);
        intent.setAction(SoundRecorderService.RECORDINGFILELIST);
        // From API 26 a service started from the background must be started as a foreground
        // service, so getForegroundService is used there and getService is used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, 0, intent, 0);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        }
        views.setOnClickPendingIntent(R.id.list, pendingIntent);

        intent = new Intent();
        intent.setClass(context, SoundRecorderService.class);
        intent.setAction(SoundRecorderService.CMDACTION);
        // The CMD extra carries CMDWIDGET to the service along with the CMDACTION action.
        intent.putExtra(SoundRecorderService.CMD, SoundRecorderService.CMDWIDGET);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, 0, intent, 0);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        }
        views.setOnClickPendingIntent(R.id.icon_start, pendingIntent);

        intent = new Intent();
        intent.setClass(context, OperationActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from outside any
        // activity's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.stop, pendingIntent);

        intent = new Intent();
        intent.setClass(context, SoundRecorderService.class);
        intent.setAction(SoundRecorderService.ACTION_WIDGET_CANCLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, 0, intent, 0);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        }
        views.setOnClickPendingIntent(R.id.cancel, pendingIntent);
    }

    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // With null ids, every placed instance of this provider is updated, found through its
        // ComponentName.
        if (appWidgetIds != null) {
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } else {
            appWidgetManager.updateAppWidget(new ComponentName(context, getClass()), views);
        }
    }

    /**
     * Clears special_layout and inserts the anim1 layout. partiallyUpdateAppWidget merges these
     * changes into the views already shown, so the time text and click intents set earlier stay in
     * place.
     */
    public void WaveUpdate(SoundRecorderService context, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        RemoteViews subView = new RemoteViews(context.getPackageName(), R.layout.app_widget_anim1);
        views.removeAllViews(R.id.special_layout);
        views.addView(R.id.special_layout, subView);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetIds, views);
    }

    public void performUpdate(SoundRecorderService context, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget);
        // Elapsed recording time in seconds, which getRecordingTime turns into the shown text.
        int currentRecorderTime = context.getCurrentProgressInSecond();
        views.setTextViewTextSize(R.id.time, TypedValue.COMPLEX_UNIT_DIP, TIME_TEXT_SIZE);
        views.setTextViewText(R.id.time, SoundRecorderUtils.getRecordingTime(currentRecorderTime));
        // Defaults come first and the switch overrides them per state. A state that matches no
        // case keeps these defaults, and stop and cancel keep the layout's own visibility.
        views.setImageViewResource(R.id.special_view, R.drawable.line_start);
        views.setImageViewResource(R.id.icon_start, R.drawable.widget_start_icon);
        switch (context.getCurrentState()) {
            case SoundRecorderService.STATE_IDLE:
                views.setViewVisibility(R.id.cancel, View.GONE);
                views.setViewVisibility(R.id.stop, View.GONE);
                views.setImageViewResource(R.id.list, R.drawable.widget_list_icon);
                break;
            case SoundRecorderService.STATE_RECORDING:
                // While recording, the widget shows the animation background, the pause icon, a
                // grey list icon, and the stop and cancel buttons.
                views.setImageViewResource(R.id.special_view, R.drawable.widget_anim_bg);
                views.setImageViewResource(R.id.icon_start, R.drawable.widget_pause_icon);
                views.setImageViewResource(R.id.list, R.drawable.widget_list_grey_icon);
                views.setViewVisibility(R.id.cancel, View.VISIBLE);
                views.setViewVisibility(R.id.stop, View.VISIBLE);
                break;
            case SoundRecorderService.STATE_PAUSE_RECORDING:
                // When recording is paused, the default start icon and line background stay, and
                // stop and cancel remain visible.
                views.setViewVisibility(R.id.cancel, View.VISIBLE);
                views.setViewVisibility(R.id.stop, View.VISIBLE);
                views.setImageViewResource(R.id.list, R.drawable.widget_list_grey_icon);
                break;
            case SoundRecorderService.STATE_PLAYING:
            case SoundRecorderService.STATE_PAUSE_PLAYING:
            case SoundRecorderService.STATE_STOP_PLAYING:
                // During any playback state the time shows zero instead of the service's progress.
                views.setTextViewText(R.id.time, SoundRecorderUtils.getRecordingTime(0L));
                views.setViewVisibility(R.id.cancel, View.GONE);
                views.setViewVisibility(R.id.stop, View.GONE);
                break;
        }
        // Click intents are attached again here for the same reason as in defaultAppWidget.
        linkButtons(context, views);
        pushUpdate(context, appWidgetIds, views);
    }
}
