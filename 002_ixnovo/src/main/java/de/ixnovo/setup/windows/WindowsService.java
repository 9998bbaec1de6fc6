/*
 * Controls Windows services by running sc.exe and reading its exit code and output. sc runs one
 * command and collects its merged output. check turns a non-zero exit code into an
 * IllegalStateException carrying that output. Start and stop then poll the state until it changes
 * or the wait runs out.
 */
package de.ixnovo.setup.windows;

import de.ixnovo.Basics.B2Protocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Windows-Dienste ueber den Dienststeuerungs-Manager (sc.exe): abfragen, einrichten, starten,
 * beenden, entfernen. Nur unter Windows aufrufbar.
 */
public class WindowsService {

	private WindowsService() {
	}

	public static boolean serviceExists(String serviceName) {
		// sc query ends with a non-zero code when no service of that name exists.
		return sc("query", serviceName).exitCode == 0;
	}

	public static boolean isServiceRunning(String serviceName) {
		Result r = sc("query", serviceName);
		// The state is taken from the word RUNNING in the query text.
		return r.exitCode == 0 && r.output.contains("RUNNING");
	}

	public static void startService(String serviceName) {
		check(sc("start", serviceName), "starten");
		// Returns once the service runs or the wait ends, without reporting a timeout.
		waitFor(serviceName, true);
	}

	public static void stopService(String serviceName) {
		check(sc("stop", serviceName), "beenden");
		waitFor(serviceName, false);
	}

	/** Richtet den Dienst mit dem Startprogramm ein (automatischer Start). */
	public static void installService(String serviceName, File exeFile) {
		// binPath=, start= and DisplayName= are passed as arguments separate from their values, as
		// sc.exe expects; the quotes keep a path with spaces together.
		check(sc("create", serviceName, "binPath=", "\"" + exeFile.getAbsolutePath() + "\"", "start=", "auto", "DisplayName=", serviceName),
				"einrichten");
	}

	public static void removeService(String serviceName) {
		check(sc("delete", serviceName), "entfernen");
	}

	private static final class Result {
		final int exitCode;
		final String output;

		Result(int exitCode, String output) {
			this.exitCode = exitCode;
			this.output = output;
		}
	}

	private static Result sc(String... args) {
		List<String> cmd = new ArrayList<String>();
		cmd.add("sc.exe");
		cmd.addAll(Arrays.asList(args));
		try {
			// No shell is involved, so each argument reaches sc.exe unchanged; error output is
			// merged into the normal output.
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The output is read to the end before waitFor, so the process cannot stall on a full
			// output pipe.
			try (InputStream in = p.getInputStream()) {
				in.transferTo(out);
			}
			int rc = p.waitFor();
			B2Protocol.getInstance().fine(String.join(" ", cmd) + " -> " + rc);
			return new Result(rc, out.toString());
		} catch (IOException e) {
			throw new IllegalStateException("Dienststeuerung nicht verf\u00fcgbar: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}

	private static void check(Result r, String what) {
		if (r.exitCode != 0)
			throw new IllegalStateException("Dienst kann nicht " + what + " werden: " + r.output.trim());
	}

	private static void waitFor(String serviceName, boolean running) {
		// At most 60 checks 500 ms apart, about 30 seconds; an interrupt ends the wait early and
		// restores the flag.
		for (int i = 0; i < 60 && isServiceRunning(serviceName) != running; i++) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
