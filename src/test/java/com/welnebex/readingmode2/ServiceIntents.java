/*
 * Pulls queued service starts or stops from the Robolectric application shadow until one targets
 * the given class; both public methods go through next.
 */
package com.welnebex.readingmode2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

/** Test helper: the next start or stop the app asked of one service, skipping the others'. */
public class ServiceIntents {
    public static Intent nextStarted(Class<?> serviceClass) {
        return next(serviceClass, true);
    }

    public static Intent nextStopped(Class<?> serviceClass) {
        return next(serviceClass, false);
    }

    private static Intent next(Class<?> serviceClass, boolean started) {
        Intent intent;
        do {
            intent = started ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                    : shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }
}
