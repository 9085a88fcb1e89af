/*
 * Drives the batch upload of numbered app folders to the stores. main lists the all-digit folders
 * under ~/Desktop/incoming_android, sorts them numerically and hands them to googleUpdateRunner;
 * the other runners take the same sorted list. The iTunes runners start an Xcoder build thread for
 * each app while the browser fills in store details, then join it. The static buildFailed flag is
 * shared between that thread's exception handler and the loop that reads it. Builds that succeed
 * are queued for an AppFinalizer thread to publish.
 */
import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.openqa.selenium.UnhandledAlertException;
import org.seleniumhq.jetty7.util.BlockingArrayQueue;

import os.path.Pathutil;

public class AppsRunner {
	/**
	 * One handler instance serves every build thread; its only effect is setting buildFailed.
	 */
	private static XcodeExceptionHandler myXcodeErrorHandler = new XcodeExceptionHandler();
	
	
	
	
	/**
	 * Reset to false before each build thread starts and read only after join(), which makes the
	 * handler's write visible to the calling thread.
	 */
	static boolean buildFailed;
	static final boolean SEND_FAILURE_MESSAGES = false;
	public static void main(String[] args) throws Exception {
		String datapath = "~/Desktop/incoming_android";

		ArrayList<File> filesInOrder = new ArrayList<File>();
		final DirectoryStream<Path> directory = Files.newDirectoryStream(Pathutil.expanduser(datapath).toPath());
		
		// A leftover IPA makes the run stop with exit status 1 before any folder is processed.
		if(new File(Pathutil.expanduser(datapath), "Sharefaith ChurchApp.ipa").exists()){
			System.err.println("IPA for previous build already on desktop.");
			System.exit(1);
		}

		for(final Path entry : directory){
			// Only all-digit names are kept, matching the integer parse AppData does on the folder
			// name.
			if(entry.getFileName().toString().matches("^\\d+$")){
				filesInOrder.add(entry.toFile());
			}
		}
		Collections.sort(filesInOrder, new Comparator<File>(){
			@Override
			public int compare(File o1, File o2) {
				// Compares numerically, so "9" sorts before "10" (9 - 10 = -1), unlike string
				// order.
				return Integer.valueOf(o1.getName())-Integer.valueOf(o2.getName());
			}
		});
		googleUpdateRunner(filesInOrder);
	}
	/**
	 * The whole loop sits in one try, so the first folder that throws stops all folders after it.
	 */
	public static void googleNewAppRunner(ArrayList<File> filesInOrder){
		try {
			GoogleConnectInterface google = new GoogleConnectInterface();
			for(File item : filesInOrder){
				AppData appData = new AppData(item);
				System.out.println("********************************** Starting addition of "+item.getName());
				System.out.println(appData.toString());
				google.addApp(appData);
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void googleUpdateRunner(ArrayList<File> filesInOrder){
		try {
			GoogleConnectInterface google = new GoogleConnectInterface();
			
			for(File item : filesInOrder){
				AppData app = new AppData(item);
				// Cleared before each app and checked after replacePublishedApk; while it stays
				// false, the listing data is replaced as well.
				google.binaryOnly = false;
				System.out.println("********************************** Starting update for "+item.getName());
				System.out.println(app.toString());
				
				google.findApp(app.getAndroID());
				google.makeAdsSelection(app);
				google.replacePublishedApk(app);
				if(!google.binaryOnly){
					google.replaceData(app);
				}
				google.sleep(1000);
				google.finalPublish();
				System.out.println("yay");
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("Finished.....");
	}
	/**
	 * Each folder has its own try, so a failure is mailed and the next folder is tried, except an
	 * UnhandledAlertException, which ends the process. The finalizer gets its own
	 * iTunesConnectInterface, separate from the one this loop drives.
	 */
	public static void itunesUpdateRunner(ArrayList<File> filesInOrder){
		iTunesConnectInterface itunes = new iTunesConnectInterface();
		BlockingArrayQueue<AppData> readyQueue = new BlockingArrayQueue<AppData>();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		new Thread(new AppFinalizer(new iTunesConnectInterface(), readyQueue)).start();
		for(File item : filesInOrder){
			try {

				// A new timer per folder, writing to UpdateTimings.log.
				SmartTimer timer = new SmartTimer(new File("UpdateTimings.log"));
				AppData app = new AppData(item);
				System.out.println("Starting "+item.getName());
				System.out.println(app.toString());
				
				timer.start("Find-app");
				itunes.findApp(app.getId());
				timer.end("Find-app");
				buildFailed = false;
				// The build runs in parallel with filling in the new version; the finally block
				// joins it even if the form step throws, so the "Xcode" timing covers both.
				Thread buildParallel = new Thread(new Xcoder(app));
				 
				buildParallel.setUncaughtExceptionHandler(myXcodeErrorHandler);
				timer.start("Xcode");
				buildParallel.start();
				try{
					timer.start("Info-fill-in");
					itunes.startNewVersion(app);
					timer.end("Info-fill-in");
				}finally{
					buildParallel.join();
				}
				timer.end("Xcode");
				
				// Only builds whose thread finished without an uncaught exception are queued for
				// publishing and recorded as uploaded.
				if(!buildFailed){
					readyQueue.put(app);
					AppserveRecorder.recordReadyUploaded(app.getId());
				}else{
					SendMailTLS.mail("The app didn't fully comple/submit! : "+app.toString());
				}
			}catch(UnhandledAlertException e){
				SendMailTLS.mail("iTunes-Update UnhandledAlertException Error:"+e.getMessage()+"\n"+Arrays.toString(e.getStackTrace()));
				e.printStackTrace();
				System.out.println("Whatever happened, a human should look at this so it doesn't "
						+ "blindly bring up a ton of Sikulis and Xcodes");
				System.exit(1);
			}catch (Exception e) {
				SendMailTLS.mail("General iTunes-Update Error, continuing:"+e.getMessage()+"\n"+Arrays.toString(e.getStackTrace()));
				e.printStackTrace();
				e.printStackTrace();
			}
		}
		System.out.println("Finished.....");
	}
	/**
	 * One outer try covers all folders, so the first exception stops the batch; the mail includes
	 * the app's details when its AppData was already built.
	 */
	public static void itunesNewAppRunner(ArrayList<File> filesInOrder){
		AppData appData = null;
		try {
			iTunesConnectInterface itunes = new iTunesConnectInterface();
			BlockingArrayQueue<AppData> readyQueue = new BlockingArrayQueue<AppData>();
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			new Thread(new AppFinalizer(new iTunesConnectInterface(), readyQueue)).start();
			for(File item : filesInOrder){
				appData = new AppData(item);
				appData.noBinOnly();
				iTunesDeveloperInterface devinterface = new iTunesDeveloperInterface(appData);
				System.out.println(appData.toString());
	
				try{
					devinterface.createAppID();
					devinterface.createPushCert();
					// The push-service step reuses the developer interface's browser, so it has to
					// run before that interface is closed.
					PushServeInterface pushServ = new PushServeInterface(devinterface.browser);
					pushServ.pushserveLogin();
					pushServ.addIOSApp(appData);
					devinterface.createProvisioningProfiles();
				}finally{
			        devinterface.close();
				}

				buildFailed = false;
				Thread buildParallel = new Thread(new Xcoder(appData));
				buildParallel.setUncaughtExceptionHandler(myXcodeErrorHandler);
				buildParallel.start();
				itunes.createNewApp(appData);
				buildParallel.join();
				// A failed build is turned into an exception here, so the app is not queued and
				// the batch stops.
				if(buildFailed){
					throw new Exception("Build failed");
				}
				readyQueue.put(appData);
				System.out.println("Finished "+item.getAbsolutePath());
			}
		} catch (Exception e) {
			if(appData != null){
				SendMailTLS.mail("New-App exception for:\n"+appData.toString()+" exception:\n\n"+e.getLocalizedMessage());
			}else{
				SendMailTLS.mail("New-App exception:\n"+e.getLocalizedMessage());
			}
			e.printStackTrace();
		}
	}
	private static class XcodeExceptionHandler implements Thread.UncaughtExceptionHandler{
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			// Only records the failure; the thrown exception itself is dropped.
			buildFailed = true;
		}
	}
}
