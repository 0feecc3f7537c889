// Stand-in for the Vidyo client SDK: logs the UI context that the screen hands it or clears.
package com.vidyo.VidyoClient.Connector;

import android.util.Log;

public class ConnectorPkg {
    public static void setApplicationUIContext(Object context) {
        Log.i(Connector.TAG, context == null ? "UI context cleared" : "UI context set");
    }
}
