// Stand-in for the SDK's OkHttp hook (io.embrace.android.embracesdk.okhttp3.OkHttpClientSwazzledHooks,
// outside code): prints its call.
package io.embrace.android.embracesdk.okhttp3;

import okhttp3.OkHttpClient;

public final class OkHttpClientSwazzledHooks {

    public static final class Builder {
        public static void _preBuild(OkHttpClient.Builder builder) {
            System.out.println("[hook] okhttp3.OkHttpClientSwazzledHooks$Builder._preBuild(" + builder.getClass().getName() + ")");
        }
    }
}
