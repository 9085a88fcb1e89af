import java.io.File;

/**
 * A build folder as the developer portal steps read it: its data folder, numeric id, bundle id and
 * title.
 */
public interface DirData {
	public File getDataDir();
	public int getNumericId();
	public String getId();
	public String getTitle();
}
