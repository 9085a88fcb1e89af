/*
 * Creates two apps in the Play console through AppsRunner.googleNewAppRunner and checks what the
 * console's state records. It then edits the folders and runs AppsRunner.main, checking for one
 * update per folder, in numeric order, with BINARYONLY honored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/** Jobs 4 and 5 against the Play console stand-in. */
public class GooglePlayTest {
	private File incoming;
	private String tag;

	@Before
	public void setUp() throws Exception {
		BuildFolders.clear();
		incoming = new File(BuildFolders.desktop(), "incoming_android");
		tag = Long.toString(System.nanoTime(), 36);
	}

	/**
	 * Looks the app up by title in the console's JSON state; a missing title fails the test with
	 * AssertionError.
	 */
	private JsonObject app(String title) throws Exception {
		for (Object app : BuildFolders.json("play").getAsJsonArray("apps")) {
			if (((JsonObject) app).get("title").getAsString().equals(title)) {
				return (JsonObject) app;
			}
		}
		throw new AssertionError("no app " + title);
	}

	private ArrayList<File> folders(String... digits) throws Exception {
		ArrayList<File> folders = new ArrayList<File>();
		for (String d : digits) {
			folders.add(BuildFolders.make(incoming, d, "com.sharefaith.churchapp.g" + d + tag, "Play " + d + tag));
		}
		return folders;
	}

	@Test
	public void createsNewApps() throws Exception {
		AppsRunner.googleNewAppRunner(folders("9", "10"));
		for (String d : new String[] {"9", "10"}) {
			JsonObject app = app("Play " + d + tag);
			assertEquals("com.sharefaith.sfchurchapp_g" + d + tag, app.get("package").getAsString());
			assertEquals("en-US", app.get("language").getAsString());
			assertEquals("no", app.get("containsAds").getAsString());
			assertEquals("free", app.get("price").getAsString());
			JsonObject listing = app.getAsJsonObject("listing");
			// description.txt is written without a trailing newline, yet the saved text is
			// expected to end in one.
			assertEquals("About Play " + d + tag + "\n", listing.get("description").getAsString());
			// Only the images/phonescreen- files match, so phonescreen4-0 and phonescreen35-0 stay
			// out; the expected order is 1, then 0.
			assertEquals("[\"phonescreen-1.png\",\"phonescreen-0.png\"]", listing.get("phoneScreenshots").toString());
			assertEquals("[\"storeicon-1024x1024.png\"]", listing.get("hiResIcon").toString());
			JsonObject release = app.getAsJsonArray("releases").get(0).getAsJsonObject();
			assertEquals("app-release.apk", release.get("apk").getAsString());
			assertTrue(release.get("rolledOut").getAsBoolean());
		}
	}

	@Test
	public void updatesEachFolderInNumericOrder() throws Exception {
		AppsRunner.googleNewAppRunner(folders("9", "10"));
		// The flag in folder 10 makes its update replace only the APK and notes, so its listing
		// keeps the first description, as checked at the end.
		BuildFolders.write(new File(incoming, "10/BINARYONLY"), "");
		for (String d : new String[] {"9", "10"}) {
			BuildFolders.write(new File(incoming, d + "/appdata12345/description.txt"), "New " + d);
			BuildFolders.write(new File(incoming, d + "/whats_new_android.txt"), "Notes " + d);
		}
		// Standard input gets no text. The printed output is checked for the finish line and for
		// the update order.
		String printed = BuildFolders.printedBy("", () -> AppsRunner.main(new String[0]));
		assertTrue(printed.trim().endsWith("Finished....."));
		// Numeric order puts 9 before 10, where string order would put "10" first.
		assertTrue(printed.indexOf("update for 9") < printed.indexOf("update for 10"));
		for (String d : new String[] {"9", "10"}) {
			JsonArray releases = app("Play " + d + tag).getAsJsonArray("releases");
			// The first release comes from creation and the second from this update.
			assertEquals(2, releases.size());
			assertEquals("Notes " + d + "\n", releases.get(1).getAsJsonObject().get("notes").getAsString());
			assertTrue(releases.get(1).getAsJsonObject().get("rolledOut").getAsBoolean());
		}
		assertEquals("New 9\n", app("Play 9" + tag).getAsJsonObject("listing").get("description").getAsString());
		assertEquals("About Play 10" + tag + "\n", app("Play 10" + tag).getAsJsonObject("listing").get("description").getAsString());
	}
}
