/*
 * The config is read again on every connect, so a changed maintenance.mode applies to the next
 * connect; a refused player's event is cancelled and the player is disconnected with the plugin's
 * kick message.
 */
package de.valsarix.listeners;

import de.valsarix.Maintenance;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Refuses players without maintenance.nokick while maintenance mode is on.
 */
public class ServerConnectListener implements Listener {

	private Maintenance maintenance;

	public ServerConnectListener(Maintenance maintenance) {
		this.maintenance = maintenance;
	}

	@EventHandler
	public void onServerConnect(ServerConnectEvent event) {
		ProxiedPlayer player = event.getPlayer();
		if (maintenance.configuration.getBoolean("maintenance.mode") && !player.hasPermission("maintenance.nokick")) {
			event.setCancelled(true);
			player.disconnect(maintenance.getKickMessage());
		}
	}
}
