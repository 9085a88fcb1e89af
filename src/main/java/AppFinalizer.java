/*
 * Runs on its own thread and publishes each finished build taken from a shared blocking queue. For
 * each AppData, publishBuild opens the app by id, publishes the build matching its short version,
 * then records completion. Any failure is mailed and the loop goes on to the next item.
 */
import java.util.Arrays;

import org.seleniumhq.jetty7.util.BlockingArrayQueue;

public class AppFinalizer implements Runnable{
	private iTunesConnectInterface iTunes;
	private BlockingArrayQueue<AppData> receiver;
	public AppFinalizer(iTunesConnectInterface iTunes, BlockingArrayQueue<AppData> receiver){
		this.iTunes = iTunes;
		this.receiver = receiver;
	}
	private void publishBuild(AppData data){
		try {
			iTunes.findApp(data.getId());
			iTunes.publishBuild(data.getShortVersion());
			AppserveRecorder.recordBuildCompleted(data.getId());
		} catch (Exception e) {
			SendMailTLS.mail("App Finalize Failed", "Failed to finish setup for"+data.toString()+"\nError:\n"+e.getMessage()+"\n"+Arrays.toString(e.getStackTrace()));
		}
	}
	@Override
	public void run() {
		AppData data;
		try {
			while(true){
				// take() blocks while the queue is empty; the loop ends only when the thread is
				// interrupted.
				while(!(data = receiver.take()).equals(null)){
					publishBuild(data);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}
	}
}
