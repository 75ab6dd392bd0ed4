/*
 * Toggles reading mode without showing UI. If the static flag says inactive, it starts the service
 * with a resume action; otherwise it stops the service. Either way it finishes at once.
 */
package com.welnebex.readingmode2.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welnebex.readingmode2.utils.CustomTypes;

public class SwitchRMActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!RMService.IS_SERVICE_STATUS_ACTIVE)
            RMService.startRMService(this, CustomTypes.SERVICE_STATUS_ACTIVE);
        else
            stopService(new Intent(this, RMService.class));
        finish();
    }
}
