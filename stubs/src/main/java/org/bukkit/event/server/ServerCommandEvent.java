/* Stand-in for the Paper API (not the real one): only the members TgRelay calls. */
package org.bukkit.event.server;

public final class ServerCommandEvent {
    private final String command;

    public ServerCommandEvent(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
