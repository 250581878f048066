/*
 * Filters player commands and tab completions on the proxy against the "config" configuration.
 * Both handlers act only on input starting with a slash and take the first word after it as the
 * command. They let it through for holders of the base permission typing the plugin's own command,
 * for names in the shared bypass list, and for GlobalAllowed matches. Otherwise they check the
 * "global" section and the player's current server section, in the order DoGlobalFirst sets. The
 * first section that blocks wins: doCommands cancels the chat and sends a message, and doTabs
 * cancels or replaces the suggestions.
 */
package uwu.smsgamer.bungeecommandblocker.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

import uwu.smsgamer.bungeecommandblocker.BungeeCommandBlocker;
import uwu.smsgamer.bungeecommandblocker.config.ConfigManager;

public class EventManager implements Listener {
    @EventHandler
    public void onTab(TabCompleteEvent e) {
        if(e.getCursor().charAt(0) == '/') {
            ProxiedPlayer p = (ProxiedPlayer) e.getSender();
            // The plugin's own command and alias are matched as a case-insensitive prefix, so
            // "/BBCCBB reload" and also "/bbccbbx" pass for permission holders.
            if (p.hasPermission("bungeecommandblocker.command")) {
                if (e.getCursor().toLowerCase().startsWith("/bungeecommandblocker") ||
                        e.getCursor().toLowerCase().startsWith("/bbccbb")) return;
            }
            if (BungeeCommandBlocker.bypassPlayers.contains(p.getName())) return;
            Configuration config = ConfigManager.configs.get("config");
            // The command is the text between the slash and the first space, with its case kept,
            // e.g. "/Warp home" gives "Warp".
            String cmd = e.getCursor().substring(1).split(" ")[0];
            // GlobalAllowed items may be maps, whose keys are compared to the command as plain
            // names ignoring case, or strings used as regular expressions that must match the
            // whole name, so "warp.*" allows "warps" but "arp" does not.
            for (Object o : config.getList("GlobalAllowed")) {
                if (o instanceof Map) {
                    Map<String, Object> m = (Map<String, Object>) o;
                    for (String key : m.keySet()) if (key.equalsIgnoreCase(cmd)) return;
                } else if (cmd.matches((String) o)) return;
            }
            // An exact, case-sensitive lookup in the string-list view of the same key.
            if (config.getStringList("GlobalAllowed").contains(cmd)) return;
            String server = p.getServer().getInfo().getName();
            // A server check returns true once it has blocked, and the second section is tried
            // only when the first did not block.
            if (config.getBoolean("DoGlobalFirst")) {
                if (doTabs(e, p, "global", config, cmd)) return;
                doTabs(e, p, server, config, cmd);
            } else {
                if (doTabs(e, p, server, config, cmd)) return;
                doTabs(e, p, "global", config, cmd);
            }
        }
    }

    @EventHandler
    public void onCommand(ChatEvent e) {
        // Same allow chain as onTab, applied to sent chat messages; only the blocking step
        // differs.
        if(e.getMessage().charAt(0) == '/') {
            ProxiedPlayer p = (ProxiedPlayer) e.getSender();
            if (p.hasPermission("bungeecommandblocker.command")) {
                if (e.getMessage().toLowerCase().startsWith("/bungeecommandblocker") ||
                        e.getMessage().toLowerCase().startsWith("/bbccbb")) return;
            }
            if (BungeeCommandBlocker.bypassPlayers.contains(p.getName())) return;
            Configuration config = ConfigManager.configs.get("config");
            String cmd = e.getMessage().substring(1).split(" ")[0];
            for (Object o : config.getList("GlobalAllowed")) {
                if (o instanceof Map) {
                    Map<String, Object> m = (Map<String, Object>) o;
                    for (String key : m.keySet()) if (key.equalsIgnoreCase(cmd)) return;
                } else if (cmd.matches((String) o)) return;
            }
            if (config.getStringList("GlobalAllowed").contains(cmd)) return;
            String server = p.getServer().getInfo().getName();
            if (config.getBoolean("DoGlobalFirst")) {
                if (doCommands(e, p, "global", config, cmd)) return;
                doCommands(e, p, server, config, cmd);
            } else {
                if (doCommands(e, p, server, config, cmd)) return;
                doCommands(e, p, "global", config, cmd);
            }
        }
    }

