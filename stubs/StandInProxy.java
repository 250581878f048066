// Stand-in for the BungeeCord proxy, which no registry serves; it is not the proxy. It loads the
// plug-in jars of a folder with the API's own PluginManager, as the proxy does, then reads lines
// from standard input until it ends:
//   perm <player> <permission>     grants the player a permission
//   chat <player> <server> <text>  the player, on that server, types the text
//   tab <player> <server> <text>   the player asks for the completions of the text
//   any other line                 a command typed at the console, which has every permission
// Run with the API on the class path: java -cp <class path> stubs/StandInProxy.java <plugins folder>
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

@SuppressWarnings("deprecation")
public class StandInProxy extends ProxyServer {
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final Map<String, Set<String>> permissions = new HashMap<>();
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", permission -> true, null);
    private final File pluginsFolder;
    private final PluginManager pluginManager;

    private StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        this.pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        StandInProxy proxy = new StandInProxy(new File(args[0]));
        ProxyServer.setInstance(proxy);
        proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) proxy.handle(line);
    }

    private void handle(String line) {
        String[] words = line.split(" ", 4);
        switch (words[0]) {
            case "perm" -> permissions.computeIfAbsent(words[1], name -> new HashSet<>()).add(words[2]);
            case "chat" -> {
                ProxiedPlayer player = player(words[1], words[2]);
                ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), words[3]));
                if (event.isCancelled()) System.out.println("cancelled");
                else if (!event.isCommand() || !pluginManager.dispatchCommand(player, words[3].substring(1))) {
                    System.out.println(words[1] + " -> " + words[2] + ": " + words[3]);
                }
            }
            case "tab" -> {
                ProxiedPlayer player = player(words[1], words[2]);
                TabCompleteEvent event = pluginManager.callEvent(
                        new TabCompleteEvent(player, player.getServer(), words[3], new ArrayList<>()));
                if (event.isCancelled()) System.out.println("cancelled");
                else if (!event.getSuggestions().isEmpty()) System.out.println("suggestions: " + event.getSuggestions());
                else System.out.println(words[1] + " -> " + words[2] + ": " + words[3]);
            }
            default -> {
                if (!pluginManager.dispatchCommand(console, line)) System.out.println("unknown command: " + line);
            }
        }
    }

    /** A player connected to the named server, with the permissions that perm lines granted. */
    private ProxiedPlayer player(String name, String server) {
        ServerInfo info = standIn(ServerInfo.class, server, (method, args) -> method.equals("getName") ? server : none());
        Server connection = standIn(Server.class, server, (method, args) -> method.equals("getInfo") ? info : none());
        return sender(ProxiedPlayer.class, name,
                permission -> permissions.getOrDefault(name, Set.of()).contains(permission), connection);
    }

    /** Prints what the sender receives as [name] text, in legacy form so colour codes show. */
    private <T extends CommandSender> T sender(Class<T> type, String name, Predicate<Object> permission, Server server) {
        // Only getName, hasPermission, getServer, sendMessage and toString are answered; any other
        // sender or player call throws, unlike a BungeeCord connection, and messages are printed
        // instead of sent to a client.
        return standIn(type, name, (method, args) -> switch (method) {
            case "getName" -> name;
            case "hasPermission" -> permission.test(args[0]);
            case "getServer" -> server;
            case "sendMessage" -> {
                Object message = args[0];
                System.out.println("[" + name + "] " + (message instanceof BaseComponent component
                        ? component.toLegacyText() : message));
                yield null;
            }
            default -> none();
        });
    }

    /** An instance of the interface, shown as the name, that answers each call by its method's name. */
    private static <T> T standIn(Class<T> type, String name, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) ->
                method.getName().equals("toString") ? name : answer.apply(method.getName(), args)));
    }

    private static <T> T none() {
        throw new UnsupportedOperationException("not part of the stand-in proxy");
    }

    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public File getPluginsFolder() { return pluginsFolder; }
    @Override public CommandSender getConsole() { return console; }
    /**
     * Always empty here; BungeeCord returns the disabled commands named in its configuration.
     */
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    @Override public ProxyConfig getConfig() {
        // Only isLogCommands is answered, with false; any other ProxyConfig call throws, whereas
        // BungeeCord's configuration answers them all.
        return standIn(ProxyConfig.class, "config", (method, args) -> method.equals("isLogCommands") ? false : none());
    }
    @Override public String getTranslation(String name, Object... args) {
        // Gives a fixed text for no_permission and the bare key for any other name, ignoring the
        // arguments, whereas BungeeCord looks the key up in its message bundle and formats the
        // arguments into it.
        return name.equals("no_permission") ? ChatColor.RED + "You may not use this command." : name;
    }

    /**
     * From here on every method throws UnsupportedOperationException, where BungeeCord returns
     * real values or acts, such as listing players or scheduling tasks.
     */
    @Override public String getName() { return none(); }
    @Override public String getVersion() { return none(); }
    @Override public Collection<ProxiedPlayer> getPlayers() { return none(); }
    @Override public ProxiedPlayer getPlayer(String name) { return none(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return none(); }
    @Override public Map<String, ServerInfo> getServers() { return none(); }
    @Override public ServerInfo getServerInfo(String name) { return none(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return none(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { none(); }
    @Override public ReconnectHandler getReconnectHandler() { return none(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { none(); }
    @Override public void stop() { none(); }
    @Override public void stop(String reason) { none(); }
    @Override public void registerChannel(String channel) { none(); }
    @Override public void unregisterChannel(String channel) { none(); }
    @Override public Collection<String> getChannels() { return none(); }
    @Override public String getGameVersion() { return none(); }
    @Override public int getProtocolVersion() { return none(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return none(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return none(); }
    @Override public TaskScheduler getScheduler() { return none(); }
    @Override public int getOnlineCount() { return none(); }
    @Override public void broadcast(String message) { none(); }
    @Override public void broadcast(BaseComponent... message) { none(); }
    @Override public void broadcast(BaseComponent message) { none(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { return none(); }
    @Override public Title createTitle() { return none(); }
    @Override public Unsafe unsafe() { return none(); }
}
