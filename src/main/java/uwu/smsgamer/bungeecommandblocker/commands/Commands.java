/*
 * Proxy command, with the alias "bbccbb" and a base permission, that toggles the sender's own
 * blocker bypass or reloads the "config" configuration for senders holding the reload permission.
 */
package uwu.smsgamer.bungeecommandblocker.commands;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

import uwu.smsgamer.bungeecommandblocker.BungeeCommandBlocker;
import uwu.smsgamer.bungeecommandblocker.config.ConfigManager;

public class Commands extends Command {
    public Commands() {
        super("bungeecommandblocker", "bungeecommandblocker.command", "bbccbb");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // With no arguments the sender's name is toggled in the shared list, so it stays bypassed
        // until they run the command again; a first argument other than "reload" (any case) gets
        // no reply.
        if(args.length == 0) {
            if(BungeeCommandBlocker.bypassPlayers.contains(sender.getName())) {
                BungeeCommandBlocker.bypassPlayers.remove(sender.getName());
                sender.sendMessage(new TextComponent("You are no longer bypassing the command blocker!"));
            } else {
                BungeeCommandBlocker.bypassPlayers.add(sender.getName());
                sender.sendMessage(new TextComponent("You are now bypassing the command blocker!"));
            }
        } else if(args[0].equalsIgnoreCase("reload")) {
            if(sender.hasPermission("bungeecommandblocker.reload")) {
                // The cached entry is dropped before loadConfig reads the configuration again
                // under the same key.
                ConfigManager.configs.remove("config");
                ConfigManager.loadConfig(BungeeCommandBlocker.instance, "config");
                sender.sendMessage(new TextComponent("Reloaded config!"));
            } else sender.sendMessage(new TextComponent(ChatColor.DARK_RED + "You do not have access to that command."));
        }
    }
}
