/*
 * Loads or creates config.yml in the plugin data folder and writes a default for every missing
 * key. It registers the maintenance command and the connect and ping listeners, and each gets a
 * reference to this plugin. The public configuration field is the one shared state: the command
 * reassigns it on reload and toggles the mode in it. The getters read it on every call, convert &
 * codes to § and fill in %prefix% or %reason%, so config edits show up without a restart.
 */
package de.valsarix;

import de.valsarix.commands.maintenanceCommand;
import de.valsarix.listeners.ProxyPingListener;
import de.valsarix.listeners.ServerConnectListener;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Maintenance extends Plugin {


	/**
	 * Shared, mutable configuration. The command replaces it on reload and changes mode and
	 * reason, while every getter below reads it live.
	 */
	public Configuration configuration;


	@Override
	public void onEnable() {
		// creating config
		if (!getDataFolder().exists())
			getDataFolder().mkdir();

		// The same data-folder/config.yml path is built again in saveConfig and in the reload
		// branch of the command, so all three must stay in step.
		File file = new File(getDataFolder().getPath(), "config.yml");

		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			// A file created just above is empty, and config() below then fills it with every
			// default key.
			configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
		} catch (IOException e) {
			// A load failure is only printed; configuration keeps whatever value it had before.
			e.printStackTrace();
		}
		// registering listeners, commands

		register();
		// Runs after loading so that only keys absent from the file get defaults, then saves, so
		// the file on disk ends up holding every key.
		config();

		// Prints the enabled notice only when a configuration object is present.
		if (isConfigExist()) {
			ProxyServer.getInstance().getConsole()
					.sendMessage(getPrefix() + "§aMaintenance enabled");
		}
	}
