/*
 * Runs a video call screen: it reads a token, room name and display names from the launching
 * intent, asks for any missing camera, audio, storage and phone-state permissions on API 23 and
 * above, then builds a Connector over the video frame and joins the room. Connector callbacks feed
 * changeState, which records the call phase in mVidyoConnectorState and toggles keep-screen-on; a
 * failed or ended call closes the screen. Lifecycle methods move the Connector to the background
 * on stop and the foreground on restart, and release devices and disconnect on destroy. The
 * buttons act directly on the Connector that startChat creates.
 */
package com.dalrofen.sanalistihdam;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.vidyo.VidyoClient.Connector.Connector;
import com.vidyo.VidyoClient.Connector.ConnectorPkg;
import com.vidyo.VidyoClient.Endpoint.Participant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCallActivity extends AppCompatActivity implements
        Connector.IConnect, Connector.IRegisterResourceManagerEventListener, Connector.IRegisterParticipantEventListener {

    /**
     * Request code that onRequestPermissionsResult compares against to recognise this screen's own
     * permission request.
     */
    private final int PERMISSIONS_REQUEST_ALL = 1988;
    /**
     * Checked one by one in onCreate; only those not yet granted are requested.
     */
    private static final String[] mPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
    };
    // VidyoConnector variables
    private Connector mVidyoConnector = null;
    /**
     * Last phase passed to changeState; onStop reads it to decide whether the local devices can be
     * released.
     */
    private VidyoConnectorState mVidyoConnectorState = VidyoConnectorState.Disconnected;

    private VideoFrameLayout mVideoFrame;
    /**
     * Re-renders the view once the frame has its real size; the listener removes itself after its
     * first call.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = null;

    /**
     * Filled from intent extras; agentName is both the screen title and the display name sent on
     * connect.
     */
    private String agentName, visitorName, roomName, token1;

    /**
     * Last checked state of each privacy toggle, set only from the button click handlers.
     */
    private Boolean mCameraPrivacy;
    private Boolean mMicrophonePrivacy;

    private ToggleButton btnCameraPrivacy, btnMicrophonePrivacy;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        mVideoFrame = findViewById(R.id.videoFrame);
        // Set the application UI context as early as possible in your application
        ConnectorPkg.setApplicationUIContext(this);
        // A missing extra comes back null and is passed on unchanged to setTitle and connect.
        token1 = getIntent().getStringExtra("token1");
        roomName= getIntent().getStringExtra("roomName");
        visitorName= getIntent().getStringExtra("visitorName");
        agentName= getIntent().getStringExtra("agentName");
        setTitle("Görüşme: "+agentName);
        btnCameraPrivacy = findViewById(R.id.btnCameraPrivacy);
        btnMicrophonePrivacy = findViewById(R.id.btnMicrophonePrivacy);

        // Camera Privacy button
        btnCameraPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ToggleButton has already flipped when onClick runs, so isChecked gives the
                // state the user just chose.
                mCameraPrivacy = btnCameraPrivacy.isChecked();
                mVidyoConnector.setCameraPrivacy(mCameraPrivacy);
            }
        });

        // Microphone Privacy button
        btnMicrophonePrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMicrophonePrivacy = btnMicrophonePrivacy.isChecked();
                mVidyoConnector.setMicrophonePrivacy(mMicrophonePrivacy);
            }
        });


        View call_end_button = findViewById(R.id.imgCallEnd);
        call_end_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closing the screen leads to onDestroy, which releases devices and disconnects.
                finish();
            }
        });
        View switch_camera_button =  findViewById(R.id.imgCameraSwitch);
        switch_camera_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVidyoConnector.cycleCamera();
            }
        });

        // Runtime permissions exist from API 23; on older versions they are granted at install, so
        // the call starts at once.
        if(Build.VERSION.SDK_INT > 22) {
            List<String> listPermissionsNeeded = new ArrayList<>();
            for (String perm : mPermissions) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(perm);
                }
            }
            // If anything is missing, the call waits for onRequestPermissionsResult, which then
            // starts it.
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        listPermissionsNeeded.toArray(new String[0]),
                        PERMISSIONS_REQUEST_ALL);
            }
            else{
                startChat();
            }
        }
        else {
            startChat();
        }


    }

    /**
     * Creates a Connector bound to the given frame, shows its view and begins joining; the outcome
     * arrives later on this activity's onSuccess, onFailure and onDisconnected. Each call replaces
     * mVidyoConnector.
     */
    public void ConnectToResource(FrameLayout layoutFrameView, String hostName, String token, String displayName, String roomName){
        mVidyoConnector = new Connector(layoutFrameView, Connector.ConnectorViewStyle.VIDYO_CONNECTORVIEWSTYLE_Default, 1, "warning all@VidyoConnector info@VidyoClient", "", 0);

        // Renders from the frame's top-left corner at the frame's size at the moment of this call,
        // and again once layout has given the frame its size (a call from onCreate sees 0x0).
        mVidyoConnector.showViewAt(layoutFrameView, 0, 0, layoutFrameView.getWidth(), layoutFrameView.getHeight());
        mOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing first makes the listener run once, so later layout passes don't resize
                // the view again.
                layoutFrameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mVidyoConnector.showViewAt(layoutFrameView, 0, 0, layoutFrameView.getWidth(), layoutFrameView.getHeight());
            }
        };
        layoutFrameView.getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayoutListener);

        // Joining completes asynchronously; the state is not set to Connecting here, so it stays
        // Disconnected until a callback changes it.
        mVidyoConnector.connect(hostName, token, displayName, roomName, this);
    }

    public void startChat()
    {
        // Every join uses the fixed host with the intent's token and room, shown under agentName.
        ConnectToResource(mVideoFrame, "prod.vidyo.io",token1, agentName, roomName);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id){
            // The action-bar Up arrow ends the call the same way as the end-call button.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        Log.e("VIDYO", "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.e("VIDYO", "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.e("VIDYO", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.e("VIDYO", "onStop");

        super.onStop();

        // Null until startChat has run.
        if (mVidyoConnector != null) {
            // selecting "none" as the camera will free the camera device so other applications can access it
            if (mVidyoConnectorState != VidyoConnectorState.Connected && mVidyoConnectorState != VidyoConnectorState.Connecting) {
                mVidyoConnector.selectLocalCamera(null);
                mVidyoConnector.selectLocalMicrophone(null);
                mVidyoConnector.selectLocalSpeaker(null);
            }

            // Put the VidyoConnector in the background. Outgoing audio and video are muted
            mVidyoConnector.setMode(Connector.ConnectorMode.VIDYO_CONNECTORMODE_Background);
        }
    }

    @Override
    protected void onRestart() {
        Log.e("VIDYO", "onRestart");
        super.onRestart();

        if (mVidyoConnector != null) {
            // Bring the VidyoConnector into the foreground. Outgoing audio and video are restored
            mVidyoConnector.setMode(Connector.ConnectorMode.VIDYO_CONNECTORMODE_Foreground);
        }
    }

    @Override
    protected void onDestroy() {
        Log.e("VIDYO", "onDestroy");
        super.onDestroy();
        // Devices are released before disconnecting; the Connector is then dropped and the UI
        // context cleared, undoing the setup done in onCreate.
        if (mVidyoConnector != null) {
            mVidyoConnector.selectLocalCamera(null);
            mVidyoConnector.selectLocalMicrophone(null);
            mVidyoConnector.selectLocalSpeaker(null);

            mVidyoConnector.disconnect();
        }
        mVidyoConnector = null;
        ConnectorPkg.setApplicationUIContext(null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("VIDYO", "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.e("VIDYO", "onRequestPermissionsResult: number of requested permissions = "+permissions.length);
        if (requestCode == PERMISSIONS_REQUEST_ALL) {
            for (int permsIndex = 0; permsIndex < permissions.length; permsIndex++ ) {
                Log.e("VIDYO", "permission: " + permissions[permsIndex] + " " + grantResults[permsIndex]);
            }
            // The call starts whatever the results were; the loop only logs them, each result
            // pairing with the permission at the same index.
            startChat();
        }
        else {
            Log.e("VIDYO", "ERROR! Unexpected permission requested. Video will not be rendered.");
        }
    }

    /**
     * Turns on Connector debug output with the given log filter; does nothing while no Connector
     * exists.
     */
    private void applySettings() {
        if (mVidyoConnector != null) {
            mVidyoConnector.enableDebug(7776, "warning info@VidyoClient info@VidyoConnector");
        }
    }

    /**
     * Turkish label for each state, filled by an instance initializer in an anonymous HashMap
     * subclass; every enum constant has an entry.
     */
    private static final Map<VidyoConnectorState, String> mStateDescription = new HashMap<VidyoConnectorState,String>() {
        {
            put(VidyoConnectorState.Connecting, "Bağlanıyor ...");
            put(VidyoConnectorState.Connected, "Bağlandı");
            put(VidyoConnectorState.Disconnecting, "Bağlantı Kesiliyor ...");
            put(VidyoConnectorState.Disconnected, "Bağlantı Kesildi");
            put(VidyoConnectorState.DisconnectedUnexpected, "Bağlandı hatası");
            put(VidyoConnectorState.Failure, "Bağlantı Hatası");
            put(VidyoConnectorState.FailureInvalidResource, "Geçersiz kaynak id");
        }
    };

    /**
     * The field is written on the calling thread and the window flag is applied on the UI thread.
     * The runnable reads the field when it runs, so if two changes arrive quickly, both runnables
     * apply the later state.
     */
    private void changeState(VidyoConnectorState state) {
        Log.e("VIDYO", "changeState: " + state.toString());
        mVidyoConnectorState = state;
        runOnUiThread(new Runnable() {
            public void run() {
                // While in a call, we want the screen to remain on
                switch (mVidyoConnectorState) {
                    case Connected:
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;

                    // Connecting and Disconnecting leave the keep-screen-on flag as it was.
                    case Disconnected:
                    case DisconnectedUnexpected:
                    case Failure:
                    case FailureInvalidResource:
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;

                }
            }
        });
    }

    // IConnect
    @Override
    public void onSuccess() {
        Log.e("VIDYO", "onSuccess: successfully connected.");
        changeState(VidyoConnectorState.Connected);
    }

    // IConnect
    @Override
    public void onFailure(Connector.ConnectorFailReason reason) {
        Log.e("VIDYO", "onFailure: connection attempt failed, reason = " + reason.toString());
        changeState(VidyoConnectorState.Failure);
        // The SDK calls back on its own thread, which has no looper for a toast.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getBaseContext(), "Bağlantı sırasında bir hata oluştu. Lütfen tekrar deneyin.", Toast.LENGTH_LONG).show();
            }
        });
        // finish then triggers onDestroy, which releases devices and disconnects.
        finish();
    }

    // IConnect
    @Override
    public void onDisconnected(Connector.ConnectorDisconnectReason reason) {

        // Only the plain Disconnected reason counts as a normal end; any other reason is logged as
        // unexpected. Both paths close the screen.
        if (reason == Connector.ConnectorDisconnectReason.VIDYO_CONNECTORDISCONNECTREASON_Disconnected) {
            Log.e("VIDYO", "onDisconnected: successfully disconnected, reason = " + reason.toString());
            changeState(VidyoConnectorState.Disconnected);
        } else {
            Log.e("VIDYO", "onDisconnected: unexpected disconnection, reason = " + reason.toString());

            changeState(VidyoConnectorState.DisconnectedUnexpected);
        }
        finish();
    }

    // Start IRegisterResourceManagerEventListener
    @Override
    public void onAvailableResourcesChanged(int cams, int mics, int speakers, int max_remotes) {
    }
    // End IRegisterResourceManagerEventListener


    // Start IRegisterParticipantEventListener
    @Override
    public void onParticipantJoined(Participant participant) {
    }

    @Override
    public void onParticipantLeft(Participant participant) {

    }

    @Override
    public void onDynamicParticipantChanged(ArrayList<Participant> participants) {
    }

    @Override
    public void onLoudestParticipantChanged(Participant participant, boolean audioOnly) {
    }
    // End IRegisterParticipantEventListener

    @Override
    public void onMaxRemoteSourcesChanged(int maxRemoteSources) {

    }

    /**
     * Call phases tracked by changeState; the callbacks here only set Connected, Disconnected,
     * DisconnectedUnexpected and Failure.
     */
    enum VidyoConnectorState {
        Connecting,
        Connected,
        Disconnecting,
        Disconnected,
        DisconnectedUnexpected,
        Failure,
        FailureInvalidResource,
    }
}
