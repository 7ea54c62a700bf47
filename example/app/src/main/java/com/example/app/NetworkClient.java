package com.example.app;

import okhttp3.OkHttpClient;

/** Builds an OkHttp client: OkHttp's own Builder.build() gets the hook. */
public class NetworkClient {
    public static OkHttpClient create() {
        // callApp calls create() and prints the class name of the client it returns.
        return new OkHttpClient.Builder().build();
    }
}
