/*
 * Runs reading mode as a started, sticky foreground service that owns the screen overlay views and
 * the status notification, while a ServiceController decides what to do. Each start command's
 * action, including the null action of a sticky restart, goes to ServiceController.init, and the
 * controller calls back into addFilterView, removeFilter, updateFilterView, setServiceStatus and
 * showNotification. mViewList tracks the overlays this service has added to the WindowManager and
 * stops a view from being added twice. Status changes update the static IS_SERVICE_STATUS_ACTIVE
 * flag and send a local EVENT_SERVICE_STATE_CHANGED broadcast. The static helpers let other
 * components start, pause or restart the service by intent.
 */
package com.welnebex.readingmode2.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.welnebex.readingmode2.R;
import com.welnebex.readingmode2.mainscreen.MainActivity;
import com.welnebex.readingmode2.utils.CustomTypes;

import java.util.ArrayList;
import java.util.List;

public class RMService extends Service {
    /**
     * Tag for the log lines written when an overlay cannot be added and when all overlays are
     * removed.
     */
    public final String LOG_TAG = RMService.class.getSimpleName();
    /**
     * Intent actions handled by the service.
     */
    public static final String INTENT_ACTION_STOP = "ACTION_STOP";
    /**
     * PAUSE and RESUME are sent both by startRMService and by the notification buttons. STOP is
     * sent by the stop button that showNotification always adds.
     */
    public static final String INTENT_ACTION_PAUSE = "ACTION_PAUSE";
    public static final String INTENT_ACTION_RESUME = "ACTION_RESUME";
    /**
     * This little boolean gives the current status of the service. Note that it this value may not be
     * updated in case the app is killed by execessive system usage or by the user.
     */
    public static boolean IS_SERVICE_STATUS_ACTIVE = false;
    /**
     * Local broadcast action that setServiceStatus sends each time the status actually changes.
     * The intent carries no extras, so the new state has to be read from IS_SERVICE_STATUS_ACTIVE
     * or getServiceStatus.
     */
    public static final String EVENT_SERVICE_STATE_CHANGED = "service_state_changed";
    /**
     * Serves as the foreground notification id, so each showNotification call replaces the same
     * notification. It is also the request code of the notification action PendingIntents.
     */
    private static final int NOTIFICATION_ID = 10;
    /**
     * Our status helper.
     */
    private int mServiceStatus = CustomTypes.SERVICE_STATUS_PAUSED;
    /**
     * Created once in onCreate. onStartCommand, onDestroy and onConfigurationChanged all hand
     * their work to it.
     */
    private ServiceController mServiceController;
    /**
     * Overlay views this service has added to the WindowManager. addFilterView, removeFilter and
     * both updateFilterView overloads check membership here before touching a view.
     */
    private List<View> mViewList = new ArrayList<>();

    /**
     * Maps the wanted status to an intent action: SERVICE_STATUS_ACTIVE becomes RESUME and any
     * other value becomes PAUSE. If the service is already running, startService reaches
     * onStartCommand on the existing instance instead of creating a new one.
     */
    public static void startRMService(final Context context, final int rmServiceStatus) {
        Intent serviceIntent = new Intent(context, RMService.class);
        if (rmServiceStatus == CustomTypes.SERVICE_STATUS_ACTIVE) {
            serviceIntent.setAction(RMService.INTENT_ACTION_RESUME);
        } else {
            serviceIntent.setAction(RMService.INTENT_ACTION_PAUSE);
        }
        context.startService(serviceIntent);
    }
    /**
     * The flag is read before stopping because onDestroy runs ServiceController.stop, which sets
     * the status to paused and so clears IS_SERVICE_STATUS_ACTIVE. The new instance starts paused,
     * so a RESUME action brings it back to active. A PAUSE action on that already paused instance
     * matches no branch in handleAction.
     */
    public static void restartService(final Context context) {
        boolean isStatusActive = RMService.IS_SERVICE_STATUS_ACTIVE;
        context.stopService(new Intent(context, RMService.class));
        if (isStatusActive)
            startRMService(context, CustomTypes.SERVICE_STATUS_ACTIVE);
        else
            startRMService(context, CustomTypes.SERVICE_STATUS_PAUSED);
    }
    /**
     * One controller per service instance; it holds the overlay views and settings state for the
     * service's lifetime.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //Initialize our service controller:
        mServiceController = new ServiceController(this);
    }

    /**
     * Returns null, so the service can only be started with intents, not bound.
     */
    @Override @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * After the system kills the process, START_STICKY recreates the service and calls this with a
     * null intent. The controller then handles the null action like a resume.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        //Forward the intent's action to the service controller:
        final String action;
        if (intent != null)
            action = intent.getAction();
        else
            action = null;

        //Let the service controller do the heavy lifting...
        mServiceController.init(action);

