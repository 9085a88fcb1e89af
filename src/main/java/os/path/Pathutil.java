package os.path;

import java.io.File;
import java.io.IOException;

/**
 * Path helpers named after Python's os.path.
 */
public class Pathutil {
	/**
	 * Replaces a leading "~" with the home folder: $HOME first, then user.home, as Python's
	 * os.path.expanduser does.
	 */
	public static File expanduser(String path){
		if(!path.startsWith("~")){
			return new File(path);
		}
		String home = System.getenv("HOME");
		if(home == null){
			home = System.getProperty("user.home");
		}
		return new File(home + path.substring(1));
	}
	/**
	 * Runs `open FILE` and waits for it; a nonzero exit throws.
	 */
	public static void osOpen(File file) throws IOException, InterruptedException{
		ProcessBuilder open = new ProcessBuilder("open", file.getAbsolutePath());
		open.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		if (open.start().waitFor() != 0){
			throw new IOException("open failed for " + file.getAbsolutePath());
		}
	}
}
