/*
 * Keeps one OkHttpClient in a static field for callers across the process to share.
 */
package app.booking;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

public final class SharedHttpClient {
    /**
     * Public and non-final, so reassigning it changes what getClient returns.
     */
    @NotNull
    public static OkHttpClient client = new OkHttpClient();

    @NotNull
    public static OkHttpClient getClient() {
        return client;
    }
}
