/*
 * Checks VideoCallActivity under Robolectric against the stub Vidyo Connector, which writes each
 * SDK call as one line under the tag VidyoConnector. start() grants a chosen set of permissions,
 * builds the launch intent with fixed extras and runs the activity up to resume, and sdk() reads
 * back the SDK call lines. Each test then checks those lines together with the window's
 * keep-screen-on flag, the finishing state, toasts and the VIDYO log. A non-empty token makes the
 * stub connect succeed at once, and an empty one makes it fail, so the token alone chooses the
 * connected or failed path.
 */
package com.dalrofen.sanalistihdam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.vidyo.VidyoClient.Connector.Connector;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {
    /**
     * The four permissions the screen checks; granting all of them lets setup reach connect
     * without a permission request.
     */
    private static final String[] ALL = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * Permissions left out of granted stay denied, so they are exactly what the activity will
     * request; roomName is always non-empty here, so only the token decides whether the stub
     * connect succeeds.
     */
    private ActivityController<VideoCallActivity> start(String token, String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoCallActivity.class)
                .putExtra("token1", token).putExtra("roomName", "Oda1")
                .putExtra("visitorName", "Ali").putExtra("agentName", "Ayşe");
        return Robolectric.buildActivity(VideoCallActivity.class, intent).setup();
    }

    private VideoCallActivity connected() {
        return start("token", ALL).get();
    }

    /** What the screen asked of the SDK, one line a call. */
    private static String sdk() {
        StringBuilder calls = new StringBuilder();
        // Lines from every activity built in the same test land in this one log, which is why
        // later checks use contains or endsWith rather than equality, except after a
        // ShadowLog.clear().
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VidyoConnector")) {
            calls.append(item.msg).append('\n');
        }
        return calls.toString();
    }

    private static boolean screenKeptOn(VideoCallActivity activity) {
        // The flag is set when the call connects and cleared when it fails or ends, so tests read
        // it as whether a call is live.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void opensCallScreenWithTitleAndUpArrow() {
        VideoCallActivity activity = connected();
        // The title is built from the agentName extra.
        assertEquals("Görüşme: Ayşe", activity.getTitle().toString());
        ActionBar bar = activity.getSupportActionBar();
        assertTrue(bar.isShowing());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(activity.findViewById(R.id.videoFrame) instanceof VideoFrameLayout);
        for (int id : new int[]{R.id.btnCameraPrivacy, R.id.btnMicrophonePrivacy, R.id.imgCallEnd, R.id.imgCameraSwitch}) {
            View control = activity.findViewById(id);
            // Each control must be both on screen and clickable, not merely present in the layout.
            assertTrue(control.isShown() && control.isClickable());
        }
    }

    @Test
    public void asksOnlyForMissingPermissionsAndWaits() {
        // With CAMERA and RECORD_AUDIO already granted, the request must hold only the other two,
        // in the order of ALL.
        VideoCallActivity activity = start("token", Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1988, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                request.requestedPermissions);
        // No SDK connect happens until the permission answer arrives.
        assertFalse(sdk().contains("connect to"));
        assertFalse(screenKeptOn(activity));
    }

    @Test
    public void permissionAnswerStartsCallOnlyForItsOwnCode() {
        VideoCallActivity activity = start("token").get();
        // A request code other than 1988 is ignored and only logs an error, so no connect follows.
        activity.onRequestPermissionsResult(7, ALL, new int[]{-1, -1, -1, -1});
        assertFalse(sdk().contains("connect to"));
        assertTrue(ShadowLog.getLogsForTag("VIDYO").stream().anyMatch(item -> item.msg.startsWith("ERROR! Unexpected")));

        // With code 1988 the call starts even though every result is -1 (denied): the answer
        // itself, not its content, releases the connect.
        activity.onRequestPermissionsResult(1988, ALL, new int[]{-1, -1, -1, -1});
        assertTrue(sdk().contains("connect to"));
        assertTrue(screenKeptOn(activity));
    }

    @Test
    public void startsCallOnVideoFrameAndKeepsScreenOn() {
        VideoCallActivity activity = connected();
        // (?s) lets the dot cross line breaks; the UI context must be handed over before the
        // Connector is built, and the Connector must be built on the videoFrame view.
        assertTrue(sdk().matches("(?s)UI context set\nConnector on [^\n]*id/videoFrame}, .*"));
        // The display name sent is the agentName extra, not visitorName.
        assertTrue(sdk().contains("connect to prod.vidyo.io, room Oda1 as Ayşe\n"));
        assertTrue(screenKeptOn(activity));
        // Connected from onCreate, before layout: the video is placed again once the frame has its size.
        View frame = activity.findViewById(R.id.videoFrame);
        assertNotEquals(0, frame.getWidth());
        // For a frame laid out at, say, 1080x1920, the expected line is "showViewAt 0,0
        // 1080x1920".
        assertTrue(sdk().contains("showViewAt 0,0 " + frame.getWidth() + "x" + frame.getHeight() + "\n"));
    }

    @Test
    public void failedConnectionToastsAndCloses() throws Exception {
        // The stub calls onFailure from inside connect, so the toast and finish have already
        // happened when setup returns.
        VideoCallActivity activity = start("", ALL).get();
        assertEquals("Bağlantı sırasında bir hata oluştu. Lütfen tekrar deneyin.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertFalse(screenKeptOn(activity));

        // The SDK answers on its own thread, which has no looper.
        VideoCallActivity other = connected();
        // The callback runs on a plain executor thread, and get() waits until it has returned; the
        // screen's UI work only runs once the main looper is idled.
        Executors.newSingleThreadExecutor().submit(
                () -> other.onFailure(Connector.ConnectorFailReason.VIDYO_CONNECTORFAILREASON_InvalidToken)).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Two toasts in all: one from the empty-token activity above and one from this failure.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(other.isFinishing());
    }

    /**
     * The first click must turn privacy on and the second off again; endsWith checks only the
     * newest SDK line.
     */
    private void assertPrivacyFollowsToggle(int toggleId, String device) {
        View toggle = connected().findViewById(toggleId);
        toggle.performClick();
        assertTrue(sdk().endsWith(device + " privacy on\n"));
        toggle.performClick();
        assertTrue(sdk().endsWith(device + " privacy off\n"));
    }

    @Test
    public void cameraPrivacyFollowsToggle() {
        assertPrivacyFollowsToggle(R.id.btnCameraPrivacy, "camera");
    }

    @Test
    public void microphonePrivacyFollowsToggle() {
        assertPrivacyFollowsToggle(R.id.btnMicrophonePrivacy, "microphone");
    }

    @Test
    public void cameraSwitchCyclesCamera() {
        connected().findViewById(R.id.imgCameraSwitch).performClick();
        assertTrue(sdk().endsWith("camera cycled\n"));
    }

    @Test
    public void endCallClosesAndDestroyReleasesEverything() {
        ActivityController<VideoCallActivity> controller = start("token", ALL);
        controller.get().findViewById(R.id.imgCallEnd).performClick();
        assertTrue(controller.get().isFinishing());
        // Log is cleared after stop so that only destroy's calls are left to compare.
        controller.pause().stop();
        ShadowLog.clear();
        controller.destroy();
        // On destroy the devices are released before disconnect, and the UI context is cleared
        // last.
        assertEquals("camera deselected\nmicrophone deselected\nspeaker deselected\ndisconnect\nUI context cleared\n", sdk());
    }

    @Test
    public void upArrowClosesScreen() {
        VideoCallActivity activity = connected();
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopGoesToBackgroundAndFreesDevicesOnlyWhenNotConnected() {
        ActivityController<VideoCallActivity> controller = start("token", ALL);
        ShadowLog.clear();
        // While connected, stop only moves the SDK to background mode and keeps the devices.
        controller.pause().stop();
        assertEquals("mode VIDYO_CONNECTORMODE_Background\n", sdk());
        controller.restart();
        assertTrue(sdk().endsWith("mode VIDYO_CONNECTORMODE_Foreground\n"));

        ShadowLog.clear();
        // After a failed connect, stop first deselects camera, microphone and speaker, then sets
        // background mode.
        start("", ALL).pause().stop();
        assertTrue(sdk().endsWith("camera deselected\nmicrophone deselected\nspeaker deselected\nmode VIDYO_CONNECTORMODE_Background\n"));
    }

    @Test
    public void rotationKeepsCall() {
        ActivityController<VideoCallActivity> controller = start("token", ALL);
        VideoCallActivity activity = controller.get();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric recreates the activity unless it handles the change itself, so assertSame
        // shows the call survived in the same instance.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertTrue(ShadowLog.getLogsForTag("VIDYO").stream().anyMatch(item -> item.msg.equals("onConfigurationChanged")));
        // The rotation must not have ended the call.
        assertFalse(sdk().contains("disconnect"));
        assertTrue(screenKeptOn(activity));
    }

    @Test
    public void disconnectionByServiceClosesScreen() {
        VideoCallActivity normal = connected();
        // An ordinary disconnect and a lost connection both close the screen and clear the
        // keep-screen-on flag; they differ only in the log wording checked below.
        normal.onDisconnected(Connector.ConnectorDisconnectReason.VIDYO_CONNECTORDISCONNECTREASON_Disconnected);
        VideoCallActivity lost = connected();
        lost.onDisconnected(Connector.ConnectorDisconnectReason.VIDYO_CONNECTORDISCONNECTREASON_ConnectionLost);
        for (VideoCallActivity activity : new VideoCallActivity[]{normal, lost}) {
            assertFalse(screenKeptOn(activity));
            assertTrue(activity.isFinishing());
        }
        String log = ShadowLog.getLogsForTag("VIDYO").toString();
        assertTrue(log.contains("onDisconnected: successfully disconnected, reason = VIDYO_CONNECTORDISCONNECTREASON_Disconnected"));
        assertTrue(log.contains("onDisconnected: unexpected disconnection, reason = VIDYO_CONNECTORDISCONNECTREASON_ConnectionLost"));
    }

    @Test
    public void touchesOnVideoFrameReachControls() {
        VideoCallActivity activity = connected();
        View frame = activity.findViewById(R.id.videoFrame);
        View button = activity.findViewById(R.id.imgCameraSwitch);
        int[] at = new int[2], origin = new int[2];
        button.getLocationInWindow(at);
        frame.getLocationInWindow(origin);
        // Centre of the button in the frame's own coordinates: a button at window (300,500) sized
        // 100x80 inside a frame at (0,100) gives x=350, y=440.
        float x = at[0] - origin[0] + button.getWidth() / 2f, y = at[1] - origin[1] + button.getHeight() / 2f;
        assertNotEquals(0, button.getWidth());
        long now = SystemClock.uptimeMillis();
        // A drag of 20 px, past the frame's 10 px threshold, that stays on the button.
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x + 20, y, 0));
        // The button is still pressed after the move, so the frame has left the gesture to its
        // child rather than taking it over.
        assertTrue(button.isPressed());
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + 20, y, 0));
        // The click is posted to the main looper on ACTION_UP, so it runs only when the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sdk().endsWith("camera cycled\n"));
    }
}
