/*
 * Drives the plugin end to end in a child JVM: start copies the built jar into the temporary
 * plugins folder, optionally writes config.yml, and launches standin.StandInProxy. send writes
 * command lines to its standard input and closes it, ending the proxy's input loop, then collects
 * everything it printed. Tests assert on those lines and on the saved config.yml; since send
 * drains the output and closes the input, each start takes one send.
 */
package de.valsarix;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs the stand-in proxy from stubs/ with the built jar in a fresh plugins folder.
 */
class MaintenanceIT {

	/**
	 * The default prefix with & already turned into §, matched character for character against
	 * what the plugin prints.
	 */
	private static final String PREFIX = "§8[§9Maintenace§8] ";
	/**
	 * %s takes the reason; with no reason set it is §cNetworkupdate!, as the toggle and join tests
	 * show.
	 */
	private static final String KICK = "§4We are currently in maintenance! §2§lReason:\n \n%s\n \n"
			+ "§9Follow us on Twitter for more Information!";
	/**
	 * Keys appended after it with a two-space indent, such as "  reason: costs $5", land under
	 * maintenance.
	 */
	private static final String IN_MAINTENANCE = "maintenance:\n  mode: true\n";

	@TempDir
	Path plugins;

	private Process proxy;
	private BufferedReader output;

