/*
 * Checks that AppData reads a complete folder made by BuildFolders and rejects folders that each
 * lack one part or break one rule. Also checks that a warning mail is appended to mail.log when
 * the app's plist never mentions sermons.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;

/** Job 11: build-folder checks, and job 10's alert mail for an app without sermons. */
public class AppDataTest {
	private File desktop;

	@Before
	public void setUp() throws Exception {
		BuildFolders.clear();
		desktop = BuildFolders.desktop();
	}

	@Test
	public void readsAGoodFolder() throws Exception {
		AppData app = new AppData(BuildFolders.make(desktop, "42", "com.sharefaith.churchapp.grace", "Grace Church"));
		assertEquals(42, app.getNumericId());
		assertEquals("com.sharefaith.churchapp.grace", app.getId());
		assertEquals("Grace Church", app.getTitle());
		assertEquals("1.7.4", app.getShortVersion());
		// The expected Android id is the package BuildFolders writes into app-release.apk's
		// manifest, where the id's "churchapp." part becomes "sfchurchapp_".
		assertEquals("com.sharefaith.sfchurchapp_grace", app.getAndroID());
		assertFalse(app.isBinaryOnly());
	}

	@Test
	public void refusesBrokenFolders() throws Exception {
		File good = BuildFolders.make(desktop, "1", "com.sharefaith.churchapp.one", "One");
		File named = new File(desktop, "12a");
		FileUtils.copyDirectory(good, named);
		File noData = BuildFolders.make(desktop, "2", "com.sharefaith.churchapp.two", "Two");
		FileUtils.deleteDirectory(new File(noData, "appdata12345"));
		File noTitle = BuildFolders.make(desktop, "3", "com.sharefaith.churchapp.three", "Three");
		new File(noTitle, "appdata12345/title_and_id.txt").delete();
		File noSqlite = BuildFolders.make(desktop, "4", "com.sharefaith.churchapp.four", "Four");
		new File(noSqlite, "appdata12345/data/com.sharefaith.churchapp.prebaked.sqlite").delete();
		// This folder has one section_content row, where make normally writes two.
		File oneRow = BuildFolders.make(desktop, "5", "com.sharefaith.churchapp.five", "Five", 1, true);
		// This id lacks the prefix every other folder uses.
		File otherId = BuildFolders.make(desktop, "6", "com.example.six", "Six");
		for (File broken : new File[] {named, noData, noTitle, noSqlite, oneRow, otherId}) {
			try {
				new AppData(broken);
				// fail throws AssertionError, an Error rather than an Exception, so the catch
				// below never hides a folder that was accepted.
				fail("accepted " + broken.getName());
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void mailsAWarningForAnAppWithoutSermons() throws Exception {
		// Only mail appended after this length is examined, so earlier tests' mail in the shared
		// log can't satisfy the checks.
		int before = BuildFolders.state("mail.log").length();
		// With sermons false the SermonsTab key is left out, so no key or string in the plist
		// holds the word.
		new AppData(BuildFolders.make(desktop, "7", "com.sharefaith.churchapp.quiet", "Quiet", 2, false));
		String mail = BuildFolders.state("mail.log").substring(before);
		assertTrue(mail, mail.contains("Subject: Warning - no-sermons app"));
		assertTrue(mail, mail.contains("id=com.sharefaith.churchapp.quiet"));
		assertTrue(mail, mail.contains("From mailer@example.com To mailer@example.com"));
	}
}
