/*
 * Runs the maintenance proxy command against the plugin's shared configuration. A lone "reload"
 * argument re-reads config.yml and stops there. Any other arguments are stored as the reason, and
 * then the mode is toggled in the same call. With no arguments it only toggles. Turning
 * maintenance on disconnects every player who lacks maintenance.nokick before the new mode is
 * saved.
 */
package de.valsarix.commands;

import de.valsarix.Maintenance;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class maintenanceCommand extends Command {

	private Maintenance maintenance;

	public maintenanceCommand(String name, Maintenance maintenance) {
		super(name);
		this.maintenance = maintenance;

	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		// maintenance.command gates every branch; reload also needs maintenance.command.reload.
		if (sender.hasPermission("maintenance.command")) {
			
			//reload command:
			if (args.length == 1) {
				// Only exactly one argument equal to reload, in any case, reloads; "reload now"
				// falls through and becomes the reason.
				if (args[0].equalsIgnoreCase("reload")) {
					if (sender.hasPermission("maintenance.command.reload")) {
						File file = new File(maintenance.getDataFolder().getPath(), "config.yml");
						try {
							// loading config
							maintenance.configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
						} catch (IOException e) {
							// If loading fails, the previous configuration object stays in use.
							e.printStackTrace();
						}
						// %prefix% is swapped in before the & conversion; the prefix itself is
						// already converted by getPrefix.
						sender.sendMessage(maintenance.configuration.getString("messages.reload")
								.replaceAll("%prefix%", maintenance.getPrefix()).replaceAll("&", "§"));
					} else {
						sender.sendMessage(maintenance.getNoPerm());
					}
					// Returning here keeps a reload from also toggling the mode below.
					return;
				}
			}

			
			//Set the reason:
			if (args.length >= 1) {
				String reason = "";
				for (int i = 0; i < args.length; i++) {
					// Joins every argument with a trailing space, e.g. ["Server","update"] gives
					// "Server update ".
					reason = reason + args[i] + " ";
				}
				// Held only in memory at this point; both toggle branches below call saveConfig,
				// which writes it out.
				maintenance.configuration.set("maintenance.reason", reason);
				sender.sendMessage(maintenance.configuration.getString("messages.addReason").replaceAll("&", "§"));
			}

			// Enable and disable the maintenance
			if (maintenance.configuration.getBoolean("maintenance.mode") == false) {
				// kicking all the players
				for (ProxiedPlayer player : ProxyServer.getInstance().getPlayers()) {
					// Players with maintenance.nokick stay connected while everyone else receives
					// the kick message.
					if (!player.hasPermission("maintenance.nokick")) {
						player.disconnect(maintenance.getKickMessage());
					}

				}
				ProxyServer.getInstance()
						.broadcast(maintenance.configuration.getString("messages.enablemaintenance")
								.replaceAll("&", "§").replaceAll("%prefix%", maintenance.getPrefix()));

				// The mode is set only after the kicks and the broadcast, then saved to disk.
				maintenance.configuration.set("maintenance.mode", true);
				maintenance.saveConfig();
			} else {
				// Disabling saves first and then announces it; players who were kicked are not
				// reconnected.
				maintenance.configuration.set("maintenance.mode", false);
				maintenance.saveConfig();
				ProxyServer.getInstance().broadcast(maintenance.configuration.getString("messages.disablemaintenance")
						.replaceAll("&", "§").replaceAll("%prefix%", maintenance.getPrefix()));
			}
		} else {
			sender.sendMessage(maintenance.getNoPerm());
		}
	}
}
