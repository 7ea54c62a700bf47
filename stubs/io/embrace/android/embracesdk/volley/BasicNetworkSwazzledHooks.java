// Stand-in for the SDK's Volley hook (io.embrace.android.embracesdk.volley.BasicNetworkSwazzledHooks,
// outside code): prints its call.
package io.embrace.android.embracesdk.volley;

import com.android.volley.Request;
import com.android.volley.toolbox.BasicNetwork;

public final class BasicNetworkSwazzledHooks {

    public static void _prePerformRequest(BasicNetwork network, Request<?> request) {
        System.out.println("[hook] volley.BasicNetworkSwazzledHooks._prePerformRequest(" + network.getClass().getName() + ", " + request + ")");
    }
}
