/*
 * Finishes every app the server lists as build-ready: it opens each one, skips publishing when the
 * sidebar already shows a 1.7 version waiting, in review or ready for sale, otherwise publishes
 * 1.7.4 or falls back to 1.7.6, and then records the app as completed.
 */
import java.io.IOException;
import java.util.HashMap;

public class MainFinalizer {
	public static void main(String [] args) throws Exception{
		
		try{
			HashMap<Integer, String> apps = AppserveRecorder.getRecords(AppserveRecorder.STATUS_BUILD_READY);
			iTunesConnectInterface iTunes = new iTunesConnectInterface();
			
			for(Integer k:	apps.keySet()){
				System.out.println(k+":"+apps.get(k));
				iTunes.findApp(apps.get(k));
				String status = iTunes.q(iTunesConnectInterface.FIRSTIOSAPP_SIDEBAR).getText();
				
				// These are substring tests, so "1.7" also matches text such as "1.7.6" or "11.7".
				if((status.indexOf("1.7")>-1&&status.indexOf("Waiting ")>-1)
						||((status.indexOf("1.7")>-1&&status.indexOf("Ready for Sale")>-1))
						||(status.indexOf("1.7")>-1&&status.indexOf("In Review")>-1)){
					// Already ready... just record
				}else{
					try{
						iTunes.publishBuild("1.7.4");
					}catch(Exception e){
						iTunes.publishBuild("1.7.6");
					}
				}
				AppserveRecorder.recordBuildCompleted(apps.get(k));
			}
			System.out.println(apps.size()+" checked.");
		}catch(IOException e){
			e.printStackTrace();
		}
	}
}