	/** Starts the proxy; config, when not null, is written to config.yml first. */
	private void start(String config) throws IOException {
		// REPLACE_EXISTING lets one test start twice in the same folder, where the second run
		// reads the config.yml the first one saved.
		Files.copy(Path.of("target/Maintenance.jar"), plugins.resolve("Maintenance.jar"),
				StandardCopyOption.REPLACE_EXISTING);
		if (config != null) {
			Files.createDirectories(config().getParent());
			Files.writeString(config(), config);
		}
		// The same java binary and classpath load the stub and the YAML library; stderr is merged
		// into the output read below.
		proxy = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "standin.StandInProxy", plugins.toString())
				.redirectErrorStream(true).start();
		output = new BufferedReader(new InputStreamReader(proxy.getInputStream(), UTF_8));
	}

	/** Reads the proxy's output up to the first line that holds text; fails when it stops before. */
	private void await(String text) throws IOException {
		// At end of stream readLine gives null, so contains throws NullPointerException and the
		// test fails.
		while (!output.readLine().contains(text)) {
		}
	}

	/** Sends the lines, closes the proxy's input and returns what it prints until it stops. */
	private String send(String... lines) throws Exception {
		proxy.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(UTF_8));
		// Closing stdin ends the proxy's read loop; without it lines() would block forever.
		proxy.getOutputStream().close();
		String printed = output.lines().collect(Collectors.joining("\n"));
		proxy.waitFor();
		return printed;
	}

	private String run(String config, String... lines) throws Exception {
		start(config);
		return send(lines);
	}

	private Path config() {
		return plugins.resolve("Maintenance/config.yml");
	}

	private Configuration saved() throws IOException {
		return ConfigurationProvider.getProvider(YamlConfiguration.class).load(config().toFile());
	}

	@Test
	void enableWritesEveryDefaultKey() throws Exception {
		assertTrue(run(null).contains("CONSOLE got: " + PREFIX + "§aMaintenance enabled"));
		// one line a default key, e.g. "  prefix: '&8[&9Maintenace&8] '"
		assertEquals(22, Pattern.compile("^ +\\w+: \\S", Pattern.MULTILINE).matcher(Files.readString(config()))
				.results().count());
	}

	@Test
	void enableKeepsExistingValuesAndFillsMissingKeys() throws Exception {
		// Only prefix and mode are given; nopermission must come from the defaults while the
		// custom prefix survives.
		String printed = run("messages:\n  prefix: '&7[M] '\n" + IN_MAINTENANCE);
		assertTrue(printed.contains("CONSOLE got: §7[M] §aMaintenance enabled"));
		Configuration saved = saved();
		assertEquals("&7[M] ", saved.getString("messages.prefix"));
		assertTrue(saved.getBoolean("maintenance.mode"));
		assertEquals("%prefix%&cNo permission!", saved.getString("messages.nopermission"));
	}

	@Test
	void toggleKicksPlayersWithoutNokickThenTurnsOff() throws Exception {
		String printed = run(null, "join Alex maintenance.nokick", "join Steve", "maintenance");
		assertTrue(printed.contains("Steve was disconnected: " + KICK.formatted("§cNetworkupdate!")));
		assertFalse(printed.contains("Alex was disconnected"));
		assertTrue(printed.contains("broadcast: " + PREFIX + "§aMaintenance-mode enabled!"));
		assertTrue(saved().getBoolean("maintenance.mode"));

		// This second run reads the mode saved as true above, so the same command turns it off.
		assertTrue(run(null, "maintenance").contains("broadcast: " + PREFIX + "§cMaintenance-mode disabled!"));
		assertFalse(saved().getBoolean("maintenance.mode"));
	}

	@Test
	void reasonIsSavedAndShownInTheKickMessage() throws Exception {
		String printed = run(null, "join Steve", "maintenance Network update");
		assertTrue(printed.contains("CONSOLE got: §aYou added another Reason!"));
		assertTrue(printed.contains("Steve was disconnected: " + KICK.formatted("Network update ")));
		assertEquals("Network update ", saved().getString("maintenance.reason"));

		// The first toggle turns off the mode left on above, so Alex joins and the kick checked
		// comes from the reason command; the $ checks the reason is inserted literally, since a
		// regex replacement would read it as a group reference.
		printed = run(null, "maintenance", "join Alex", "maintenance costs $5");
		assertTrue(printed.contains("Alex was disconnected: " + KICK.formatted("costs $5 ")));
	}

	@Test
	void reloadReadsEditsOnlyWithTheReloadPermission() throws Exception {
		start(null);
		// Waiting for the enable message ensures config.yml exists before it is edited.
		await("Maintenance enabled");
		Files.writeString(config(), Files.readString(config()).replace("You Reloaded the config!", "Read again")
				.replace("No permission!", "Nope"));
		// Mod tries first, so the refusal still shows the message loaded at enable rather than the
		// edited "Nope"; only the console's later reload reads "Read again".
		String printed = send("join Mod maintenance.command", "as Mod maintenance reload", "maintenance reload");
		assertTrue(printed.contains("Mod got: " + PREFIX + "§cNo permission!"));
		assertTrue(printed.contains("CONSOLE got: " + PREFIX + "§aRead again"));
		assertFalse(printed.contains("broadcast"));
	}

	@Test
	void senderWithoutPermissionChangesNothing() throws Exception {
		String printed = run(null, "join Bob", "as Bob maintenance");
		assertTrue(printed.contains("Bob got: " + PREFIX + "§cNo permission!"));
		assertFalse(printed.contains("broadcast"));
	}

	@Test
	void pingShowsMaintenance() throws Exception {
		String printed = run(IN_MAINTENANCE, "ping");
		assertTrue(printed.contains("We are currently in Maintenance!"));
		assertTrue(printed.contains("version: §4MAINTENANCE protocol -1"));
		// Each line of the default server-ping text becomes one hover entry, including the
		// single-space lines at both ends.
		assertTrue(printed.contains("hover:  \nhover: §cWe are in maintenance!\nhover: §e§n§lReason:\n"
				+ "hover: §cNetworkupdate!\nhover:  "));

		assertTrue(run(IN_MAINTENANCE + "  reason: costs $5\n", "ping").contains("hover: costs $5"));
	}

	@Test
	void pingKeepsTheProxyMotdWhenAskedAndOutsideMaintenance() throws Exception {
		String printed = run(IN_MAINTENANCE + "MOTD:\n  useInMaintenance: false\n", "ping");
		assertTrue(printed.contains("Another Bungee server"));
		assertTrue(printed.contains("version: §4MAINTENANCE protocol -1"));

		printed = run("maintenance:\n  mode: false\n", "ping");
		assertTrue(printed.contains("Another Bungee server"));
		// Outside maintenance the ping stays as the stub built it, with no sample and so no hover
		// lines.
		assertTrue(printed.contains("version: BungeeCord 1.21 protocol 767"));
		assertFalse(printed.contains("hover:"));
	}

	@Test
	void joinDuringMaintenanceIsRefused() throws Exception {
		String printed = run(IN_MAINTENANCE, "join Steve");
		assertTrue(printed.contains("Steve was disconnected: " + KICK.formatted("§cNetworkupdate!")));
		assertTrue(printed.contains("Steve was refused"));
	}

	@Test
	void joinWithNokickOrOutsideMaintenanceGetsThrough() throws Exception {
		assertTrue(run(IN_MAINTENANCE, "join Alex maintenance.nokick").contains("Alex is online"));
		assertTrue(run("maintenance:\n  mode: false\n", "join Bob").contains("Bob is online"));
	}
}
