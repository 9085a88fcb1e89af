/*
 * Creates app IDs and push certificates for two folders, moves them into the backup folder and
 * drives CertRenewRunner through typed input. A separate test adds an app to the push server
 * through Selenium and checks the saved Android settings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.openqa.selenium.firefox.FirefoxDriver;

/** Jobs 6 and 9 against the developer portal, keychain and push server stand-ins. */
public class DeveloperPortalTest {
	private File desktop;
	private String tag;

	@Before
	public void setUp() throws Exception {
		BuildFolders.clear();
		desktop = BuildFolders.desktop();
		// A base-36 nanoTime makes each run's bundle ids and titles differ from those already held
		// by the servers.
		tag = Long.toString(System.nanoTime(), 36);
	}

	private String id(String digits) {
		return "com.sharefaith.churchapp.r" + digits + tag;
	}

	@Test
	public void renewsTheOldestCertificatesAsTyped() throws Exception {
		File backup = new File(desktop, "backup");
		for (String d : new String[] {"1", "2"}) {
			File folder = BuildFolders.make(desktop, d, id(d), "Renew " + d + tag);
			iTunesDeveloperInterface dev = new iTunesDeveloperInterface(new AppData(folder));
			dev.createAppID();
			dev.createPushCert();
			dev.close();
			// Folder 1 becomes kept2 and folder 2 becomes kept1, so name order is the reverse of
			// the order in which the certificates were made.
			FileUtils.moveDirectory(folder, new File(backup, "kept" + (3 - Integer.valueOf(d))));
		}
		File oldest = new File(backup, "kept2");
		byte[] before = Files.readAllBytes(new File(oldest, "Certificates.p12").toPath());
		// Typing 0 only lists the folders: id 1 must be listed first, and no old copy is kept.
		String listed = BuildFolders.printedBy("0\n", () -> CertRenewRunner.main(new String[0]));
		assertTrue(listed, listed.indexOf("id=" + id("1")) < listed.indexOf("id=" + id("2")));
		assertFalse(new File(oldest, "Certificates-old.p12").exists());
		// Typing 1 renews only the oldest certificate. kept2 gains Certificates-old.p12 and a
		// changed Certificates.p12 that still carries the same UID, while kept1 is untouched.
		BuildFolders.printedBy("1\n", () -> CertRenewRunner.main(new String[0]));
		assertTrue(new File(oldest, "Certificates-old.p12").exists());
		assertFalse(new File(backup, "kept1/Certificates-old.p12").exists());
		assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(new File(oldest, "Certificates.p12").toPath())));
		assertEquals(id("1"), new AppBackupData(oldest).getId());
	}

	@Test
	public void savesAndroidPushSettings() throws Exception {
		File folder = BuildFolders.make(desktop, "9", id("9"), "Push " + tag);
		// Here Certificates.p12 holds plain text, not a keystore.
		BuildFolders.write(new File(folder, "Certificates.p12"), "p12");
		AppData app = new AppData(folder);
		PushServeInterface push = new PushServeInterface(new FirefoxDriver(SFSeleniumBase.newFirefoxProfile()));
		push.pushserveLogin();
		push.addIOSApp(app);
		push.setupPush(app, "GCM-" + tag);
		push.browser.quit();
		assertTrue(BuildFolders.json("push").toString().contains("\"android_app_name\":\"Push " + tag
				+ "\",\"android_app_id\":\"com.sharefaith.sfchurchapp_r9" + tag + "\",\"gcm_api_key\":\"GCM-" + tag + "\""));
	}
}
