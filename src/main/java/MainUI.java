/*
 * A Swing window where the operator picks Create or Update mode and which steps to run. Either
 * Process button starts a SwingWorker that runs createApp or updateApp off the event thread. Both
 * methods take the all-digit folders on the Desktop in numeric order and build an AppData for
 * each. Each app is compiled by an Xcoder on its own thread while browser work for the same app
 * runs alongside. After join() the static buildFailed flag decides whether the app goes onto a
 * queue drained by an AppFinalizer thread. The volatile stop flag is checked after each folder, so
 * a stop takes effect once the current app finishes.
 */
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

import org.openqa.selenium.UnhandledAlertException;
import org.seleniumhq.jetty7.util.BlockingArrayQueue;

import os.path.Pathutil;

public class MainUI {
	

	private JFrame frmSharefaithUpdateriffic;
    private JLabel lblStatus;
    private JLabel lblStatusDetail;
    /**
     * One handler is shared by every build thread. It only sets the static buildFailed
     * flag, so it needs no state of its own.
     */
    private static XcodeExceptionHandler myXcodeErrorHandler = new XcodeExceptionHandler(); 
    /**
     * Written by the button listeners on the event thread and by the worker, and read by the
     * worker after each folder; volatile so the worker sees a click made mid-run.
     */
    private volatile boolean stop =false;
    private JCheckBox chckbxCreateAppId;
    private JCheckBox chckbxCreatePushCertificate;
    private JCheckBox chckbxCreateProvisioningProfiles;
    private JCheckBox chckbxAddToPushserve ;
    private JCheckBox chckbxCompileUploadApp ;
    private JCheckBox chckbxCreateOnItunesconnect;
    
