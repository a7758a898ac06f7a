package de.valsarix.listeners;

import de.valsarix.Maintenance;

import java.util.UUID;

import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Shows the maintenance MOTD, hover lines and version name in the server list.
 */
public class ProxyPingListener implements Listener {

	private Maintenance maintenance;

	public ProxyPingListener(Maintenance maintenance) {
		this.maintenance = maintenance;
	}

	@EventHandler
	public void onProxyPing(ProxyPingEvent event) {
		if (maintenance.configuration.getBoolean("maintenance.mode")) {
			ServerPing ping = event.getResponse();
			if (maintenance.configuration.getBoolean("MOTD.useInMaintenance")) {
				ping.setDescription(maintenance.getMOTD());
			}
			// every line of the server ping is one entry of the hover list
			String[] lines = maintenance.getServerPing().split("\n");
			ServerPing.PlayerInfo[] sample = new ServerPing.PlayerInfo[lines.length];
			for (int i = 0; i < lines.length; i++) {
				sample[i] = new ServerPing.PlayerInfo(lines[i], new UUID(0, 0));
			}
			ping.getPlayers().setSample(sample);
			// no client speaks protocol -1, so clients show the version name instead of the player count
			ping.setVersion(new ServerPing.Protocol(
					maintenance.configuration.getString("messages.serverversion").replaceAll("&", "§"), -1));
			event.setResponse(ping);
		}
	}
}
