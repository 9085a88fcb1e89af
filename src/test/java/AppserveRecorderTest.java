/*
 * Records an id as uploaded and finds its row, then records it complete. The test expects that row
 * to move from one status list to the other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;

import org.junit.Test;

/** The appserve half of jobs 3 and 7: statuses recorded over https and read back. */
public class AppserveRecorderTest {
	@Test
	public void readsBackWhatWasRecorded() throws Exception {
		// nanoTime keeps the id unused by earlier runs against the same server.
		String id = "com.sharefaith.churchapp.roundtrip" + System.nanoTime();
		AppserveRecorder.recordReadyUploaded(id);
		HashMap<Integer, String> uploaded = AppserveRecorder.getRecords(AppserveRecorder.STATUS_BUILD_UPLOADED);
		Integer row = null;
		for (Integer k : uploaded.keySet()) {
			if (uploaded.get(k).equals(id)) {
				row = k;
			}
		}
		AppserveRecorder.recordBuildCompleted(id);
		assertEquals(id, AppserveRecorder.getRecords(AppserveRecorder.STATUS_BUILD_COMPLETE).get(row));
		assertFalse(AppserveRecorder.getRecords(AppserveRecorder.STATUS_BUILD_UPLOADED).containsValue(id));
	}
}
