package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one MIDP record store open, creating it when missing. Errors are printed and swallowed, so
 * callers need no try; a failed read gives null.
 */
public final class RecordStoreWrapper {
    private RecordStore store;

    /**
     * If opening fails, store stays null and every later call throws NullPointerException.
     */
    public RecordStoreWrapper(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ids are assigned in order, so the first record added to an empty store gets id 1.
     */
    public final void append(byte[] data, int offset, int length) {
        try {
            store.addRecord(data, offset, length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public final byte[] read(int id) {
        try {
            // Record ids start at 1. An unknown id throws InvalidRecordIDException, a
            // RecordStoreException, so the result is null.
            return store.getRecord(id);
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void write(int id, byte[] data, int offset, int length) {
        try {
            // The record must already exist. Otherwise the error is printed and nothing is
            // written.
            store.setRecord(id, data, offset, length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }
}
