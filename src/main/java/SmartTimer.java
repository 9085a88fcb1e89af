/*
 * Times named steps: start records the current time for a key, and end appends a tab-separated
 * line of key, start millis and end millis to the log file, throwing InvalidParameterException for
 * a key never started.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;

public class SmartTimer {

	/**
	 * Static, so each new SmartTimer resets the map and log file for all instances.
	 */
	private static HashMap<String, Long> times;
	private static File outFile;
	public SmartTimer(File logFile) {
		times = new HashMap<String, Long>();
		outFile = logFile;
	}
	
	public void start(String item) {
		times.put(item, System.currentTimeMillis());
	}
	
	public void end(String item) {
		if (times.containsKey(item)) {
			try {
			    FileWriter fileWriter = new FileWriter(outFile,true); 
			    BufferedWriter bufferFileWriter = new BufferedWriter(fileWriter);
			    bufferFileWriter.write(item+"\t"+times.get(item)+"\t"+System.currentTimeMillis()+"\n");

			    bufferFileWriter.close(); 

			}
			catch(IOException ex) {
			    ex.printStackTrace();
			} 
		} else {
			throw new InvalidParameterException();
		}
	}
}
