/*
 * Holds one piece of content either in memory or in an object store chosen by the daemon, and
 * counts how many users hold it. Callers pair getRef with relRef; when the last reference is
 * released, in-memory data is dropped and its size is returned to memReleasor. toDisk and toMemory
 * move the content between the two homes, switching whether membuf or datastore and id holds it.
 */
package com.ibm.webos.daemon;

import java.io.IOException;

public abstract class BaseContent {

    public static final boolean debug = false;
    protected Object membuf = null;

    protected int size = -1;
    protected ObjectStoreInterface datastore;
    protected Object id;
    private int ref = 0;
    public MemoryReleaseInterface memReleasor;

    public BaseContent(String cacheref, Object data, int size) {
        this.size = size;

        // A null store means the data stays in membuf; otherwise only the key returned by put is
        // kept.
        datastore = Daemon.theDaemon.getObjectStoreFromID(cacheref, this);
        if (datastore == null) {
            membuf = data;
        } else {
            id = datastore.put(data);
        }
    }

    synchronized public void getRef() {
        ref++;
    }

    protected void debugGetRef() {
        System.out.println(this.getIDS() + ": getRef() size(" + this.getExpectedSize() + ") ref(" + ref + ")");
    }

    synchronized public void relRef() {
        // Releasing more references than were taken throws instead of letting the count go
        // negative.
        if (ref < 1) {
            throw new IllegalStateException("BaseContent::relRef() ref=" + ref);
        }
        ref--;
        // Reaching zero, for example after getRef twice and relRef twice, frees the in-memory
        // copy.
        if (ref == 0) {
            releaseResources();
        }
    }

    synchronized protected void releaseResources() {
        // Only in-memory content is released here; stored content stays in the datastore.
        if (datastore == null) {
            membuf = null;

            if (memReleasor != null) {
                memReleasor.relMem(getExpectedSize());
            }
            memReleasor = null;
        }
    }

    protected void debugRelRef() {
        System.out.println(this.getIDS() + ": relRef() size(" + this.getExpectedSize() + ") ref(" + ref + ")");

    }

    /**
     * A memReleasor still set at collection means its memory was never handed back through
     * releaseResources or toDisk, so it is logged.
     */
    protected void finalize() {
        if (memReleasor != null) {
            Daemon.log.message(4L, this.getClass().getName(),
                               "Error", "Content01", null);
            Daemon.log.text(2052L, this.getClass().getName(),
                            "Error", "ID={0},contentType={1},size={2},ref={3}",
                            new Object[]{memReleasor.getID(),
                                         "N/A",
                                         Integer.toString(this.getExpectedSize()),
                                         Integer.toString(ref)});
        }
    }

    protected String getIDS() {
        if (membuf != null) {
            if (membuf instanceof byte[]) {
                return "MEM";
            } else {
                return "OBJ";
            }
        } else {
            return (id.toString());
        }
    }

    public int getExpectedSize() {
        return size;
    }

    abstract public byte[] getBytes() throws IOException;

    synchronized public void toMemory() {
        // Content returns to memory only if the store agrees; clearing datastore lets
        // releaseResources free it later.
        if (membuf == null && datastore.toMemory(this)) {
            membuf = datastore.get(id);
            datastore = null;
            id = null;
        }
    }

    synchronized public void toDisk(String cacheref) {
        // Content that is already stored or empty is left alone.
        if (membuf == null || this.getExpectedSize() == 0) {
            return;
        }

        datastore = Daemon.theDaemon.getObjectStoreFromID(cacheref, this);

        // With no store available, the content simply stays in memory.
        if (datastore != null) {
            id = datastore.put(membuf);
            if (memReleasor != null) {
                memReleasor.relMem(getExpectedSize());
            }
            memReleasor = null;
            membuf = null;
        }
    }
}
