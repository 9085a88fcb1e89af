/*
 * Renews push certificates for backed-up apps, oldest first. Each subfolder of ~/Desktop/backup
 * becomes an AppBackupData, and folders whose constructor throws IOException are printed and
 * skipped. After listing the sorted apps, it reads a count from standard input and renews that
 * many from the top of the list. Each renewal uses its own developer-site session.
 */
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

import os.path.Pathutil;

public class CertRenewRunner {

	public static void main(String[] args) throws Exception {
		ArrayList<AppBackupData> apps = new ArrayList<AppBackupData>();
		final DirectoryStream<Path> directory = Files.newDirectoryStream(Pathutil.expanduser("~/Desktop/backup").toPath());
		
		for(final Path appbackup : directory){
			if(appbackup.toFile().isDirectory()){
				try{
					apps.add(new AppBackupData(appbackup.toFile()));
				}catch(IOException e){
					System.err.println(appbackup.toFile().toString());
					e.printStackTrace();
				}
			}
			// Sorting runs after each entry, which leaves the same final order as one sort after
			// the loop.
			Collections.sort(apps);
		}
		directory.close();
		for(AppBackupData app : apps){
			System.out.println(app.toString());
		}
		System.out.println("\nNow renewing... old certs must be removed from keychain or it will export old ones.\n"
				+ "Quit Keychain now.\n");
		System.out.println("How many (starting at oldest, top) should be renewed?");
		Scanner in = new Scanner(System.in);
		// Input that is not an integer throws InputMismatchException before any renewal.
		int todo = in.nextInt();
		int requested = todo;
		for(AppBackupData app : apps){
			// Counts down before each renewal, so an input of 0 or less renews none, and an input
			// above the list size renews all of them.
			if(todo-- < 1){
				break;
			}
			System.out.println(app.toString());
			// A fresh interface per app, closed in the finally block even when the renewal throws.
			iTunesDeveloperInterface devBrowser = new iTunesDeveloperInterface(app);
			try{
				devBrowser.renewPushCert();
			}finally{
				devBrowser.close();
			}
		}
		// Prints the requested count, which can be larger than the number of apps renewed.
		System.out.println("\nCertificates.p12 created in the folders, for the "+requested+" oldest certs on record. ADD TO SNS!!");
	}
}
