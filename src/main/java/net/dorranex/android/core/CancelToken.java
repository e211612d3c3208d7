/*
 * Shared cancel flag that another thread can set while a request runs. attach and cancel each
 * check the other's state, so cancellation takes effect whichever happens first.
 */
package net.dorranex.android.core;

import java.net.HttpURLConnection;

import okhttp3.Call;

/** Makes an in-flight request cancellable. */
public final class CancelToken {
    private volatile boolean cancelled;
    private volatile HttpURLConnection connection;
    private volatile Call call;

    public boolean isCancelled() { return cancelled; }

    public void attach(HttpURLConnection c) {
        connection = c;
        // A token cancelled before attach disconnects at once.
        if (cancelled) c.disconnect();
    }

    public void attach(Call c) {
        call = c;
        if (cancelled) c.cancel();
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection c = connection;
        if (c != null) c.disconnect();
        Call call = this.call;
        if (call != null) call.cancel();
    }
}