    /**
     * Blocks the command if the given server section forbids it.
     * @return true if the command was blocked
     */
    private boolean doCommands(ChatEvent e, ProxiedPlayer p, String server, Configuration config, String cmd) {
        // OnlyAllowed turns the section into a whitelist: only the exact names in its Commands
        // list pass, and everything else is blocked unless the player has the section's
        // BypassPermission.
        boolean onlyAllowed = config.getBoolean("BlockedCommands." + server + ".OnlyAllowed");
        if (onlyAllowed) {
            if(p.hasPermission(config.getString("BlockedCommands." + server + ".BypassPermission")) ||
                    config.getStringList("BlockedCommands." + server + ".Commands").contains(cmd)) return false;
            e.setCancelled(true);
            p.sendMessage(new TextComponent(
                    ChatColor.translateAlternateColorCodes('&',
                    getMessage("BlockedCommands." + server + ".Message"))));
            return true;
        } else {
            // Otherwise each child key except OnlyAllowed is a group with its own Commands,
            // Message and BypassPermission, and groups are checked in key order.
            for (String mainKey : ((Configuration) config.get("BlockedCommands." + server)).getKeys()) {
                if (mainKey.equalsIgnoreCase("OnlyAllowed")) continue;
                for (Object o : config.getList("BlockedCommands." + server + "." + mainKey + ".Commands")) {
                    // A map entry's key is the regex, and its value map may override Message and
                    // BypassPermission, matched ignoring case, for that entry only.
                    if (o instanceof Map) {
                        Map<String, Object> m = (Map<String, Object>) o;
                        for (String key : m.keySet()) {
                            String msg = getMessage("BlockedCommands." + server + "." + mainKey + ".Message");
                            String bp = config.getString("BlockedCommands." + server + "." + mainKey + ".BypassPermission");
                            Map<String, Object> keyMap = (Map<String, Object>) m.get(key);
                            for (String k : keyMap.keySet()) {
                                if (k.equalsIgnoreCase("Message")) {
                                    msg = getMessage(keyMap.get(k));
                                } else if (k.equalsIgnoreCase("BypassPermission")) bp = (String) keyMap.get(k);
                            }
                            // A player holding the effective bypass permission skips only this
                            // entry; later entries and groups are still checked.
                            if (!p.hasPermission(bp)) {
                                if (cmd.matches(key)) {
                                    e.setCancelled(true);
                                    p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', msg)));
                                    return true;
                                }
                            }
                            // Only the first key of each entry is checked
                            break;
                        }
                    } else if (cmd.matches((String) o)) {
                        // A plain string entry is a regex that uses the group's own Message and
                        // BypassPermission.
                        String msg = getMessage("BlockedCommands." + server + "." + mainKey + ".Message");
                        String bp = config.getString("BlockedCommands." + server + "." + mainKey + ".BypassPermission");
                        // This break leaves only the current group's list, so the remaining groups
                        // can still block.
                        if(p.hasPermission(bp)) break;
                        else {
                            e.setCancelled(true);
                            p.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', msg)));
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Blocks or replaces tab completion if the given server section forbids the command.
     * @return true if the completion was blocked or replaced
     */
    private boolean doTabs(TabCompleteEvent e, ProxiedPlayer p, String server, Configuration config, String cmd) {
        boolean onlyAllowed = config.getBoolean("BlockedCommands." + server + ".OnlyAllowed");
        if (onlyAllowed) {
            if(p.hasPermission(config.getString("BlockedCommands." + server + ".BypassPermission")) ||
                    config.getStringList("BlockedCommands." + server + ".Commands").contains(cmd)) return false;
            // The whitelist branch ignores Tab.Block and always acts on a non-allowed command.
            List<String> replacement = config.getStringList("BlockedCommands." + server + ".Tab.Replacement");
            // An empty Replacement list cancels the event; otherwise the suggestions become
            // exactly that list.
            if (replacement.isEmpty()) e.setCancelled(true);
            e.getSuggestions().clear();
            e.getSuggestions().addAll(replacement);
            return true;
        } else {
            for (String mainKey : ((Configuration) config.get("BlockedCommands." + server)).getKeys()) {
                if (mainKey.equalsIgnoreCase("OnlyAllowed")) continue;
                for (Object o : config.getList("BlockedCommands." + server + "." + mainKey + ".Commands")) {
                    if (o instanceof Map) {
                        Map<String, Object> m = (Map<String, Object>) o;
                        for (String key : m.keySet()) {
                            // The group's Tab.Block and Tab.Replacement are defaults that an
                            // entry's own Tab map replaces; in that map a missing Block counts as
                            // false and a missing Replacement as empty.
                            boolean block = config.getBoolean("BlockedCommands." + server + "." + mainKey + ".Tab.Block");
                            List<String> replacement = config.getStringList("BlockedCommands." + server + "." + mainKey + ".Tab.Replacement");
                            String bp = config.getString("BlockedCommands." + server + "." + mainKey + ".BypassPermission");
                            Map<String, Object> keyMap = (Map<String, Object>) m.get(key);
                            for (String k : keyMap.keySet()) {
                                if (k.equalsIgnoreCase("Tab")) {
                                    Map<String, Object> c = (Map<String, Object>) keyMap.get(k);
                                    block = Boolean.TRUE.equals(c.get("Block"));
                                    replacement = (List<String>) c.getOrDefault("Replacement", new ArrayList<>());
                                } else if (k.equalsIgnoreCase("BypassPermission")) bp = (String) keyMap.get(k);
                            }
                            // With tab blocking off, the next key of the same map entry is tried,
                            // unlike the chat path, which stops after the first key. With a bypass
                            // or a command that doesn't match, the break leaves that map entry
                            // only.
                            if (block) {
                                if (p.hasPermission(bp) || !cmd.matches(key)) break;
                                if (replacement.isEmpty()) e.setCancelled(true);
                                e.getSuggestions().clear();
                                e.getSuggestions().addAll(replacement);
                                return true;
                            }
                        }
                    } else if (cmd.matches((String) o) && config.getBoolean("BlockedCommands." + server + "." + mainKey + ".Tab.Block")) {
                        // Plain string entries act only when the regex matches and the group's
                        // Tab.Block is true.
                        String bp = config.getString("BlockedCommands." + server + "." + mainKey + ".BypassPermission");
                        // With the bypass, the rest of this group's list is skipped and the next
                        // group is checked.
                        if(p.hasPermission(bp)) break;
                        else {
                            List<String> replacement = config.getStringList("BlockedCommands." + server + "." + mainKey + ".Tab.Replacement");
                            if (replacement.isEmpty()) e.setCancelled(true);
                            e.getSuggestions().clear();
                            e.getSuggestions().addAll(replacement);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Message values may be one string or a list; for a list one element is picked at random, e.g.
     * a size of 3 gives index floor(3 × r) in 0..2.
     */
    private String getMessage(String path) {
        Configuration config = ConfigManager.configs.get("config");
        if(config.get(path) instanceof String) return config.getString(path);
        List<String> m = config.getStringList(path);
        return m.get((int)Math.floor(m.size() * Math.random()));
    }

    /**
     * The same choice, for a value already taken from an entry's override map.
     */
    private String getMessage(Object value) {
        if(value instanceof String) return (String) value;
        List<String> m = (List<String>) value;
        return m.get((int)Math.floor(m.size() * Math.random()));
    }
}
