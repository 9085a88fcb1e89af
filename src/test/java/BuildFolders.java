import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import com.almworks.sqlite4java.SQLiteConnection;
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
		File file = new File("stubs/state", name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** The stand-ins' JSON state of one host. */
	public static JsonObject json(String name) throws Exception {
		return new JsonParser().parse(state(name + ".json")).getAsJsonObject();
	}

	public static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
