/*
 * Reads typed values from record 1 of an existing record store. The constructor loads that whole
 * record into an in-memory stream, and the read methods take values in the order they were
 * written. close releases the stream and then the store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class DataReader {
	public RecordStore store;
    public DataInputStream input;
    
    public DataReader(final String name) throws Exception {
        // With false, a missing store throws instead of being created.
        this.store = RecordStore.openRecordStore(name, false);
        this.input = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(1)));
    }
    
    final public void close() throws Exception {
        this.input.close();
        this.store.closeRecordStore();
    }
    
    final public boolean readBoolean() throws IOException {
        return this.input.readBoolean();
    }
    
    final public int readInt() throws IOException {
        return this.input.readInt();
    }
    
    final public short readShort() throws IOException {
        return this.input.readShort();
    }
    
    /**
     * Expects a two-byte length prefix followed by modified UTF-8.
     */
    final public String readString() throws IOException {
        return this.input.readUTF();
    }
}
