/*
 * Reads one numbered app folder and checks it before any upload step uses it. The constructor
 * makes two passes: the first, over the numbered folder, picks out the data folder, the APK, the
 * two what's-new files and the BINARYONLY marker. The second, over the data folder, reads the
 * title and id and checks the bundled SQLite database. It then checks the id prefix, reads the iOS
 * short version from the project's Info.plist and passes a warning to SendMailTLS.mail when that
 * plist has no sermons. Each failed check throws, so no object is built for a folder that fails
 * one.
 */
import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class AppData implements DirData {
	private File _dir;
	private String _appTitle;
	private String _id;
	private int _numId;
	private String _iosversion;
	private File _apkFile;
	private File _whatsNewFile;
	private File _whatsNewiOS;
	private boolean _binaryOnly = false;

	public AppData(File dir) throws Exception{
		if(dir.isDirectory()){
			DirectoryStream<Path> directory = Files.newDirectoryStream(dir.toPath());
			// The folder name must parse as an integer, so "42" gives 42, while a name like
			// "app42" throws NumberFormatException before any entry is read.
			_numId = Integer.valueOf(dir.toPath().getFileName().toString());
			for(Path entry : directory){
				// Any entry whose name is exactly 12 characters is taken as the data folder. If
				// several match, the last one listed wins. If none matches, the second pass fails.
				if(entry.getFileName().toString().length() == 12){
					_dir = entry.toFile();
				}else if(entry.getFileName().toString().equals("app-release.apk")){
					_apkFile = entry.toFile();
				}else if(entry.getFileName().toString().equals("whats_new_android.txt")){
					_whatsNewFile = entry.toFile();
				}else if(entry.getFileName().toString().equals("whats_new.txt")){
					_whatsNewiOS = entry.toFile();
				}else if(entry.getFileName().toString().equals("BINARYONLY")){
					_binaryOnly = true; // Sets and overrides default
				}
			}
			directory.close();
			// The second pass lists _dir, so it depends on the first pass having found the
			// 12-character folder.
			directory = Files.newDirectoryStream(_dir.toPath());
			for(Path entry : directory){
				if(entry.getFileName().toString().equals("title_and_id.txt")){
					// The first line is kept as the title exactly as read; the second line becomes
					// the id after trimming surrounding whitespace.
					try(BufferedReader br = new BufferedReader(new FileReader(entry.toFile()))){
						_appTitle = br.readLine();
						_id = br.readLine().trim();
					}
				}else if(entry.getFileName().toString().equals("data")){
					// The database is only looked for inside a subfolder named "data", under this
					// fixed file name.
					File dbFile = new File(entry.toFile(), "com.sharefaith.churchapp.prebaked.sqlite");
					if(dbFile.exists()){
						SQLiteConnection conn = new SQLiteConnection(dbFile);
						long count;
						// The statement is disposed before the connection, and the finally block
						// releases the connection even if the query throws.
						try{
							conn.open(true);
							SQLiteStatement st = conn.prepare("SELECT count(*) FROM section_content");
							st.step();
							count = st.columnLong(0);
							st.dispose();
						}finally{
							conn.dispose();
						}
						// A table with zero or one row is rejected as an unusable database.
						if(count < 2){
							throw new Exception("Invalid sqlite?");
						}
					}else{
						throw new Exception("Expected a sqlite file!");
					}
				}
			}
			directory.close();
			if(!_id.startsWith("com.sharefaith.churchapp")){
				throw new Exception("Weird id "+_id);
			}
			// This path is resolved against the numbered folder, not the data folder.
			InfoGetter infos = new InfoGetter(new File(dir,"Example App/ios/Example App/Example App-Info.plist"));
			_iosversion = infos.getInfo("CFBundleShortVersionString");
			if(!infos.hasSermons){
				SendMailTLS.mail("Warning - no-sermons app", "This app will not include sermons:\n"+this.toString());
			}
		}else{
			throw new Exception("not dir?");
		}
	}

	@Override
	public File getDataDir() {
		return _dir;
	}

	@Override
	public int getNumericId() {
		return _numId;
	}

	public File getApkFile() {
		return _apkFile;
	}

	public File getWhatsNewFile(){
		return _whatsNewFile;
	}

	public File getWhatsNewiOS(){
		return _whatsNewiOS;
	}

	@Override
	public String getId() {
		return _id;
	}

	/**
	 * Swaps the iOS package prefix with its trailing dot for the Android prefix ending in an
	 * underscore, so an id ending ".grace" becomes one ending "_grace"; an id without that prefix
	 * is returned unchanged.
	 */
	public String getAndroID() {
		return _id.replace("com.sharefaith.churchapp.", "com.sharefaith.sfchurchapp_");
	}

	@Override
	public String getTitle() {
		return _appTitle;
	}
	
	public String getShortVersion() {
		return _iosversion;
	}
	
	public boolean isBinaryOnly() {
		return _binaryOnly;
	}

	@Override
	public String toString(){
		return "id="+_id+"\ntitle="+_appTitle+"\nversion="+_iosversion;
	}

	/**
	 * Returns the same flag as isBinaryOnly.
	 */
	public boolean isBinOnly(){
		return _binaryOnly;
	}

	/**
	 * Clears the flag set by a BINARYONLY marker; the new-app runner calls it right after
	 * construction.
	 */
	public void noBinOnly(){
		_binaryOnly = false;
	}

}
