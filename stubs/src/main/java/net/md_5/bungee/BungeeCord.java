/*
 * Stand-in for the BungeeCord proxy, which no registry serves: players, servers, a scheduler on a
 * clock that only it advances, and a console. The api's real PluginManager drives the plug-ins.
 */
package net.md_5.bungee;

import de.dytanic.cloudnet.api.CloudAPI;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.*;
import net.md_5.bungee.api.connection.*;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.*;
import net.md_5.bungee.api.scheduler.*;

public class BungeeCord extends ProxyServer {

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ProxiedPlayer> players = new HashMap<>();
    private final Map<String, ServerInfo> servers = new HashMap<>();
    private final CommandSender console = make(CommandSender.class, new Sender("CONSOLE"));
    private final List<Task> tasks = new ArrayList<>();
    private long now;

    /**
     * Only schedule(plugin, task, delay, unit) works here; runAsync, repeating schedules and the
     * cancel methods throw. A task runs only when advance reaches its due time, whereas BungeeCord
     * runs it after real time passes.
     */
    private final TaskScheduler scheduler = make(TaskScheduler.class, (proxy, method, args) -> {
        if (!method.getName().equals("schedule") || args.length != 4) throw no();
        Task task = new Task(now + ((TimeUnit) args[3]).toMillis((Long) args[2]), (Runnable) args[1]);
        tasks.add(task);
        return task;
    });

    public BungeeCord() {
        ProxyServer.setInstance(this);
    }

    /** The console: one line at a time, until "stop" or the end of input. */
    public static void main(String[] arguments) {
        BungeeCord proxy = new BungeeCord();
        proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
        proxy.pluginManager.loadPlugins();
        proxy.pluginManager.enablePlugins();
        Scanner in = new Scanner(System.in, "UTF-8");
        for (String line; in.hasNextLine() && !(line = in.nextLine()).equals("stop"); ) {
            String[] words = line.split(" ");
            try {
                if (words[0].equals("wait")) {
                    proxy.advance(Long.parseLong(words[1]));
                } else if (words[1].startsWith("/")) {
                    proxy.pluginManager.dispatchCommand(proxy.join(words[0]), line.substring(line.indexOf('/') + 1));
                } else if (words[1].equals("server")) {
                    proxy.join(words[0]).connect(proxy.getServerInfo(words[2]));
                } else if (words[1].equals("group")) {
                    CloudAPI.getInstance().addGroup(proxy.join(words[0]).getUniqueId(), words[2], words[3], Integer.parseInt(words[4]));
                }
            } catch (RuntimeException e) {
                System.out.println("Unbekannt: " + line);
            }
        }
        for (Plugin plugin : proxy.pluginManager.getPlugins()) {
            plugin.onDisable();
        }
    }

    /** A player named for the first time joins on lobby-1. */
    public ProxiedPlayer join(String name) {
        // Players never leave here, so getPlayer finds any name ever joined, whereas BungeeCord
        // finds only online players.
        return players.computeIfAbsent(name, key -> make(ProxiedPlayer.class, new Sender(name)));
    }

    public static List<String> messages(CommandSender sender) {
        return ((Sender) Proxy.getInvocationHandler(sender)).messages;
    }

    /** Moves the clock on, running the tasks that fall due in order. */
    public void advance(long seconds) {
        long end = now + TimeUnit.SECONDS.toMillis(seconds);
        for (Task task; (task = tasks.stream().filter(t -> t.due <= end).min(Comparator.comparingLong(t -> t.due)).orElse(null)) != null; ) {
            now = task.due;
            tasks.remove(task);
            task.task.run();
        }
        now = end;
    }

    private static UnsupportedOperationException no() {
        return new UnsupportedOperationException();
    }

    private static <T> T make(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static <T> T answer(Class<T> type, String name, Object value) {
        return make(type, (proxy, method, args) -> {
            if (method.getName().equals(name)) return value;
            throw no();
        });
    }

    /** A player or the console. */
    private class Sender implements InvocationHandler {
        private final String name;
        private final List<String> messages = new ArrayList<>();
        private ServerInfo server = getServerInfo("lobby-1");

        Sender(String name) {
            this.name = name;
        }

        @Override
        public Object invoke(Object self, Method method, Object[] args) {
            switch (method.getName()) {
                case "getName": case "getDisplayName": case "toString": return name;
                case "getUniqueId": return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
                case "hashCode": return name.hashCode();
                case "equals": return self == args[0];
                case "getServer": return answer(Server.class, "getInfo", server);
                // Only String messages are kept, and a BaseComponent argument fails the cast,
                // while BungeeCord accepts both.
                case "sendMessage":
                    messages.add((String) args[0]);
                    System.out.println("[" + name + "] " + args[0]);
                    return null;
                // The server changes at once and the event fires inside connect, whereas
                // BungeeCord connects in the background and fires the event after the player
                // arrives.
                case "connect":
                    ServerInfo from = server;
                    server = (ServerInfo) args[0];
                    pluginManager.callEvent(new ServerSwitchEvent((ProxiedPlayer) self, from));
                    return null;
                default: throw no();
            }
        }
    }

    private class Task implements ScheduledTask {
        private final long due;
        private final Runnable task;

        Task(long due, Runnable task) {
            this.due = due;
            this.task = task;
        }

        public int getId() { throw no(); }
        public Plugin getOwner() { throw no(); }
        public Runnable getTask() { return task; }
        public void cancel() { tasks.remove(this); }
    }

    public Logger getLogger() { return logger; }
    /**
     * getPlayers throws here, while BungeeCord returns the online players.
     */
    public Collection<ProxiedPlayer> getPlayers() { throw no(); }
    public ProxiedPlayer getPlayer(String name) { return players.get(name); }
    /**
     * Any name yields a server, made on first request, while BungeeCord returns null for a name
     * not in its configuration.
     */
    public ServerInfo getServerInfo(String name) { return servers.computeIfAbsent(name, key -> answer(ServerInfo.class, "getName", name)); }
    public PluginManager getPluginManager() { return pluginManager; }
    public CommandSender getConsole() { return console; }
    public File getPluginsFolder() { return new File("plugins"); }
    public TaskScheduler getScheduler() { return scheduler; }
    public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    public ProxyConfig getConfig() { return answer(ProxyConfig.class, "isLogCommands", false); }

    public String getName() { throw no(); }
    public String getVersion() { throw no(); }
    public String getTranslation(String name, Object... args) { throw no(); }
    public ProxiedPlayer getPlayer(UUID uuid) { throw no(); }
    public Map<String, ServerInfo> getServers() { throw no(); }
    public ConfigurationAdapter getConfigurationAdapter() { throw no(); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw no(); }
    public ReconnectHandler getReconnectHandler() { throw no(); }
    public void setReconnectHandler(ReconnectHandler handler) { throw no(); }
    public void stop() { throw no(); }
    public void stop(String reason) { throw no(); }
    public void registerChannel(String channel) { throw no(); }
    public void unregisterChannel(String channel) { throw no(); }
    public Collection<String> getChannels() { throw no(); }
    public String getGameVersion() { throw no(); }
    public int getProtocolVersion() { throw no(); }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw no(); }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw no(); }
    public int getOnlineCount() { throw no(); }
    public void broadcast(String message) { throw no(); }
    public void broadcast(BaseComponent... message) { throw no(); }
    public void broadcast(BaseComponent message) { throw no(); }
    public Collection<ProxiedPlayer> matchPlayer(String match) { throw no(); }
    public Title createTitle() { throw no(); }
    public Unsafe unsafe() { throw no(); }
}
