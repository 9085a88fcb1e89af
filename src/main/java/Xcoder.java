/*
 * Builds a distribution copy of an iOS app on macOS. It rewrites the Xcode project's signing
 * identity, opens the project, drives Xcode with a Sikuli script, then gathers the results. The
 * fresh ipa from a Desktop export folder and the newest dSYM from today's Xcode archives are both
 * placed next to the app's data directory. Each step runs in order on the same thread, and any
 * failing step stops the rest.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

import os.path.Pathutil;

/**
 * Runs the build on its own thread. Any failure is mailed and printed, then rethrown to the thread's
 * UncaughtExceptionHandler.
 */
public class Xcoder implements Runnable{

	private AppData app;
	/**
	 * Resolved once, when the class loads, from the Desktop in the current user's home.
	 */
	public static String SikuliXcode = Pathutil.expanduser("~/Desktop/xcodeauto.sikuli").getAbsolutePath();
	public Xcoder(AppData app){
		this.app = app;
	}
	private void compileit() throws Exception{
		File xcodepbx = new File(this.app.getDataDir().getParentFile(), "Example App/ios/Example App.xcodeproj/project.pbxproj");
		File xcodetmp = new File(this.app.getDataDir().getParentFile(), "Example App/ios/Example App.xcodeproj/project.pbxtmp");
		BufferedReader bufferedReader = new BufferedReader(new FileReader(xcodepbx));
		BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(xcodetmp));
		String line = null;
		while( (line = bufferedReader.readLine())!=null) {
		    // Rewrites each line into a temp file, for example "iPhone Developer: Name (TEAMID)"
		    // becomes "iPhone Distribution". Lines get the platform line separator.
		    bufferedWriter.write(line.replaceAll("\"iPhone Developer([^\\\"]*)\"", "\"iPhone Distribution\""));
		    bufferedWriter.newLine();
		}
		bufferedWriter.close();
		bufferedReader.close();
		// Both streams are closed first so the temp file is complete before it replaces the
		// project file.
		FileUtils.copyFile(xcodetmp, xcodepbx);
		xcodetmp.delete();
		
		
		
		
		File xcodeproj = new File(this.app.getDataDir().getParentFile(), "Example App/ios/Example App.xcodeproj");
		ProcessBuilder xcoderun = new ProcessBuilder("open",xcodeproj.getAbsolutePath());
		xcoderun.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		if (xcoderun.start().waitFor() != 0){
			SendMailTLS.mail("Xcode Automation Sikuli Failed.");
			throw new Exception("Xcode fail");
		}
		// Uses the same Sikuli executable as SikuliRunner, with an extra -d 3 argument; a non-zero
		// exit aborts before any output is collected.
		ProcessBuilder automate = new ProcessBuilder(SikuliRunner.Sikuli,"-d","3","-r",SikuliXcode);
		automate.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		if (automate.start().waitFor() != 0){
			throw new Exception("automate fail");
		}
		File desktop = Pathutil.expanduser("~/Desktop/");
		//look for the resultant ipa
		DirectoryStream<Path> folders = Files.newDirectoryStream(desktop.toPath());
		for ( Path folder : folders ){
			// Matches folder names that begin with Example App followed by a space.
			if ( folder.toFile().getName().startsWith("Example App ") ){
				File archive = new File(folder.toFile(),"Example App.ipa" );
				if ( archive.exists()){
					//only take an ipa modified within the last minute
					if ( archive.lastModified()+60000 > System.currentTimeMillis() ){
						// For example, an ipa saved 30 seconds ago passes because 30000 is under
						// 60000, while one saved 90 seconds ago is skipped; if several folders
						// qualify, each later move replaces the earlier one.
						Files.move(archive.toPath(), new File(this.app.getDataDir().getParentFile(),"Example App.ipa" ).toPath(), StandardCopyOption.REPLACE_EXISTING );
					}
				}
			}
		}
		folders.close();
		//Now grab the latest dSYMs
		FileUtils.copyDirectory(getLatestDsymDir(), new File(this.app.getDataDir().getParentFile(),"Example App.app.dSYM" ));

	}
	public static File getLatestDsymDir() throws Exception{
		long latestMtime = 0;
		Path latestDir = null;
		// Only looks in the archive folder named for the current date, so a missing folder makes
		// newDirectoryStream throw.
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		File archives = Pathutil.expanduser("~/Library/Developer/Xcode/Archives/"+date);
		DirectoryStream<Path> archiveList = Files.newDirectoryStream(archives.toPath());
		for ( Path archive : archiveList ){
			// Keeps the strictly newest entry, so on equal times the first one listed wins;
			// .DS_Store is skipped before it can be chosen.
			if ( archive.toFile().lastModified()>latestMtime){
				if (archive.getFileName().toString().equals(".DS_Store")) continue;
				latestMtime = archive.toFile().lastModified();
				latestDir = archive;
			}
		}
		archiveList.close();
		if (latestDir == null) throw new Exception ("no dir?");
		File output =  new File(latestDir.toFile(),"dSYMs/Example App.app.dSYM");
		if (output.exists() && output.isDirectory() ) return output;
		throw new Exception ("no dir?");
	}
	@Override
	public void run() {
		try{
			compileit();
		}catch(Exception e){
			SendMailTLS.mail("Sikuli Xcoder Failed:\n"+e.getLocalizedMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
}
