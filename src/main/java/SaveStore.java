import javax.microedition.rms.RecordStore;

/**
 * The game's record store. Records are addressed by fixed ids: 1 volume, 2 progress, 3..16 the
 * rankings of level ids 0..13, 17 the last level's save.
 */
public final class SaveStore {
  private RecordStore store;

  /**
   * Opens the record store of that name, creating it when it does not exist.
   */
  public SaveStore(String name) {
    try {
      store = RecordStore.openRecordStore(name, true);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Returns record id, or null when there is none or it is empty.
   */
  public byte[] read(int id) {
    try {
      return store.getRecord(id);
    } catch (Exception ex) {
      return null;
    }
  }

  /**
   * Sets record id to data. Empty records are added first until id exists.
   */
  public void write(int id, byte[] data) {
    try {
      while (store.getNextRecordID() <= id) {
        store.addRecord(null, 0, 0);
      }

      store.setRecord(id, data, 0, data.length);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
