/* Stand-in for the Paper API (not the real one): only the members TgRelay calls. */
package org.bukkit.command;

public final class PluginCommand extends Command {
    private TabCompleter completer;

    public PluginCommand(String name) {
        super(name);
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }
}