//Writing basic config
	// an example config with some default values
	public void config() {
		// if values do not exist, creating example values
		if (!configuration.contains("messages.prefix")) {
			// Each block only fills a missing key, so values an admin has edited are kept across
			// restarts.
			configuration.set("messages.prefix", "&8[&9Maintenace&8] ");
		}

		if (!configuration.contains("messages.nopermission")) {
			configuration.set("messages.nopermission", "%prefix%&cNo permission!");
		}
		
		if(!configuration.contains("messages.addReason")){
			configuration.set("messages.addReason", "&aYou added another Reason!");
		}

		if (!configuration.contains("messages.enablemaintenance")) {
			configuration.set("messages.enablemaintenance", "%prefix%&aMaintenance-mode enabled!");
		}

		if (!configuration.contains("messages.disablemaintenance")) {
			configuration.set("messages.disablemaintenance", "%prefix%&cMaintenance-mode disabled!");
		}

		if (!configuration.contains("messages.reload")) {
			configuration.set("messages.reload", "%prefix%&aYou Reloaded the config!");
		}

		if (!configuration.contains("messages.kick.line1")) {
			configuration.set("messages.kick.line1", "&4We are currently in maintenance! &2&lReason:");
		}
		if (!configuration.contains("messages.kick.line2")) {
			configuration.set("messages.kick.line2", " ");
		}
		if (!configuration.contains("messages.kick.line3")) {
			configuration.set("messages.kick.line3", "%reason%");
		}
		if (!configuration.contains("messages.kick.line4")) {
			configuration.set("messages.kick.line4", " ");
		}
		if (!configuration.contains("messages.kick.line5")) {
			configuration.set("messages.kick.line5", "&9Follow us on Twitter for more Information!");
		}
		if (!configuration.contains("messages.serverping.line1")) {
			configuration.set("messages.serverping.line1", " ");
		}
		if (!configuration.contains("messages.serverping.line2")) {
			configuration.set("messages.serverping.line2", "&cWe are in maintenance!");
		}
		if (!configuration.contains("messages.serverping.line3")) {
			configuration.set("messages.serverping.line3", "&e&n&lReason:");
		}
		if (!configuration.contains("messages.serverping.line4")) {
			configuration.set("messages.serverping.line4", "%reason%");
		}
		if (!configuration.contains("messages.serverping.line5")) {
			configuration.set("messages.serverping.line5", " ");
		}
		if(!configuration.contains("messages.serverversion")){
			configuration.set("messages.serverversion","&4MAINTENANCE");
		}
		
		if (!configuration.contains("MOTD.useInMaintenance")) {
			configuration.set("MOTD.useInMaintenance", true);
		}
		if (!configuration.contains("MOTD.line1")) {
			configuration.set("MOTD.line1", "&cWe are currently in Maintenance!");
		}
		if (!configuration.contains("MOTD.line2")) {
			configuration.set("MOTD.line2", "&e&n&lReason:&r %reason%");
		}

		if (!configuration.contains("maintenance.mode")) {
			// Maintenance starts off; the command flips this flag and saves it.
			configuration.set("maintenance.mode", false);
		}
		if (!configuration.contains("maintenance.reason")) {
			// Default reason, shown wherever a message uses %reason%.
			configuration.set("maintenance.reason", "&cNetworkupdate!");
		}
		saveConfig();
	}

	private boolean isConfigExist() {
		if (configuration != null) {
			return true;
		}
		return false;
	}

	public String getPrefix() {
		// Read on each call, so a reloaded prefix applies at once, e.g. "&8[" becomes "§8[".
		return configuration.getString("messages.prefix").replaceAll("&", "§");
	}

	/**
	 *
	 *
	 * @return The info message when the player has no permission to perform
	 *         the command
	 */

	public String getNoPerm() {
		// & is converted first and then %prefix% is swapped for the already-converted prefix, so
		// both parts end up with § codes.
		return configuration.getString("messages.nopermission").replaceAll("&", "§").replaceAll("%prefix%",
				getPrefix());
	}

	/**
	 *
	 * @return Returns the reason of the maintenance
	 */
	public String getReason() {
		return configuration.getString("maintenance.reason").replaceAll("&", "§");
	}

	/**
	 *
	 * @return Returns the Maintenance message
	 */
	public String getKickMessage() {
		// Each line converts its own & codes and then inserts the converted reason. With the
		// default reason, line3 "%reason%" becomes "§cNetworkupdate!".
		String line1 = configuration.getString("messages.kick.line1").replaceAll("&", "§").replace("%reason%",
				getReason());
		String line2 = configuration.getString("messages.kick.line2").replaceAll("&", "§").replace("%reason%",
				getReason());
		String line3 = configuration.getString("messages.kick.line3").replaceAll("&", "§").replace("%reason%",
				getReason());
		String line4 = configuration.getString("messages.kick.line4").replaceAll("&", "§").replace("%reason%",
				getReason());
		String line5 = configuration.getString("messages.kick.line5").replaceAll("&", "§").replace("%reason%",
				getReason());

		// The five lines are joined with newlines into one multi-line disconnect text.
		return line1 + "\n" + line2 + "\n" + line3 + "\n" + line4 + "\n" + line5;

	}

	public String getServerPing() {
		// Builds the same five-line shape as the kick message, from the serverping keys.
		String line1 = configuration.getString("messages.serverping.line1").replaceAll("&", "§").replace("%reason%",
				getReason());
		String line2 = configuration.getString("messages.serverping.line2").replaceAll("&", "§").replace("%reason%",
				getReason());
		String line3 = configuration.getString("messages.serverping.line3").replaceAll("&", "§").replace("%reason%",
				getReason());
		String line4 = configuration.getString("messages.serverping.line4").replaceAll("&", "§").replace("%reason%",
				getReason());
		String line5 = configuration.getString("messages.serverping.line5").replaceAll("&", "§").replace("%reason%",
				getReason());

		return line1 + "\n" + line2 + "\n" + line3 + "\n" + line4 + "\n" + line5;

	}

	public String getMOTD() {
		// Builds only two lines; %reason% may appear in either of them.
		String line1 = configuration.getString("MOTD.line1").replaceAll("&", "§").replace("%reason%", getReason());
		String line2 = configuration.getString("MOTD.line2").replaceAll("&", "§").replace("%reason%", getReason());

		return line1 + "\n" + line2;
	}

	public void saveConfig() {
		// Creates the file if it was deleted meanwhile and then writes the whole in-memory
		// configuration over it; I/O errors are printed, not thrown.
		File file = new File(getDataFolder().getPath(), "config.yml");

		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void register() {
		// Registers the command under the name "maintenance"; it and both listeners hold this
		// plugin to reach the shared configuration.
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new maintenanceCommand("maintenance", this));
		ProxyServer.getInstance().getPluginManager().registerListener(this, new ServerConnectListener(this));
		ProxyServer.getInstance().getPluginManager().registerListener(this, new ProxyPingListener(this));

	}
}
