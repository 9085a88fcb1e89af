/*
 * Reports build states for an app id to the appserve server through GET query parameters, and
 * reads back every app currently in a given state. The STATUS constants are the numeric codes sent
 * in the c parameter. The two public record methods send codes 1 and 3, and getRecords returns an
 * id-to-string map parsed from PHP-serialized text inside an XML wrapper.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import com.github.ooxi.phparser.SerializedPhpParser;
import com.github.ooxi.phparser.SerializedPhpParserException;

public class AppserveRecorder {
	public static final int STATUS_OTHER = 0;
	public static final int STATUS_BUILD_UPLOADED = 1;
	public static final int STATUS_BUILD_READY = 2;
	public static final int STATUS_BUILD_COMPLETE = 3;
	public static final int STATUS_BUILD_REJECTED = 4;
	
	/**
	 * Converts the numeric id to its decimal string and uses the same request path.
	 */
	private static void recordStatus(int appid, int buildStatus){
		recordStatus(String.valueOf(appid), buildStatus);
	}
	/**
	 * Retries without limit: a non-200 response or an IOException waits 50 seconds and calls
	 * itself again, so the method returns only after a 200. An interrupted wait is printed and the
	 * retry still happens.
	 */
	private static void recordStatus(String appid, int buildStatus){
		URL myUrl = null;
		try {
			myUrl = new URL("https://appserve.example/server.php?action=recordItc&a="+appid+"&c="+String.valueOf(buildStatus));
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}
		try {
			HttpURLConnection urlConn = (HttpURLConnection) myUrl.openConnection();
			urlConn.setConnectTimeout(60000);
			urlConn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
			urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.10; rv:37.0) Gecko/20100101 Firefox/41.0");
			urlConn.connect();
			int code = urlConn.getResponseCode();
			if(code != 200){
				System.out.println("Received code "+code);
				try {
					Thread.sleep(50000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				recordStatus(appid, buildStatus);
			}
		} catch (IOException e1) {
			try {
				Thread.sleep(50000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			recordStatus(appid, buildStatus);
		}
	}
	public static void recordReadyUploaded(String appid){
		recordStatus(appid, STATUS_BUILD_UPLOADED);
		
	}
	public static void recordBuildCompleted(String appid){
		recordStatus(appid, STATUS_BUILD_COMPLETE);
	}
	/**
	 * Unlike recordStatus, this makes one attempt: a non-200 code or a parse failure is thrown as
	 * IOException.
	 */
	public static HashMap<Integer,String> getRecords(int status) throws IOException{
		URL myUrl = null;
		try {
			myUrl = new URL("https://appserve.example/server.php?action=itcStatusAllForCode&c="+String.valueOf(status));
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}
		HttpURLConnection urlConn = (HttpURLConnection) myUrl.openConnection();
		urlConn.setConnectTimeout(60000);
		urlConn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
		urlConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.10; rv:37.0) Gecko/20100101 Firefox/41.0");
		urlConn.connect();
		int code = urlConn.getResponseCode();
		if(code == 200){
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String inputLine;
			StringBuilder lines = new StringBuilder();
			// Lines are joined without newlines, so the tab before "<root>" and before "</root>"
			// stays in place for the replacements below.
			while ((inputLine = in.readLine()) != null) 
				lines.append(inputLine);
			in.close();
			// Removes the XML declaration plus "\t<root>" at the start and "\t</root>" at the end,
			// so a body of the form declaration, tab, <root>, a:1:{...}, tab, </root> is reduced
			// to a:1:{...} for the parser.
			SerializedPhpParser parser = new SerializedPhpParser(lines.toString().replace("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\t<root>","").replace("\t</root>",""));
			// The parser gives Long keys; callers read Integer to String.
			HashMap<Integer, String> records = new HashMap<Integer, String>();
			try {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) parser.parse()).entrySet())
					records.put(((Number) entry.getKey()).intValue(), (String) entry.getValue());
			} catch (SerializedPhpParserException e) {
				throw new IOException(e);
			}
			return records;
		}else{
			throw new IOException("Appserve read network error code "+String.valueOf(code));
		}
	}
}