        //Yes yes, I want a sticky service.
        return START_STICKY;
    }

    /**
     * The controller removes the overlays, restores the settings and sets the status to paused
     * before the service itself is torn down.
     */
    @Override
    public void onDestroy() {
        mServiceController.stop();
        super.onDestroy();
    }
    /**
     * A rotation or other configuration change alters the display size, so the controller rebuilds
     * the overlay layout parameters and reapplies them to the added views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // We pass on the notice to the service controller but let it do the heavy lifting:
        mServiceController.configurationChanged();
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }
    /**
     * The view goes into mViewList before addView. If the window manager refuses it, each catch
     * hides the view and takes it back out of the list, so a later call can try again. A view
     * already in the list returns at once, even when alphaDensity differs. On success the view
     * fades from its current alpha to alphaDensity over 375 ms; for a view from
     * createTransparentFilterView at the default density, that is 0 to 0.15.
     */
    public void addFilterView(View filterView, float alphaDensity,
                              WindowManager.LayoutParams baseFilterLayoutParams) {
        if (mViewList.contains(filterView)) return;
        filterView.setVisibility(View.VISIBLE);
        mViewList.add(filterView);
        // The three exceptions are handled the same way: log, then undo the visibility and list
        // entry set above.
        try {
            getWindowManager().addView(filterView, baseFilterLayoutParams);
        } catch (WindowManager.BadTokenException e) {
            Log.e(LOG_TAG, "Cannot add view: ");
            e.printStackTrace();
            filterView.setVisibility(View.GONE);
            mViewList.remove(filterView);
            return;
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Cannot add view: ");
            e.printStackTrace();
            filterView.setVisibility(View.GONE);
            mViewList.remove(filterView);
            return;
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Cannot add view: ");
            e.printStackTrace();
            filterView.setVisibility(View.GONE);
            mViewList.remove(filterView);
            return;
        }
        filterView.animate().alpha(alphaDensity)
                .withLayer()
                .setDuration(375)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }
    /**
     * Each view fades to alpha 0 over 375 ms and is removed with removeViewImmediate in its end
     * action. The list is cleared right away rather than in the end actions, so during the fade
     * the views no longer count as added and addFilterView would accept them again.
     */
    public void removeAllFilters() {
        for (final View filterView : mViewList) {
            if (filterView != null) filterView.animate().alpha(0)
                    .setDuration(375)
                    .setInterpolator(new AccelerateInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            filterView.setVisibility(View.GONE);
                            getWindowManager().removeViewImmediate(filterView);
                        }
                    });
        }
        Log.d(LOG_TAG, "All Views removed!");
        mViewList.clear();
    }
    /**
     * Ignores views not in mViewList, which includes null. Both the window removal and the list
     * removal wait until the 375 ms fade ends, so until then the view still counts as added and
     * addFilterView skips it.
     */
    public void removeFilter(final View filterView) {
        if (!mViewList.contains(filterView))
            return;
        if (filterView != null) filterView.animate().alpha(0)
                .setDuration(375)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        filterView.setVisibility(View.GONE);
                        getWindowManager().removeView(filterView);
                        mViewList.remove(filterView);
                    }
                });
    }
    /**
     * Changes only the alpha of an added view, fading from its current alpha to the new value over
     * 375 ms. ViewPropertyAnimator runs the animation on the next frame without an explicit start
     * call.
     */
    public void updateFilterView(View filterView, float alphaDensity) {
        if (!mViewList.contains(filterView))
            return;
        filterView.animate().alpha(alphaDensity)
                .withLayer()
                .setDuration(375)
                .setInterpolator(new DecelerateInterpolator());
    }
    /**
     * Applies new layout parameters, such as those rebuilt after a configuration change, to an
     * added view. Views not in the list are skipped.
     */
    public void updateFilterView(View filterView, WindowManager.LayoutParams newLayoutParams) {
        if (!mViewList.contains(filterView) || filterView == null)
            return;
        getWindowManager().updateViewLayout(filterView, newLayoutParams);
    }

    public int getServiceStatus() {
        return mServiceStatus;
    }

    /**
     * Returns early when the status is unchanged, so the static flag write and the broadcast
     * happen only on a real change. For example, the second paused write during a pause sends
     * nothing.
     */
    public void setServiceStatus(final int serviceStatus) {
        if (serviceStatus == mServiceStatus)
            return;
        mServiceStatus = serviceStatus;
        RMService.IS_SERVICE_STATUS_ACTIVE = (mServiceStatus == CustomTypes.SERVICE_STATUS_ACTIVE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(EVENT_SERVICE_STATE_CHANGED));
    }

    /**
     * Builds and posts the foreground notification for the current status. Active shows a pause
     * button, paused shows a resume button, and both get a stop button; tapping the body opens
     * MainActivity. Calling startForeground again with the same id replaces the shown
     * notification, so ServiceController calls this after switching to active or to paused.
     */
    public void showNotification() {
        // Making notification compatible with API O...
        String NOTIFICATION_CHANNEL_ID = "";
        // Notification channels exist only from Android O; earlier versions ignore the channel id
        // given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NOTIFICATION_CHANNEL_ID = createNotificationChannel();
        }
        //Building the notification...
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        if (mServiceStatus == CustomTypes.SERVICE_STATUS_ACTIVE) {
            notificationBuilder.setContentTitle("Reading Mode Active")
                    .addAction(createAction(R.drawable.ic_pause, getString(R.string.pause), INTENT_ACTION_PAUSE));
        } else {
            notificationBuilder.setContentTitle("Reading Mode Paused")
                    .addAction(createAction(R.drawable.ic_play, getString(R.string.resume), INTENT_ACTION_RESUME));
        }
        notificationBuilder.setSmallIcon(R.drawable.ic_reading_small_icon_24dp)
                .setContentText("Tap to launch settings")
                .setShowWhen(false)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(createAction(R.drawable.ic_stop, getString(R.string.stop), INTENT_ACTION_STOP));
        //Adding intent to launch settings on clicking notification:
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();

        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The channel id is the package name, so repeated calls register the same channel again
     * instead of adding new ones. Sound and badge are turned off.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        String NOTIFICATION_CHANNEL_ID = getApplication().getPackageName();

        String CHANNEL_NAME = "Reading Mode notification";
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        NotificationManager notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * All actions share the component and request code and differ only in the action. The action
     * is part of intent matching, so each button gets its own PendingIntent, and tapping one
     * delivers its action to onStartCommand.
     */
    private NotificationCompat.Action createAction(int icon, String title, String actionIntent) {
        Intent intent = new Intent(getApplicationContext(), RMService.class);
        intent.setAction(actionIntent);
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), NOTIFICATION_ID, intent, 0);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }
}
