package com.dallevex.crypto.it;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Starts programs from their built jars for the tests: seeds the hosts once per JVM
 * (hosts/seed.sh resets the databases), starts each program once with its module folder as working
 * directory and its output in it/target/logs/, and stops them all when the JVM exits.
 */
public class Programs {

	// Maven runs the tests in it/
	static final File ROOT = new File("..").getAbsoluteFile().toPath().normalize().toFile();

	static final Map<String, Process> started = new LinkedHashMap<>();

	static boolean seeded = false;

	/**
	 * Returns once the program answers on its port; args are extra --key=value settings.
	 */
	public static synchronized void start(String module, int port, String... args) throws Exception {
		if (!seeded) {
			Process seed = new ProcessBuilder("bash", "hosts/seed.sh").directory(ROOT).inheritIO().start();
			if (seed.waitFor() != 0) {
				throw new IllegalStateException("hosts/seed.sh failed.");
			}
			seeded = true;
			Runtime.getRuntime().addShutdownHook(new Thread(Programs::stopAll));
		}
		if (started.containsKey(module)) {
			return;
		}
		if (module.equals("spot-match")) {
			// the match program's crypto.match.snapshot.dir, which seeding removes
			new File(ROOT, "spot-match/target/snapshot").mkdirs();
		}
		List<String> command = new ArrayList<>(Arrays.asList("java", "-jar", "target/" + module + "-1.0.0.jar"));
		command.addAll(Arrays.asList(args));
		launch(module, new File(ROOT, module), command, port);
	}

	/**
	 * Stops a started program, so that start starts it again.
	 */
	public static synchronized void stop(String module) throws InterruptedException {
		Process process = started.remove(module);
		if (process != null) {
			process.destroy();
			process.waitFor();
		}
	}

	/**
	 * Starts a stand-in of stubs/ (built by the root build) once, from the repository folder, e.g.
	 * startStub("FexStub", 8017, "USD_EUR=0.92"); call it after start, which stops both at exit.
	 */
	public static synchronized void startStub(String name, int port, String... args) throws Exception {
		if (started.containsKey(name)) {
			return;
		}
		List<String> command = new ArrayList<>(
				Arrays.asList("java", "-cp", "stubs/target/stubs.jar", "com.dallevex.crypto.stubs." + name));
		command.addAll(Arrays.asList(args));
		launch(name, ROOT, command, port);
	}

	static void launch(String module, File dir, List<String> command, int port) throws Exception {
		File log = new File(ROOT, "it/target/logs/" + module + ".log");
		log.getParentFile().mkdirs();
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(log).start();
		started.put(module, process);
		// a Spring Boot program opens its port once it has started
		for (int i = 0; i < 240; i++) {
			if (!process.isAlive()) {
				throw new IllegalStateException(module + " exited, see " + log);
			}
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				Thread.sleep(500);
			}
		}
		throw new IllegalStateException(module + " does not answer on port " + port + ", see " + log);
	}

	static void stopAll() {
		started.values().forEach(Process::destroy);
		for (Process process : started.values()) {
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Runs one statement on a database (ex, ui, hd, mg) as its programs' user: the first column of
	 * the first row of a SELECT, or null; else the count of rows changed.
	 */
	static String query(String db, String sql, Object... args) {
		try (Connection conn = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + db, db + "_rw", db + "_rw_password");
				PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			if (sql.startsWith("SELECT")) {
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() ? rs.getString(1) : null;
				}
			}
			return String.valueOf(ps.executeUpdate());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The first value that is neither null nor false, within three minutes: the API's jobs run a
	 * minute after each other, the wallet's every 10 seconds.
	 */
	static <T> T await(Callable<T> value) throws Exception {
		long end = System.currentTimeMillis() + 180_000L;
		for (;;) {
			T t = value.call();
			if (t != null && !Boolean.FALSE.equals(t)) {
				return t;
			}
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(500);
		}
	}
}
