package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the billing info the carriers return, one record store per key.
 */
public final class BillingRecord {

	/**
	 * Writes info as the only record of the store named key. With replace false an existing
	 * record is kept.
	 */
	public final void record(String key, String info, boolean replace) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(key, true);
			byte[] data = info.getBytes("utf-8");
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else if (replace) {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			System.out.println("billing record failed");
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
