// Stand-in for the Vidyo client SDK: no video service, renderer or devices. It logs what it is
// asked, one line a call, and answers connect and disconnect itself as the service would.
package com.vidyo.VidyoClient.Connector;

import android.util.Log;

import com.vidyo.VidyoClient.Endpoint.Participant;

import java.util.ArrayList;

public class Connector {
    static final String TAG = "VidyoConnector";

    public enum ConnectorViewStyle { VIDYO_CONNECTORVIEWSTYLE_Default }

    public enum ConnectorMode { VIDYO_CONNECTORMODE_Foreground, VIDYO_CONNECTORMODE_Background }

    public enum ConnectorFailReason { VIDYO_CONNECTORFAILREASON_InvalidToken }

    public enum ConnectorDisconnectReason {
        VIDYO_CONNECTORDISCONNECTREASON_Disconnected, VIDYO_CONNECTORDISCONNECTREASON_ConnectionLost
    }

    public interface IConnect {
        void onSuccess();

        void onFailure(ConnectorFailReason reason);

        void onDisconnected(ConnectorDisconnectReason reason);
    }

    public interface IRegisterResourceManagerEventListener {
        void onAvailableResourcesChanged(int cameras, int microphones, int speakers, int maxRemoteSources);

        void onMaxRemoteSourcesChanged(int maxRemoteSources);
    }

    public interface IRegisterParticipantEventListener {
        void onParticipantJoined(Participant participant);

        void onParticipantLeft(Participant participant);

        void onDynamicParticipantChanged(ArrayList<Participant> participants);

        void onLoudestParticipantChanged(Participant participant, boolean audioOnly);
    }

    /** The listener of the call in progress, null while not connected. */
    private IConnect mConnected;

    public Connector(Object viewId, ConnectorViewStyle viewStyle, int remoteParticipants,
                     String logFileFilter, String logFileName, long userData) {
        Log.i(TAG, "Connector on " + viewId + ", " + viewStyle + ", " + remoteParticipants + " remote");
    }

    public void showViewAt(Object viewId, int x, int y, int width, int height) {
        Log.i(TAG, "showViewAt " + x + "," + y + " " + width + "x" + height);
    }

    /**
     * Answers at once on the caller's thread, before connect returns, and fails only on a null or
     * empty token or room without any service; the Vidyo SDK answers later on its own thread.
     */
    public void connect(String host, String token, String displayName, String resourceId, IConnect listener) {
        Log.i(TAG, "connect to " + host + ", room " + resourceId + " as " + displayName);
        if (token == null || token.isEmpty() || resourceId == null || resourceId.isEmpty()) {
            listener.onFailure(ConnectorFailReason.VIDYO_CONNECTORFAILREASON_InvalidToken);
        } else {
            mConnected = listener;
            listener.onSuccess();
        }
    }

    public void disconnect() {
        Log.i(TAG, "disconnect");
        IConnect listener = mConnected;
        mConnected = null;
        if (listener != null) {
            listener.onDisconnected(ConnectorDisconnectReason.VIDYO_CONNECTORDISCONNECTREASON_Disconnected);
        }
    }

    public void setCameraPrivacy(boolean privacy) {
        Log.i(TAG, "camera privacy " + (privacy ? "on" : "off"));
    }

    public void setMicrophonePrivacy(boolean privacy) {
        Log.i(TAG, "microphone privacy " + (privacy ? "on" : "off"));
    }

    public void cycleCamera() {
        Log.i(TAG, "camera cycled");
    }

    public void selectLocalCamera(Object camera) {
        select("camera", camera);
    }

    public void selectLocalMicrophone(Object microphone) {
        select("microphone", microphone);
    }

    public void selectLocalSpeaker(Object speaker) {
        select("speaker", speaker);
    }

    private void select(String device, Object choice) {
        Log.i(TAG, device + (choice == null ? " deselected" : " selected: " + choice));
    }

    public void setMode(ConnectorMode mode) {
        Log.i(TAG, "mode " + mode);
    }

    public void enableDebug(long port, String logFilter) {
        Log.i(TAG, "debug on port " + port + ": " + logFilter);
    }
}
