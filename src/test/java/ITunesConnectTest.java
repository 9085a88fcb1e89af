/*
 * Seeds two apps into the iTunes Connect state and records both with appserve at status 2, then
 * runs MainFinalizer. It checks that only the app not already waiting gets its build attached and
 * submitted. A second test checks isAvailableName against a seeded name that is taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Jobs 7 and 8 against the iTunes Connect and appserve stand-ins. */
public class ITunesConnectTest {
	private final String tag = Long.toString(System.nanoTime(), 36);

	@Test
	public void finalizerPublishesReadyBuildsUnlessOneAlreadyWaits() throws Exception {
		String ready = "com.sharefaith.churchapp.ready" + tag, waiting = "com.sharefaith.churchapp.waiting" + tag;
		BuildFolders.seedItcApp("Ready " + tag, ready, "1.7.4", "Prepare for Submission", true);
		BuildFolders.seedItcApp("Waiting " + tag, waiting, "1.7.4", "Waiting For Review", true);
		// the ready app's build is still processing for half a minute
		JsonObject itc = BuildFolders.json("itc");
		JsonArray builds = itc.getAsJsonArray("builds");
		// The ready app was seeded first, so its build is second from last. processing holds a
		// time 30 seconds ahead, in epoch seconds.
		builds.get(builds.size() - 2).getAsJsonObject().addProperty("processing", System.currentTimeMillis() / 1000 + 30);
		BuildFolders.write(new File(System.getProperty("basedir"), "stubs/state/itc.json"), itc.toString());
		for (String id : new String[] {ready, waiting}) {
			new URL("https://appserve.example/server.php?action=recordItc&a=" + id + "&c=2").openStream().close();
		}
		String printed = BuildFolders.printedBy("", () -> MainFinalizer.main(new String[0]));
		assertTrue(printed, printed.contains("2 checked."));
		JsonObject published = BuildFolders.itcVersion(ready);
		assertEquals("Waiting For Review", published.get("status").getAsString());
		assertEquals("1.7.4", published.get("build").getAsString());
		// The app already Waiting For Review is left without a build, yet both ids end with
		// statuses 2 then 3 in appserve's history.
		assertEquals("", BuildFolders.itcVersion(waiting).get("build").getAsString());
		assertEquals("23", BuildFolders.appserveHistory(ready));
		assertEquals("23", BuildFolders.appserveHistory(waiting));
	}

	@Test
	public void tellsFreeNamesFromTakenOnes() throws Exception {
		BuildFolders.seedItcApp("Taken " + tag, "com.sharefaith.churchapp.taken" + tag, "1.0", "Ready for Sale", false);
		iTunesConnectInterface itunes = new iTunesConnectInterface();
		assertFalse(itunes.isAvailableName("Taken " + tag));
		assertTrue(itunes.isAvailableName("Free " + tag));
		itunes.browser.quit();
		// isAvailableName is expected to leave an app with this id and name in the state.
		assertTrue(BuildFolders.json("itc").toString().contains("\"id\":\"YOUR_APP_ID\",\"name\":\"Demo TEST app .\""));
	}
}
