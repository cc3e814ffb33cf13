/* Stand-in for the Paper API (not the real one): only the members TgRelay calls. */
package org.bukkit.event.server;

public final class RemoteServerCommandEvent {
    private final String command;

    public RemoteServerCommandEvent(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
