/*
 * Reads a folder's Certificates.p12 with an empty password, keeping the keystore's first alias as
 * title, the certificate's expiry, and the UID value in its subject as id. Instances sort by that
 * expiry, earliest first, and getNumericId reads the folder name.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A build folder kept under ~/Desktop/backup, known by the push certificate in its
 * Certificates.p12. Folders sort oldest certificate first.
 */
public class AppBackupData implements DirData, Comparable<AppBackupData> {
	private File _dir;
	private String _id;
	private String _title;
	private Date _expires;

	/**
	 * Throws IOException when the folder's Certificates.p12 can't be read.
	 */
	public AppBackupData(File folder) throws IOException{
		_dir = folder;
		try (FileInputStream in = new FileInputStream(new File(folder, "Certificates.p12"))){
			KeyStore p12 = KeyStore.getInstance("pkcs12");
			p12.load(in, "".toCharArray());
			// Only the first alias is read. An empty keystore makes nextElement throw
			// NoSuchElementException, which is not wrapped.
			_title = p12.aliases().nextElement();
			X509Certificate cert = (X509Certificate) p12.getCertificate(_title);
			_expires = cert.getNotAfter();
			for (String attr : cert.getSubjectDN().toString().split(",")){
				// If several UID entries appear, the last one wins; with none, _id stays null.
				if (attr.trim().startsWith("UID=")){
					_id = attr.trim().substring(4);
				}
			}
		} catch (GeneralSecurityException e){
			throw new IOException("Unreadable Certificates.p12 in " + folder, e);
		}
	}

	@Override
	public File getDataDir() {
		return _dir;
	}

	@Override
	public int getNumericId() {
		// Only a name made of digits is parsed, so "42" gives 42 while "12a" gives 0.
		return _dir.getName().matches("^\\d+$") ? Integer.valueOf(_dir.getName()) : 0;
	}

	@Override
	public String getId() {
		return _id;
	}

	@Override
	public String getTitle() {
		return _title;
	}

	@Override
	public int compareTo(AppBackupData other) {
		return _expires.compareTo(other._expires);
	}

	@Override
	public String toString(){
		return "id="+_id+" title="+_title+" expires="+_expires;
	}
}
