/*
 * Proxy plugin entry point: on enable it publishes itself in a static field, registers the chat
 * and tab-complete listener and the toggle/reload command, then loads the configuration named
 * "config" that both read through ConfigManager.
 */
package uwu.smsgamer.bungeecommandblocker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.plugin.Plugin;

import uwu.smsgamer.bungeecommandblocker.commands.Commands;
import uwu.smsgamer.bungeecommandblocker.config.ConfigManager;
import uwu.smsgamer.bungeecommandblocker.events.EventManager;

public final class BungeeCommandBlocker extends Plugin {
    public static BungeeCommandBlocker instance;
    /**
     * Names of players skipping all blocking, shared by the command and the listener.
     */
    public static List<String> bypassPlayers = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void onEnable() {
        instance = this;
        this.getProxy().getPluginManager().registerListener(this, new EventManager());
        this.getProxy().getPluginManager().registerCommand(this, new Commands());
        ConfigManager.loadConfig(this, "config");
    }

    @Override
    public void onDisable() {
    }
}
