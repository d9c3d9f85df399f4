/*
 * Buffers primitive values in memory through a data stream and, on flush, stores the bytes as one
 * record in a named record store. Callers write values in order, then call flush, which also
 * closes the store and the stream.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RecordWriter {
	public RecordStore store;
    public ByteArrayOutputStream buffer;
    public DataOutputStream output;
    /**
     * Set once the buffer has been written to the store; while true, flush skips the write and
     * only closes.
     */
    public boolean saved;
    
    /**
     * Opens the named record store, creating it if absent; any failure propagates to the caller.
     */
    public RecordWriter(final String name) throws Exception {
        this.buffer = new ByteArrayOutputStream();
        this.output = new DataOutputStream(this.buffer);
        this.store = RecordStore.openRecordStore(name, true);
    }
    
    final public void flush() throws Exception {
        if (!this.saved) {
            final byte[] data = this.buffer.toByteArray();
            // A non-empty store has record 1 overwritten; an empty store gets the data added as a
            // new record.
            if (this.store.getNumRecords() > 0) {
                this.store.setRecord(1, data, 0, data.length);
            }
            else {
                this.store.addRecord(data, 0, data.length);
            }
            this.saved = true;
        }
        this.store.closeRecordStore();
        this.output.close();
    }
    
    final public void writeBoolean(final boolean b) throws IOException {
        this.output.writeBoolean(b);
    }
    
    final public void writeInt(final int n) throws IOException {
        this.output.writeInt(n);
    }
    
    final public void writeShort(final int n) throws IOException {
        this.output.writeShort(n);
    }
    
    final public void writeUTF(final String s) throws IOException {
        this.output.writeUTF(s);
    }
}
