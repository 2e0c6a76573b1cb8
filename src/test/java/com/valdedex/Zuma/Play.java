/*
 * Runs the app from a script named by the play system property, one command per line, each mapped
 * to one Host action. Words are split on whitespace, and blank lines and lines starting with # are
 * skipped. After each command it prints the line with Host.state, or quit once the app has exited,
 * and fails at the first uncaught exception on the game's threads. After a quit, a restart line
 * relaunches on the same stored data and any other command ends the run.
 */
package com.valdedex.Zuma;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs the app on the host, played from a script of input (see README):
 * mvn -q test -Dtest=Play -Dplay=FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	@Test
	public void play() throws Exception {
		String script = System.getProperty("play");
		assertTrue("give the script: -Dplay=FILE", script != null && !script.isEmpty());
		Host host = new Host().launch(true);
		try {
			for (String line : Files.readAllLines(Paths.get(script))) {
				String[] w = line.trim().split("\\s+");
				if (w[0].isEmpty() || w[0].startsWith("#")) {
					continue;
				}
				// Once the app has quit only restart can go on; any other command ends the loop,
				// and with it the script.
				if (host.quit && !w[0].equals("restart")) {
					break;
				}
				switch (w[0]) {
				case "tap":
					host.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
					break;
				case "drag":
					host.drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]));
					break;
				case "key":
					host.back();
					break;
				case "menu":
					List<String> items = host.menu(w[1]);
					System.out.println("menu " + items);
					break;
				case "button":
					// Any word other than positive or neutral clicks the negative button.
					host.button(w[1].equals("positive") ? AlertDialog.BUTTON_POSITIVE
							: w[1].equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : AlertDialog.BUTTON_NEGATIVE);
					break;
				case "focus":
					host.focus(w[1].equals("on"));
					break;
				case "wait":
					host.run(Long.parseLong(w[1]));
					break;
				case "shot":
					System.out.println("shot " + host.shot(w[1]).getPath());
					break;
				case "restart":
					host = host.restart();
					break;
				default:
					throw new IllegalArgumentException("unknown command: " + line);
				}
				if (host.quit) {
					System.out.println("quit");
					continue;
				}
				System.out.println(line.trim() + " -> " + host.state());
				failOnThreadErrors(host);
			}
		} finally {
			host.close();
		}
		failOnThreadErrors(host);
	}

	static void failOnThreadErrors(Host host) {
		for (Throwable error : host.errors) {
			// Each stack trace is printed before the assertion, so the failure shows where every
			// error came from.
			error.printStackTrace();
		}
		assertTrue("exceptions on the game's threads", host.errors.isEmpty());
	}
}