    /**
     * Reset to false before each build and set by XcodeExceptionHandler on the build
     * thread. It is read only after join(), which makes that write visible here.
     */
    static boolean buildFailed;
	final static boolean SEND_FAILURE_MESSAGES = true;


	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					MainUI window = new MainUI();
					window.frmSharefaithUpdateriffic.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Create the application.
	 */
	public MainUI() {
		initialize();
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		
		frmSharefaithUpdateriffic = new JFrame();
		frmSharefaithUpdateriffic.setTitle("Appworks Updateriffic!");
		frmSharefaithUpdateriffic.setBounds(100, 100, 450, 300);
		frmSharefaithUpdateriffic.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// One growing column and five rows; the "cell 0 N" constraints below place each panel in
		// row N, top to bottom.
		frmSharefaithUpdateriffic.getContentPane().setLayout(new MigLayout("", "[438px,grow]", "[25px,grow][grow][grow][25px][]"));
		
		JPanel panel_4 = new JPanel();
		frmSharefaithUpdateriffic.getContentPane().add(panel_4, "cell 0 0,grow");
		panel_4.setLayout(new GridLayout(0, 2, 0, 0));

		// The group makes Create and Update mutually exclusive, and Create starts selected, so
		// rdbtnCreate.isSelected() being false means Update mode.
		ButtonGroup group = new ButtonGroup();

		JRadioButton rdbtnCreate = new JRadioButton("Create");
        group.add(rdbtnCreate);
		rdbtnCreate.setSelected(true);
		panel_4.add(rdbtnCreate);
		
		JRadioButton rdbtnUpdate = new JRadioButton("Update");
		panel_4.add(rdbtnUpdate);
		group.add(rdbtnUpdate);
		
		JPanel panel_1 = new JPanel();
		frmSharefaithUpdateriffic.getContentPane().add(panel_1, "cell 0 1,grow");
		panel_1.setLayout(new GridLayout(0, 1, 0, 0));
		
		JLabel lblNewappProcess = new JLabel("New-App Process");
		panel_1.add(lblNewappProcess);
		
		// These step checkboxes are read only by createApp; updateApp runs its fixed sequence
		// regardless of them.
		chckbxCreateAppId = new JCheckBox("Create App ID");
		chckbxCreateAppId.setSelected(true);
		panel_1.add(chckbxCreateAppId);
		
		chckbxCreatePushCertificate = new JCheckBox("Create Push Certificate");
		chckbxCreatePushCertificate.setSelected(true);
		panel_1.add(chckbxCreatePushCertificate);
		
		chckbxAddToPushserve = new JCheckBox("Add to PushServe");
		chckbxAddToPushserve.setSelected(true);
		panel_1.add(chckbxAddToPushserve);
		
		chckbxCreateProvisioningProfiles = new JCheckBox("Create Provisioning Profiles");
		chckbxCreateProvisioningProfiles.setSelected(true);
		panel_1.add(chckbxCreateProvisioningProfiles);
		
		JPanel panel_2 = new JPanel();
		panel_1.add(panel_2);
		panel_2.setLayout(new GridLayout(0, 2, 0, 0));
		
		
		chckbxCompileUploadApp = new JCheckBox("Compile, upload app");
		chckbxCompileUploadApp.setSelected(true);
		panel_2.add(chckbxCompileUploadApp);
		
		chckbxCreateOnItunesconnect = new JCheckBox("Create on iTunes-Connect");
		chckbxCreateOnItunesconnect.setSelected(true);
		panel_2.add(chckbxCreateOnItunesconnect);
		
		JPanel panel_5 = new JPanel();
		frmSharefaithUpdateriffic.getContentPane().add(panel_5, "cell 0 2,grow");
		
		JPanel panel = new JPanel();
		frmSharefaithUpdateriffic.getContentPane().add(panel, "flowy,cell 0 3,grow");

		final JButton btnProcessOne = new JButton("Process One");
		panel.add(btnProcessOne);
		
		final JButton btnProcessAll = new JButton("Process All");
		panel.add(btnProcessAll);
		
		JButton btnStopAfterCurrent = new JButton("STOP after current");
		btnStopAfterCurrent.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
					stop = true;
			}
		});
		panel.add(btnStopAfterCurrent);
		
		btnProcessAll.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent arg0) {
				// Hiding both Process buttons keeps a second worker from starting while this run
				// owns the shared stop and buildFailed flags.
				btnProcessOne.setVisible(false);
				btnProcessAll.setVisible(false);
				
				// The browser and build work can take a long time, so it runs here rather than on
				// the event thread; an IOException from listing the Desktop is only printed.
				SwingWorker sw = new SwingWorker(){

					@Override
					public Object doInBackground() {
						
						try {
						if (rdbtnCreate.isSelected()){
							createApp();
						}else{
							updateApp();
						}
						
						} catch (IOException e) {
							e.printStackTrace();
						}

						return null;
					}

				};
				sw.execute();

			
			}});
		
		btnProcessOne.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				btnProcessOne.setVisible(false);
				btnProcessAll.setVisible(false);
				btnStopAfterCurrent.setVisible(false);

				// Setting stop before the run makes the loop break after its first folder; the
				// STOP button is hidden because it would add nothing.
				stop = true;
				SwingWorker sw = new SwingWorker(){

					@Override
					public Object doInBackground() {

						try {
						if (rdbtnCreate.isSelected()){
							createApp();
						}else{
							updateApp();
						}
						} catch (IOException e) {
							e.printStackTrace();
						}

						return null;
					}

				};
				sw.execute();
		

			}
		});
		JPanel panel_3 = new JPanel();
		frmSharefaithUpdateriffic.getContentPane().add(panel_3, "cell 0 4,grow");
		panel_3.setLayout(new GridLayout(0, 1, 0, 0));
		
		lblStatus = new JLabel("Not Started");
		lblStatus.setFont(new Font("Dialog", Font.BOLD, 20));
		panel_3.add(lblStatus);
		
		lblStatusDetail = new JLabel("");
		panel_3.add(lblStatusDetail);
	}

	/**
	 * Lists the expanded ~/Desktop and keeps entries whose names are all digits, sorted as
	 * integers. For names "12", "3" and "100" the result is 3, 12, 100, where a string sort would
	 * give 100, 12, 3.
	 */
	private ArrayList<File> getAppDirs() throws IOException{
		String datapath = "~/Desktop/";
		ArrayList<File> filesInOrder = new ArrayList<File>();
        DirectoryStream<Path>directory =  Files.newDirectoryStream(Pathutil.expanduser(datapath).toPath());
        
        // If the previous build's IPA is still on the Desktop, the method sets stop and returns an
        // empty list, so the caller's loop runs zero times. The stream is closed on this path as
        // well as the normal one.
        if (new File(Pathutil.expanduser(datapath), "Sharefaith ChurchApp.ipa").exists()){
        	System.err.println("IPA for previous build already on desktop.");
        	lblStatus.setText("IPA for previous build already on desktop.");
        	stop = true;
        	directory.close();
        	return new ArrayList<File>();
        }
        
        for(Path entry : directory ){
        	if (entry.getFileName().toString().matches("^\\d+$")){ //Only capture the ID-named folders
        		filesInOrder.add(entry.toFile());
        	}
        }
        directory.close();
        Collections.sort(filesInOrder, new Comparator<File>() {
        	   // Integer.valueOf throws NumberFormatException for a digit-only name beyond int
        	   // range, and that exception escapes the sort unchecked.
        	   public int compare(File o1, File o2) {
        	       return Integer.valueOf(o1.getName())-Integer.valueOf(o2.getName());
        	   }
        	});
        return filesInOrder;
	}
		
	
	/**
	 * For each folder, updateApp looks the app up, then starts the Xcoder build thread while
	 * startNewVersion fills in version details in the browser at the same time. After join, a
	 * successful build is queued for the finalizer and recorded; a failed one is mailed. Most
	 * exceptions are mailed and the loop moves on.
	 */
	private void updateApp() throws IOException{
		ArrayList<File> filesInOrder =getAppDirs();
		
        iTunesConnectInterface itunes = new iTunesConnectInterface();
        BlockingArrayQueue<AppData> readyQueue = new BlockingArrayQueue<AppData>();
        
        try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
        // The finalizer gets its own iTunesConnectInterface, separate from itunes, so it can
        // submit queued apps while this loop drives the next one; put() below hands each app over.
        new Thread(new AppFinalizer(new iTunesConnectInterface(), readyQueue)).start();
        
        for (File item : filesInOrder) {
        	try{
            // Timings are logged per named phase. "Xcode" is ended only after join, so it covers
            // the whole parallel build, including the overlap with "Info-fill-in".
            SmartTimer timer = new SmartTimer(new File("UpdateTimings.log"));
        	AppData app = new AppData(item);
        	lblStatus.setText("Running..." + item.toString());
        	lblStatusDetail.setText(app.toString());
        	System.out.println("Starting " + item.getName());
        	System.out.println(app.toString());
        	
            timer.start("Find-app");
            itunes.findApp(app.getId());
            timer.end("Find-app");
            // This is reset before the thread starts because the handler can set the flag at any
            // moment after start().
            buildFailed = false;
            
            
            Thread buildParallel = new Thread(new Xcoder(app));
            buildParallel.setUncaughtExceptionHandler(myXcodeErrorHandler); //To catch build errors
            timer.start("Xcode");
            buildParallel.start();

            try{
                timer.start("Info-fill-in");
                itunes.startNewVersion(app);
                timer.end("Info-fill-in");
            }finally{
                // The join in finally waits for the build even when startNewVersion throws, so no
                // two builds overlap and the next reset of buildFailed never races a running
                // build.
                buildParallel.join();                
            }
            timer.end("Xcode");

            if (!buildFailed){
                readyQueue.put(app);    
                AppserveRecorder.recordReadyUploaded(app.getId());
            } else {
                SendMailTLS.mail("The app didn't fully comple/submit! : " + app.toString());
            }
            
        } catch (UnhandledAlertException e){
	        lblStatus.setText("iTunes-Update UnhandledAlertException Error:"+ e.getMessage() + "\n" );
	        SendMailTLS.mail("iTunes-Update UnhandledAlertException Error:"+ e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
	        e.printStackTrace();
	        System.out.println("Whatever happened, a human should look at this so it doesn't blindly bring up a ton of Sikulis and Xcodes");
	        stop = true;
	        return;
        }
        catch (Exception e){
        	SendMailTLS.mail("General iTunes-Update Error, continuing:" + e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
        	e.printStackTrace();
            e.printStackTrace();
    	}

        	if (stop){break;}
        }
        System.out.println("Finished.....");
        if (stop){
        	lblStatus.setText("STOPPED... (May still have final-submit in queue, see Firefox Window)");
        }else{
        	lblStatus.setText("Finished! (May still have final-submit in queue, see Firefox Window)");
        }


	}
	/**
	 * For each folder, createApp runs the checked developer-portal steps, then optionally builds
	 * in parallel with app creation through iTunesConnectInterface. Unlike updateApp, any
	 * exception reaches the outer catch, which ends the whole run and mails the error.
	 */
	private void createApp() {
		// This is declared outside the try so the catch can name the app that was being processed
		// when the failure happened.
		AppData appData = null;
		try{
		ArrayList<File> filesInOrder =getAppDirs();
        iTunesConnectInterface itunes = new iTunesConnectInterface();
        BlockingArrayQueue<AppData> readyQueue = new BlockingArrayQueue<AppData>();

        try {
			Thread.sleep(2000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
        
        new Thread(new AppFinalizer(new iTunesConnectInterface(), readyQueue)).start();

        for (File item : filesInOrder) {
        	appData = new AppData(item);
        	lblStatusDetail.setText(appData.toString());
        	appData.noBinOnly();
        	iTunesDeveloperInterface devinterface = new iTunesDeveloperInterface(appData);

        	System.out.println(appData.toString());

        	try{
        	if (chckbxCreateAppId.isSelected()){
        		lblStatus.setText("CreateAppID " + item.toString());
                devinterface.createAppID();        		
        	}
        	if (chckbxCreatePushCertificate.isSelected()){
        		lblStatus.setText("CreatePushCert " + item.toString());
        		devinterface.createPushCert();
        	}
        	// Reuses the developer interface's browser, so this step has to come before close()
        	// below.
        	if (chckbxAddToPushserve.isSelected()){
        		lblStatus.setText("Add-pushserve " + item.toString());
        		PushServeInterface pushServ = new PushServeInterface(devinterface.browser);
        		pushServ.pushserveLogin();
        		pushServ.addIOSApp(appData);
        	}
        	if (chckbxCreateProvisioningProfiles.isSelected()){
        		lblStatus.setText("Provisioning-profiles " + item.toString());
        		devinterface.createProvisioningProfiles();
        	}
        	}finally{
        		// The developer interface is closed even when one of the steps throws; the
        		// exception still propagates to the outer catch afterwards.
        		devinterface.close();        		
        	}
        	lblStatus.setText("Compile/submit " + item.toString());

            
            buildFailed = false;
            Thread buildParallel = new Thread(new Xcoder(appData));
            buildParallel.setUncaughtExceptionHandler(myXcodeErrorHandler);

            // When unchecked, the thread is created but never started, and the app is not queued
            // for finalizing. The later join is guarded by the same checkbox.
            if (chckbxCompileUploadApp.isSelected()){
                buildParallel.start();            	
            }
            
            if (chckbxCreateOnItunesconnect.isSelected()){
                itunes.createNewApp(appData);
            }        
            
            if (chckbxCompileUploadApp.isSelected()){
                buildParallel.join();
                // A failed build is turned into an exception so the outer catch mails it and stops
                // processing the remaining folders.
                if (buildFailed){
                	throw new Exception("Build failed");
                }
                readyQueue.put(appData);                	
            }
            System.out.println("Finished " +item.getAbsolutePath());
    		if (stop){break;}
        }
        if (stop){
        	lblStatus.setText("STOPPED");
        }else{
        	lblStatus.setText("Finished!");        	
        }
		}catch (Exception e) {
			if (appData != null){
			SendMailTLS.mail("New-App exception for:\n" +appData.toString()+ "\n Exception:\n\n" + e.getLocalizedMessage());				}
			else{
				SendMailTLS.mail("New-App exception:\n" +e.getLocalizedMessage());				
			}
			e.printStackTrace();
		}

	}

    /**
     * Marks the current build as failed; the exception itself is discarded.
     */
    private static class XcodeExceptionHandler implements Thread.UncaughtExceptionHandler{
        /**
         * This runs on the dying build thread; the flag it sets is seen by the loop after that
         * thread's join.
         */
        public void uncaughtException(Thread t, Throwable e) {
        	buildFailed = true;
        }
    }
}
