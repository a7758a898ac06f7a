/*
 * Stand-in for the BungeeCord proxy program, which no registry serves: it loads the plugins folder with
 * the API's own PluginManager and turns lines of standard input into joins, pings and commands (see
 * README). Every message, broadcast and disconnect is printed with who got it. Members that neither
 * the plugin nor the PluginManager calls throw UnsupportedOperationException.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends net.md_5.bungee.api.ProxyServer {

	private final Logger logger = Logger.getLogger("Proxy");
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final CommandSender console = sender(CommandSender.class, "CONSOLE", null);
	private final File pluginsFolder;

	public StandInProxy(File pluginsFolder) {
		this.pluginsFolder = pluginsFolder;
	}

	public static void main(String[] args) throws Exception {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		StandInProxy proxy = new StandInProxy(new File(args.length > 0 ? args[0] : "plugins"));
		setInstance(proxy);
		proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			line = line.trim();
			String[] words = line.split(" +");
			System.out.println("> " + line);
			if (words[0].equals("join")) {
				proxy.join(words[1], Arrays.asList(words).subList(2, words.length));
			} else if (words[0].equals("as")) {
				ProxiedPlayer player = proxy.players.get(words[1]);
				if (player == null) {
					System.out.println(words[1] + " is not online");
				} else {
					proxy.pluginManager.dispatchCommand(player, line.split(" +", 3)[2]);
				}
			} else if (words[0].equals("ping")) {
				proxy.ping();
			} else if (!words[0].isEmpty()) {
				proxy.pluginManager.dispatchCommand(proxy.console, line);
			}
		}
	}

	private void join(String name, List<String> permissions) {
		ProxiedPlayer player = sender(ProxiedPlayer.class, name, permissions);
		players.put(name, player);
		boolean refused = pluginManager.callEvent(new ServerConnectEvent(player, sender(ServerInfo.class, "lobby", null),
				ServerConnectEvent.Reason.JOIN_PROXY, null)).isCancelled();
		if (refused) {
			players.remove(name);
		}
		System.out.println(name + (refused ? " was refused" : players.containsKey(name) ? " is online" : " is offline"));
	}

	private void ping() {
		ServerPing ping = new ServerPing(new ServerPing.Protocol("BungeeCord 1.21", 767),
				new ServerPing.Players(500, players.size(), null), "§1Another Bungee server", (String) null);
		ServerPing answer = pluginManager.callEvent(new ProxyPingEvent(null, ping, (result, error) -> {
		})).getResponse();
		System.out.println("description: " + answer.getDescription());
		System.out.println("version: " + answer.getVersion().getName() + " protocol " + answer.getVersion().getProtocol());
		for (ServerPing.PlayerInfo info : answer.getPlayers().getSample() == null ? new ServerPing.PlayerInfo[0]
				: answer.getPlayers().getSample()) {
			System.out.println("hover: " + info.getName());
		}
	}

	/**
	 * A sender, player or other interface that answers its name and permissions (all when null) and
	 * prints what it gets.
	 */
	private <T> T sender(Class<T> type, String name, List<String> permissions) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			switch (method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "hasPermission":
				// A player here holds only the permissions listed after its name on the join line,
				// and the console holds every one, where BungeeCord gives players the permissions
				// of their configured groups.
				return permissions == null || permissions.contains(args[0]);
			case "sendMessage":
				System.out.println(name + " got: " + args[0]);
				return null;
			case "disconnect":
				// disconnect only drops the name from the map and prints the reason; no connection
				// is closed, unlike BungeeCord.
				players.remove(name);
				System.out.println(name + " was disconnected: " + args[0]);
				return null;
			case "isLogCommands":
				return false;
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		}));
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return new ArrayList<>(players.values());
	}

	@Override
	public File getPluginsFolder() {
		return pluginsFolder;
	}

	@Override
	public void broadcast(String message) {
		// Prints one line instead of sending the message to every online player as BungeeCord
		// does.
		System.out.println("broadcast: " + message);
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty, whereas BungeeCord lists the commands disabled in its config.
		return List.of();
	}

	@Override
	public ProxyConfig getConfig() {
		// Each call builds a new config object whose isLogCommands answers false and whose other
		// methods throw.
		return sender(ProxyConfig.class, "config", null);
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// Returns the key itself, without the message lookup and argument formatting BungeeCord
		// performs.
		return name;
	}

	private static <T> T no() {
		throw new UnsupportedOperationException();
	}

	// @formatter:off
	@Override public String getName() { return no(); }
	@Override public String getVersion() { return no(); }
	@Override public ProxiedPlayer getPlayer(String name) { return no(); }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { return no(); }
	@Override public Map<String, ServerInfo> getServers() { return no(); }
	@Override public ServerInfo getServerInfo(String name) { return no(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { return no(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { no(); }
	@Override public ReconnectHandler getReconnectHandler() { return no(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { no(); }
	@Override public void stop() { no(); }
	@Override public void stop(String reason) { no(); }
	@Override public void registerChannel(String channel) { no(); }
	@Override public void unregisterChannel(String channel) { no(); }
	@Override public Collection<String> getChannels() { return no(); }
	@Override public String getGameVersion() { return no(); }
	@Override public int getProtocolVersion() { return no(); }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return no(); }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return no(); }
	@Override public TaskScheduler getScheduler() { return no(); }
	@Override public int getOnlineCount() { return no(); }
	@Override public void broadcast(BaseComponent... message) { no(); }
	@Override public void broadcast(BaseComponent message) { no(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String name) { return no(); }
	@Override public Title createTitle() { return no(); }
	@Override public Unsafe unsafe() { return no(); }
}
