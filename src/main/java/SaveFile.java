/*
 * Loads and stores one raw byte array as record 1 of the record store "WAPONLINE-sanguo". A read
 * returns null when no record exists.
 */
import javax.microedition.rms.RecordStore;

/**
 * 存档的读取与写入
 */
public class SaveFile
{
    /**
     * 读取
     */
    public static final byte[] readSaveData() {
        byte[] data = null;
        try {
            RecordStore s = RecordStore.openRecordStore("WAPONLINE-sanguo", true);
            try {
                // Record 1 is the first record added to a new store. If it is missing, data stays
                // null.
                data = s.getRecord(1);
            } catch (Exception e) {
            }
            s.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    
    /**
     * 写入存档
     */
    public static final void writeSaveData(byte[] data) {
        // delete old data and create new record
        try {
            // Deleting the store resets record IDs, so the following addRecord gets ID 1, the ID
            // readSaveData reads.
            RecordStore.deleteRecordStore("WAPONLINE-sanguo");
            RecordStore s = RecordStore.openRecordStore("WAPONLINE-sanguo", true);
            s.addRecord(data, 0, data.length);
            s.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
