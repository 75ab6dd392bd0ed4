package com.welnebex.readingmode2.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.welnebex.readingmode2.R;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

/**
 * Checks what reading mode needs of the system and leads the user to the system screen that
 * grants what is missing.
 */
public class PermissionUtil {

    /**
     * Drawing over other apps (the overlay filters) and changing system settings (brightness,
     * timeout, rotation) are asked for one at a time; the next resume asks for the next.
     */
    public static void manageMainPermissions(Activity activity) {
        // Before API 23 both permissions are granted at install, and canDrawOverlays and canWrite
        // do not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // Overlay comes first. Write-settings is asked only once overlay is granted, so each call
        // shows at most one dialog.
        if (!Settings.canDrawOverlays(activity)) {
            // The package: URI opens this app's own page rather than the list of all apps.
            showSettingsDialog(activity, R.string.overlay_permission_desc,
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())));
        } else if (!Settings.System.canWrite(activity)) {
            showSettingsDialog(activity, R.string.write_settings_permission_desc,
                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName())));
        }
    }

    /**
     * Usage access lets AADService read which app is in front. With no choice of the user's on
     * record, the permission decides.
     */
    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // checkOpNoThrow reports a denied op as a mode value instead of throwing.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Any other mode, such as ignored or errored, counts as no access.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static void showGetUsageAccessDialog(Context context) {
        // No package URI is given, so the system's usage access screen opens as a list and the
        // user picks this app there.
        showSettingsDialog(context, R.string.usage_access_desc,
                new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
    }

    /**
     * Cancel only closes the dialog. Nothing is remembered, so the next check asks again.
     */
    private static void showSettingsDialog(final Context context, int messageRes, final Intent settingsIntent) {
        new LovelyStandardDialog(context)
                .setTopColorRes(R.color.blue)
                .setIcon(R.drawable.ic_reading_small_icon_24dp)
                .setTitle(R.string.permissions_title)
                .setMessage(messageRes)
                .setPositiveButton(R.string.open_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // This needs an Activity context, since the intent carries no
                        // FLAG_ACTIVITY_NEW_TASK.
                        context.startActivity(settingsIntent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
