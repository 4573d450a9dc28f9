package com.ibm.webos.daemon;

import java.io.IOException;

/**
 * Wrapper around data that gives it the hooks to save it out to
 * an ObjectStore when necessary.
 * This is for internal use within Daedalus and not visible externally.
 *
 */
public abstract class BaseContent
{

    /**
     * Debug flag for reference counting; normally false.
     */
    public final static boolean debug = false;

    /**
     * Store the buffer as the "buffer" until toDisk() moves it to an ObjectStore.
     */
    protected Object membuf = null;

    /**
     * The size of this Content.
     * This could be -1 if unknown.
     */
    protected int size = -1;

    // The key of this content in its ObjectStore, if stored at one.
    protected Object id;

    // The ObjectStore where this content is stored, if stored at one.
    protected ObjectStoreInterface datastore;

    // Number of callers currently holding a reference to this data.
    private int ref = 0;

    /** Notified when the in-memory buffer is released. */
    public MemoryReleaseInterface memReleasor;

    /**
     * If an ObjectStore exists for ident, the buffer goes there at once and membuf stays null.
     * Otherwise the data stays in memory. size may be -1.
     */
    public BaseContent(String ident, Object buf, int size)
    {
        this.size = size;
        datastore = Daemon.theDaemon.getObjectStoreFromID(ident, this);
        if (datastore == null)
        {
            // Keep in memory.
            membuf = buf;
        }
        else
        {
            id = datastore.put(buf);
        }
    }

    /**
     * Tell the BaseContent object that a caller is going to hold onto the content.
     * getRef() should always come before its matching relRef().
     */
    public synchronized void getRef()
    {
        ref++;
    }

    protected void debugGetRef()
    {
        System.out.println(getIDS() + ": getRef() size("
                               + getExpectedSize() + ") ref(" + ref + ")");
    }

    /**
     * Tell the BaseContent object that a caller has finished holding data.
     * When the last reference is released, the in-memory copy is discarded.
     * getRef() should always come before its matching relRef().
     */
    public synchronized void relRef()
    {
        // An unmatched relRef throws instead of letting the count go negative.
        if (ref < 1)
            throw new IllegalStateException("BaseContent::relRef() ref=" + ref);
        ref--;
        // Resources are released only when the last holder lets go.
        if (ref == 0)
            releaseResources();
    }

    protected synchronized void releaseResources()
    {
        // Only in-memory data is discarded. Stored content keeps its store entry. memReleasor is
        // credited once and then cleared so memory is not returned twice.
        if (datastore == null)
        {
            // Discard the memory copy.
            membuf = null;
            if (memReleasor != null)
                memReleasor.relMem(getExpectedSize());
            memReleasor = null;
        }
    }

    protected void debugRelRef()
    {
        System.out.println(getIDS() + ": relRef() size(" +
                               getExpectedSize() + ") ref(" + ref + ")");
    }

    protected void finalize()
    {
        // A memReleasor that is still set means the memory was never handed back by relRef or
        // toDisk, so this is logged as an error.
        if (memReleasor!= null)
        {
            Daemon.log.message(4L,
                               getClass().getName(),
                               "Error",
                               "Content01",
                               null);
            Daemon.log.text(2052L,
                            getClass().getName(),
                            "Error",
                            "ID={0},contentType={1},size={2},ref={3}",
                            new Object[] { memReleasor.getID(),
                                           "N/A",
                                           Integer.toString(getExpectedSize()),
                                           Integer.toString(ref) });
        }
    }

    protected String getIDS()
    {
        if (membuf != null)
        {
            if (membuf instanceof byte[])
                return "MEM";
            return "OBJ";
        }
        return id.toString();
    }

    /**
     * Return the expected size of this Content object.
     * @return The size value given at construction, which may be -1
     * if unknown.
     */
    public int getExpectedSize()
    {
        return size;
    }

    /**
     * Get an array of bytes for this BaseContent object.
     * @return the array of bytes.
     */
    abstract public byte[] getBytes()
        throws IOException;

    /**
     * Bring the data back into memory from its ObjectStore,
     * if the store allows it.
     */
    public synchronized void toMemory()
    {
        if (membuf == null)
        {
            // The store decides whether to give the data back. When it does, the content leaves
            // the store entirely.
            if (datastore.toMemory(this))
            {
                membuf = datastore.get(id);
                datastore = null;
                id = null;
            }
        }
    }

    /**
     * Move any in-memory data of nonzero size into the ObjectStore
     * for the given identifier, releasing the memory buffer.
     */
    public synchronized void toDisk(String ident)
    {
        // Zero-size content is never moved, but content of unknown size (-1) is. If there is no
        // store for ident, the data stays in memory.
        if (membuf != null && getExpectedSize() != 0)
        {
            datastore = Daemon.theDaemon.getObjectStoreFromID(ident, this);
            if (datastore != null)
            {
                id = datastore.put(membuf);
                // The releasor is credited with the expected size, which may be -1.
                if (memReleasor != null)
                    memReleasor.relMem(getExpectedSize());
                memReleasor = null;
                membuf = null;
            }
        }
    }
}
