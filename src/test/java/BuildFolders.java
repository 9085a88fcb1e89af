import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import com.almworks.sqlite4java.SQLiteConnection;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import os.path.Pathutil;

/**
 * Makes build folders in the layout the programs read, under the tests' sandbox home.
 */
public class BuildFolders {
	public static File desktop() {
		return Pathutil.expanduser("~/Desktop");
	}

	/** Empties the sandbox's Desktop. */
	public static void clear() throws Exception {
		FileUtils.deleteDirectory(desktop());
		desktop().mkdirs();
	}

	public static File make(File parent, String digits, String id, String title) throws Exception {
		return make(parent, digits, id, title, 2, true);
	}

	/** A build folder whose sqlite has the given number of section_content rows. */
	public static File make(File parent, String digits, String id, String title, int rows, boolean sermons) throws Exception {
		File folder = new File(parent, digits);
		File data = new File(folder, "appdata12345");
		write(new File(data, "title_and_id.txt"), title + "\n" + id + "\n");
		write(new File(data, "description.txt"), "About " + title);
		write(new File(data, "keywords.txt"), "church,app");
		new File(data, "data").mkdirs();
		SQLiteConnection db = new SQLiteConnection(new File(data, "data/com.sharefaith.churchapp.prebaked.sqlite"));
		db.open(true);
		db.exec("CREATE TABLE section_content (id INTEGER)");
		for (int i = 0; i < rows; i++) {
			db.exec("INSERT INTO section_content VALUES (" + i + ")");
		}
		db.dispose();
		new File(data, "images").mkdirs();
		for (String image : new String[] {"phonescreen-0", "phonescreen-1", "tabletscreen-0", "phonescreen4-0",
				"phonescreen35-0", "storeicon-1024x1024"}) {
			write(new File(data, "images/" + image + ".png"), image);
		}
		write(new File(folder, "whats_new.txt"), "Fixes for " + title);
		write(new File(folder, "whats_new_android.txt"), "Android fixes for " + title);
		try (ZipOutputStream apk = new ZipOutputStream(new FileOutputStream(new File(folder, "app-release.apk")))) {
			apk.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			apk.write(("<manifest package=\"" + id.replace("com.sharefaith.churchapp.", "com.sharefaith.sfchurchapp_")
					+ "\"/>").getBytes(StandardCharsets.UTF_8));
		}
		write(new File(folder, "Example App/ios/Example App/Example App-Info.plist"),
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\"><dict>\n<key>CFBundleIdentifier</key>\n<string>" + id + "</string>\n"
				+ "<key>CFBundleShortVersionString</key>\n<string>1.7.4</string>\n"
				+ (sermons ? "<key>SermonsTab</key>\n<true/>\n" : "") + "</dict></plist>\n");
		write(new File(folder, "Example App/ios/Example App.xcodeproj/project.pbxproj"),
				"CODE_SIGN_IDENTITY = \"iPhone Developer\";\n");
		return folder;
	}

	/** A file of the stand-ins' state folder, "" while it doesn't exist. */
	public static String state(String name) throws Exception {
		File file = new File(System.getProperty("basedir"), "stubs/state/" + name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** The stand-ins' JSON state of one host. */
	public static JsonObject json(String name) throws Exception {
		return new JsonParser().parse(state(name + ".json")).getAsJsonObject();
	}

	/**
	 * Puts an app on the iTunes Connect stand-in with one version at the given status and, when
	 * built, an uploaded build of that version.
	 */
	public static void seedItcApp(String name, String bundleId, String version, String status, boolean built) throws Exception {
		new URL("https://itunesconnect.apple.com/").openStream().close();
		JsonObject itc = json("itc");
		JsonArray apps = itc.getAsJsonArray("apps");
		apps.add(new JsonParser().parse(String.format("{id:'%d', name:'%s', sku:'%s', bundleId:'%s', language:'6', category:'9',"
				+ " price:'0', versions:[{version:'%s', status:'%s', releaseNotes:'', description:'Old', keywords:'', supportUrl:'',"
				+ " copyright:'', review:{}, ratings:{}, release:'manual', build:'', screenshots:{iphone6:[], ipad:[], iphone4:[],"
				+ " iphone35:[]}, icon:''}]}", 2000000000L + apps.size(), name, bundleId, bundleId, version, status)));
		if (built) {
			itc.getAsJsonArray("builds").add(new JsonParser().parse("{bundleId:'" + bundleId + "', version:'" + version + "'}"));
		}
		write(new File(System.getProperty("basedir"), "stubs/state/itc.json"), itc.toString());
	}

	/** The newest version of the app the iTunes Connect stand-in holds under this bundle id. */
	public static JsonObject itcVersion(String bundleId) throws Exception {
		for (Object app : json("itc").getAsJsonArray("apps")) {
			if (((JsonObject) app).get("bundleId").getAsString().equals(bundleId)) {
				JsonArray versions = ((JsonObject) app).getAsJsonArray("versions");
				return versions.get(versions.size() - 1).getAsJsonObject();
			}
		}
		throw new AssertionError("no app " + bundleId);
	}

	/** The statuses appserve recorded for the id, in order. */
	public static String appserveHistory(String id) throws Exception {
		StringBuilder statuses = new StringBuilder();
		for (Object entry : json("appserve").getAsJsonArray("history")) {
			if (((JsonArray) entry).get(0).getAsString().equals(id)) {
				statuses.append(((JsonArray) entry).get(1).getAsInt());
			}
		}
		return statuses.toString();
	}

	/** Waits up to ten minutes for appserve to record the id as complete. */
	public static void awaitComplete(String id) throws Exception {
		for (int i = 0; i < 600 && !AppserveRecorder.getRecords(AppserveRecorder.STATUS_BUILD_COMPLETE).containsValue(id); i++) {
			Thread.sleep(1000);
		}
	}

	public interface Start {
		void run() throws Exception;
	}

	/** What the start prints while it runs with the typed text as its standard input. */
	public static String printedBy(String typed, Start start) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(typed.getBytes()));
		System.setOut(new PrintStream(printed, true));
		try {
			start.run();
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	public static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
