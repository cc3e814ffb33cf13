/* Stand-in for the Paper API (not the real one): only the members TgRelay calls. */
package org.bukkit.event.server;

public final class BroadcastMessageEvent {
    private final String message;

    public BroadcastMessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
