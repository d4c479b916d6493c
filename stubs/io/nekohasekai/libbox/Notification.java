// Stand-in for libbox's Notification (io.nekohasekai.libbox): a message the engine asks the host to show.
package io.nekohasekai.libbox;

public final class Notification {
    private final String title;
    private final String body;

    public Notification(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() { return title; }

    public String getBody() { return body; }
}
