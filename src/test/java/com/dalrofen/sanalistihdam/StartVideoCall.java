/*
 * Launches the call screen once under Robolectric so a person can watch what it does off a device;
 * the output goes to the console rather than into assertions.
 */
package com.dalrofen.sanalistihdam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric as the host launches the call screen with the extras given as -D
 * properties, the permissions granted, and prints its title and log lines. Its name keeps it out
 * of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartVideoCall {
    @Test
    public void start() {
        // Set before the activity is built, so every log line from onCreate onward is printed as
        // it is written.
        ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCallActivity.class);
        // An unset property becomes an empty extra; with the stub Connector an empty token1 or
        // roomName makes connect fail, so the screen toasts and closes.
        for (String extra : new String[]{"token1", "roomName", "visitorName", "agentName"}) {
            intent.putExtra(extra, System.getProperty(extra, ""));
        }
        // setup() runs the activity through create, start and resume, so the call is already
        // requested by the time the title is printed.
        VideoCallActivity activity = Robolectric.buildActivity(VideoCallActivity.class, intent).setup().get();
        System.out.println("Title: " + activity.getTitle());
    }
}
