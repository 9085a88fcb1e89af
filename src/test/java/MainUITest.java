/*
 * Builds the main window on the Swing event thread, finds its buttons by text and reads its
 * private frame and status label by reflection. It then clicks through batches and polls until
 * they end. The tests check the results in the JSON states of the portal, push server, iTunes
 * Connect and appserve, in mail.log and in the build folders. The update tests seed existing app
 * versions at 1.7.3 before clicking Update, while the others click only Process All and may
 * uncheck steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import com.google.gson.JsonObject;

/** Jobs 1, 2 and 3 through the window, and job 2 through AppsRunner, against the stand-ins. */
public class MainUITest {
	private File desktop;
	private String tag;
	private MainUI window;

	@Before
	public void setUp() throws Exception {
		BuildFolders.clear();
		desktop = BuildFolders.desktop();
		tag = Long.toString(System.nanoTime(), 36);
		// invokeAndWait returns only once the window exists, so the tests never see a null window.
		SwingUtilities.invokeAndWait(() -> window = new MainUI());
	}

	private Object field(String name) throws Exception {
		Field f = MainUI.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(window);
	}

	/**
	 * Searches depth-first for the first button with exactly this text. It returns null if there
	 * is none, which makes a click throw NullPointerException.
	 */
	private AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(text)) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the buttons in order, then waits for the batch to end and gives the status label. */
	private String run(String... buttons) throws Exception {
		JFrame frame = (JFrame) field("frmSharefaithUpdateriffic");
		for (String text : buttons) {
			// Each click runs on the event thread and returns after its listeners finish, so the
			// clicks happen in order.
			SwingUtilities.invokeAndWait(() -> button(frame.getContentPane(), text).doClick());
		}
		JLabel status = (JLabel) field("lblStatus");
		// Polls once a second for up to 1200 seconds. If neither prefix appears, the current text
		// is returned and the caller's equality check fails.
		for (int i = 0; i < 1200 && !status.getText().matches("(Finished|STOPPED).*"); i++) {
			Thread.sleep(1000);
		}
		return status.getText();
	}

	private String id(String digits) {
		return "com.sharefaith.churchapp.u" + digits + tag;
	}

	private void updateFolders(String... digits) throws Exception {
		for (String d : digits) {
			BuildFolders.make(desktop, d, id(d), "Update " + d + tag);
			// The seeded 1.7.3 is older than the 1.7.4 in the folder's plist, so the update is
			// expected to add version 1.7.4.
			BuildFolders.seedItcApp("Update " + d + tag, id(d), "1.7.3", "Ready for Sale", false);
		}
	}

	@Test
	public void updatesEveryFolderAndPublishesTheBuilds() throws Exception {
		updateFolders("10", "9");
		// A file that is not a zip sits where the build is written. The final check expects it to
		// be replaced by one starting with "PK", the zip signature.
		BuildFolders.write(new File(desktop, "9/Example App.ipa"), "an earlier build");
		assertEquals("Finished! (May still have final-submit in queue, see Firefox Window)", run("Update", "Process All"));
		for (String d : new String[] {"9", "10"}) {
			BuildFolders.awaitComplete(id(d));
			JsonObject v = BuildFolders.itcVersion(id(d));
			assertEquals("1.7.4", v.get("version").getAsString());
			assertEquals("Fixes for Update " + d + tag + "\n", v.get("releaseNotes").getAsString());
			assertEquals("About Update " + d + tag + "\n", v.get("description").getAsString());
			assertEquals("church,app", v.get("keywords").getAsString());
			assertEquals("[\"phonescreen-1.png\",\"phonescreen-0.png\"]", v.getAsJsonObject("screenshots").get("iphone6").toString());
			assertEquals("[\"tabletscreen-0.png\"]", v.getAsJsonObject("screenshots").get("ipad").toString());
			assertEquals("storeicon-1024x1024.png", v.get("icon").getAsString());
			// Updates expect automatic release, while created apps expect manual release.
			assertEquals("automatic", v.get("release").getAsString());
			assertEquals("1.7.4", v.get("build").getAsString());
			assertEquals("Waiting For Review", v.get("status").getAsString());
			assertEquals("13", BuildFolders.appserveHistory(id(d)));
			assertTrue(new String(java.nio.file.Files.readAllBytes(new File(desktop, d + "/Example App.ipa").toPath())).startsWith("PK"));
		}
		// The path climbs from stubs/state to target/sandbox. With (?s) the dots cross lines, so
		// the log must show Find-app, Info-fill-in and Xcode, then Find-app again for the second
		// folder.
		String timings = BuildFolders.state("../../target/sandbox/UpdateTimings.log");
		assertTrue(timings, timings.matches("(?s)Find-app\t.*Info-fill-in\t.*Xcode\t.*Find-app\t.*"));
	}

	@Test
	public void processOneStopsAfterTheFirstFolderAndMailsAFailedBuild() throws Exception {
		updateFolders("9", "10");
		// Without project.pbxproj, the build of folder 9 fails.
		new File(desktop, "9/Example App/ios/Example App.xcodeproj/project.pbxproj").delete();
		int mails = BuildFolders.state("mail.log").length();
		assertEquals("STOPPED... (May still have final-submit in queue, see Firefox Window)", run("Update", "Process One"));
		assertTrue(BuildFolders.state("mail.log").substring(mails).contains("The app didn't fully comple/submit! : id=" + id("9")));
		// The status text warns that a final submit may still be queued, so the state is read only
		// after 20 seconds.
		Thread.sleep(20000);
		JsonObject failed = BuildFolders.itcVersion(id("9"));
		assertEquals("1.7.4", failed.get("version").getAsString());
		assertEquals("Prepare for Submission", failed.get("status").getAsString());
		// No appserve status is recorded for the failed app. Folder 10 is never reached, so its
		// version stays 1.7.3.
		assertEquals("", BuildFolders.appserveHistory(id("9")));
		assertEquals("1.7.3", BuildFolders.itcVersion(id("10")).get("version").getAsString());
	}

	@Test
	public void createsEachAppThroughEveryCheckedStep() throws Exception {
		for (String d : new String[] {"9", "10"}) {
			BuildFolders.make(desktop, d, id(d), "Create " + d + tag);
		}
		assertEquals("Finished!", run("Process All"));
		JsonObject portal = BuildFolders.json("portal");
		for (String d : new String[] {"9", "10"}) {
			File folder = new File(desktop, d);
			assertTrue(portal.toString().contains("\"identifier\":\"" + id(d) + "\""));
			// Splitting with limit -1 keeps trailing pieces, so the piece count minus one counts
			// the matches: two entries tie this app id to devices.
			assertEquals(2, portal.toString().split("\"appId\":\"" + id(d) + "\",\"devices\"", -1).length - 1);
			for (String file : new String[] {"CertificateSigningRequest.certSigningRequest", "aps_production.cer",
					"Example App.ipa", "Example App.app.dSYM"}) {
				assertTrue(file, new File(folder, file).exists());
			}
			// Profile files start with four digits of today's month and day plus an underscore.
			// The bundle part drops the dots, so com.a.b becomes comab.
			String profile = new java.text.SimpleDateFormat("MMdd").format(new java.util.Date()) + "_";
			String bundle = id(d).replace(".", "");
			assertTrue(new File(folder, profile + "AH_" + bundle + ".mobileprovision").exists());
			// The desktop's parent is the sandbox home, where the profile is also installed under
			// Library.
			assertTrue(new File(desktop.getParentFile(), "Library/MobileDevice/Provisioning Profiles/" + profile + bundle + ".mobileprovision").exists());
			AppBackupData p12 = new AppBackupData(folder);
			assertEquals(id(d), p12.getId());
			// The alias read as title is expected in lower case.
			assertEquals(("Create " + d + tag).toLowerCase(), p12.getTitle());
			assertTrue(BuildFolders.json("push").toString().contains("\"bundleId\":\"" + id(d) + "\",\"platform\":\"APNS\",\"p12\":\"Certificates.p12\""));
			BuildFolders.awaitComplete(id(d));
			JsonObject v = BuildFolders.itcVersion(id(d));
			assertEquals("manual", v.get("release").getAsString());
			assertEquals("Example Vendor", v.get("copyright").getAsString());
			assertEquals("ITC.apps.ratings.level.NONE", v.getAsJsonObject("ratings").get("0").getAsString());
			assertEquals("[\"phonescreen35-0.png\"]", v.getAsJsonObject("screenshots").get("iphone35").toString());
			assertEquals("Waiting For Review", v.get("status").getAsString());
			assertEquals("1.7.4", v.get("build").getAsString());
			assertTrue(BuildFolders.json("itc").toString().contains("\"name\":\"Create " + d + tag
					+ "\",\"sku\":\"" + id(d) + "\",\"bundleId\":\"" + id(d) + "\",\"language\":\"6\",\"category\":\"9\",\"price\":\"0\""));
			// A created app records only status 3, where an update records 1 then 3.
			assertEquals("3", BuildFolders.appserveHistory(id(d)));
		}
	}

	private void uncheck(String... steps) throws Exception {
		for (String step : steps) {
			button(((JFrame) field("frmSharefaithUpdateriffic")).getContentPane(), step).setSelected(false);
		}
	}

	@Test
	public void runsOnlyTheCheckedSteps() throws Exception {
		File folder = BuildFolders.make(desktop, "9", id("9"), "Partial " + tag);
		// Unchecking these leaves app ID creation and the iTunes Connect steps, so no profile,
		// push entry, signing request or build should appear.
		uncheck("Create Push Certificate", "Add to PushServe", "Create Provisioning Profiles", "Compile, upload app");
		assertEquals("Finished!", run("Process All"));
		assertTrue(BuildFolders.json("portal").toString().contains("\"identifier\":\"" + id("9") + "\""));
		assertFalse(BuildFolders.json("portal").toString().contains("\"appId\":\"" + id("9") + "\""));
		assertFalse(BuildFolders.json("push").toString().contains(id("9")));
		assertFalse(new File(folder, "CertificateSigningRequest.certSigningRequest").exists());
		assertFalse(new File(folder, "Example App.ipa").exists());
		assertEquals("Prepare for Submission", BuildFolders.itcVersion(id("9")).get("status").getAsString());
	}

	@Test
	public void mailsAFailedNewAppBuildAndEndsTheBatch() throws Exception {
		BuildFolders.make(desktop, "9", id("9"), "Broken " + tag);
		BuildFolders.make(desktop, "10", id("10"), "After " + tag);
		new File(desktop, "9/Example App/ios/Example App.xcodeproj/project.pbxproj").delete();
		// Compile stays checked, so folder 9's missing project makes the build fail.
		uncheck("Create Push Certificate", "Add to PushServe", "Create Provisioning Profiles");
		int mails = BuildFolders.state("mail.log").length();
		JFrame frame = (JFrame) field("frmSharefaithUpdateriffic");
		SwingUtilities.invokeAndWait(() -> button(frame.getContentPane(), "Process All").doClick());
		// Polls mail.log rather than the status label, for up to 600 seconds.
		for (int i = 0; i < 600 && !BuildFolders.state("mail.log").substring(mails).contains("New-App exception for:"); i++) {
			Thread.sleep(1000);
		}
		assertTrue(BuildFolders.state("mail.log").substring(mails).contains("New-App exception for:\nid=" + id("9")));
		assertEquals("", BuildFolders.appserveHistory(id("9")));
		// The failure ends the batch, so folder 10's app ID is never created.
		assertFalse(BuildFolders.json("portal").toString().contains("\"identifier\":\"" + id("10") + "\""));
	}

	@Test
	public void newAppRunnerMailsAFailedBuild() throws Exception {
		File folder = BuildFolders.make(desktop, "9", id("9"), "Runner " + tag);
		new File(folder, "Example App/ios/Example App.xcodeproj/project.pbxproj").delete();
		int mails = BuildFolders.state("mail.log").length();
		// The runner is called directly, outside the window, with a one-folder list.
		AppsRunner.itunesNewAppRunner(new ArrayList<File>(Arrays.asList(folder)));
		assertTrue(BuildFolders.state("mail.log").substring(mails).contains("New-App exception for:\nid=" + id("9")));
	}
}
