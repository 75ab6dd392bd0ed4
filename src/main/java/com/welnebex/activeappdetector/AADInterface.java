package com.welnebex.activeappdetector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Links a caller to AADService through local broadcasts; one instance tracks at most one key and
 * one listener at a time.
 */
public class AADInterface {

    private static final String LOG_TAG = AADInterface.class.getSimpleName();

    /**
     * Action string shared by the service's broadcast and the receiver filter here; both sides
     * must use this exact value.
     */
    static final String INTENT_FILTER_ACTIVITY_CHANGE_EVENT = "activity-changed-event";
    static final String EXTRA_ACTIVITY_STATE = "extra activity state";
    /**
     * Extra name used both for the selection key in preferences and for tagging broadcasts, so a
     * receiver can ignore events for other keys.
     */
    static final String EXTRA_KEY = "extra key";

    private Context mContext;
    ActivityDetectedListener mListener;
    String mKey;

    public AADInterface(Context context){
        mContext = context;
    }

    /**
     * Helper function that triggers a selection activity that lists all installed apps,
     * allowing the user to select few of those. The selection is stored under the given key.
     */
    public static void showSelectionActivity(Context context, String key){
        Intent intent = new Intent(context, ApplicationChooserListActivity.class);
        intent.putExtra(EXTRA_KEY, key);
        context.startActivity(intent);
    }

    /**
     * Helper function that stops an Active Applications detection that was started via
     * {@link AADInterface#startDetection(String, ActivityDetectedListener)}
     */
    public void stopDetection(){
        Log.d(LOG_TAG, "Active Application detection stopped!");
        Intent stopIntent = new Intent(mContext, AADService.class);
        mContext.stopService(stopIntent);

        // Must run after startDetection registered the receiver, since the receiver is only
        // registered there.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mActivityDetecterBroadcastReciever);
    }

    /**
     * Helper function that starts Active Applications detection
     */
    public void startDetection(String key, ActivityDetectedListener listener){
        Log.d(LOG_TAG, "Active Application detection started!");
        mKey = key;
        mListener = listener;

        // The service is started before the receiver is registered, so a broadcast sent in that
        // gap is not delivered here.
        AADService.startAADService(mContext, key);
        // A second start without a stop in between must not register the receiver twice.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mActivityDetecterBroadcastReciever);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mActivityDetecterBroadcastReciever,
                new IntentFilter(AADInterface.INTENT_FILTER_ACTIVITY_CHANGE_EVENT) );

    }


    private BroadcastReceiver mActivityDetecterBroadcastReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(null==intent || !intent.hasExtra(EXTRA_KEY))
                return;
            String key = intent.getStringExtra(EXTRA_KEY);

            // Events carrying a different key are dropped, as are all events before startDetection
            // sets mKey.
            if(null!=mKey && mKey.equals(key)){
                // A missing state extra counts as started.
                boolean isActivityStarted = intent.getBooleanExtra(EXTRA_ACTIVITY_STATE, true);
                if(isActivityStarted){
                    mListener.selectedApplicationStarted();
                }else{
                    mListener.selectedApplicationClosed();
                }
            }
        }
    };
    /**
     * Call back interface to be implemented by the calling activity/class.
     */
    public interface ActivityDetectedListener{
        void selectedApplicationStarted();
        void selectedApplicationClosed();
    }


}
