package net.dorranex.android.core;

/** One Server-Sent Events frame: its event name, joined data lines and last event id. */
public final class SseEvent {
    public final String name;
    public final String data;
    public final String id;

    public SseEvent(String name, String data, String id) {
        this.name = name;
        this.data = data;
        this.id = id;
    }
}
