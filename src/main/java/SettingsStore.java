import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Keeps numbered records in the RMS record store of the given name, so they outlive a restart.
 */
public final class SettingsStore {

    private String name;

    public SettingsStore(String name) {
        this.name = name;
    }

    /**
     * Returns null when the record does not exist or the store cannot be read.
     */
    public byte[] readRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                return store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }

    public void writeRecord(int id, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                store.setRecord(id, data, 0, data.length);
            } catch (InvalidRecordIDException ex) {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }
}
