package com.ibm.webos.filemgr;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The file manager of HashtableOnDisk: it manages free storage in a file of
 * blocks. Unlike OldFileManager, a freed block is merged at once with the free
 * blocks on either side of it, and a request is served from the smallest free
 * block that fits (best fit), which is split when the rest is worth keeping.
 * <p>
 * On disk each block starts with a 4-byte size header, negative while
 * allocated and positive while free. The file header holds the magic at 0,
 * the tail pointer at 8 and the end of the cached free list at 16 (0 when
 * there is none); the first block starts at 24. The free list is cached past
 * the tail by cache_free_storage_info, as a count followed by (address, size)
 * pairs, and read back at the next open; without it the headers are walked.
 * CvtFm converts OldFileManager files, which carry another magic, into this
 * format.
 */
public class FileManager extends AbstractFileManager {

    private final static long MAGIC = 71753046;
    private final static long TAIL_DPTR = 8;
    private final static long CACHE_END = 16;
    private final static long DISK_NULL = 0;
    private final static long FIRST_TAIL = 24;
    private final static int HDR_SIZE = 4;
    private final static long FIRST_ALLOCATABLE_BYTE = FIRST_TAIL + HDR_SIZE;

    /** Block sizes are multiples of this. */
    private final static int GRAIN_SIZE = 8;
    /** A free remainder smaller than this stays with the allocated block. */
    private final static int MIN_SPLIT = 64;

    /** Free blocks: address to size. */
    private TreeMap free = new TreeMap();
    /** Free blocks: size to the set of their addresses. */
    private TreeMap bySize = new TreeMap();

    private long tail_ptr;
    private boolean readOnly;
    private boolean cache_on_disk;

    private long allocs;
    private long deallocs;
    private long merges;
    private long splits;
    private long tail_allocs;
    private int fast_startups;

    public FileManager(String name, boolean create, String access_s) throws IOException {
	super(name, create, access_s);
	readOnly = access_s.equals("r");
	if (length() == 0) {
	    if (readOnly) throw new FileManagerException("Attempt to open an empty file in read only mode");
	    tail_ptr = FIRST_TAIL;
	    seek(0);
	    writeLong(MAGIC);
	    writeLong(tail_ptr);
	    writeLong(DISK_NULL);
	    return;
	}
	seek(0);
	if (readLong() != MAGIC) throw new FileManagerException("File not valid (invalid magic string)");
	tail_ptr = readLong();
	long cache_end = readLong();
	if (cache_end == DISK_NULL) read_block_sizes_from_disk();
	else read_block_sizes_from_cache();
	// The cache lies past the tail, where the next tail allocation writes.
	if (!readOnly) {
	    seek(CACHE_END);
	    writeLong(DISK_NULL);
	}
    }

    public boolean isReadOnly() {
	return readOnly;
    }

    public long start() {
	return FIRST_ALLOCATABLE_BYTE;
    }

    private void read_block_sizes_from_cache() throws IOException {
	seek(tail_ptr);
	int count = readInt();
	for (int i = 0; i < count; i++) {
	    long address = readLong();
	    add_free(address, readInt());
	}
	fast_startups++;
    }

    /**
     * Walks the headers from the first block to the tail, merging runs of
     * free blocks. Free space that reaches the tail is given back to the tail.
     */
    private void read_block_sizes_from_disk() throws IOException {
	long addr = FIRST_TAIL;
	long run = -1; // start of the current run of free blocks
	while (addr < tail_ptr) {
	    seek(addr);
	    int size = readInt();
	    if (size == 0) throw new FileManagerException("Block of size 0 found at " + addr);
	    if (size > 0) {
		if (run < 0) run = addr;
	    } else {
		if (run >= 0) free_run(run, addr);
		run = -1;
		size = -size;
	    }
	    addr += size;
	}
	if (run >= 0) {
	    if (readOnly) add_free(run, (int)(tail_ptr - run));
	    else set_tail(run);
	}
    }

    private void free_run(long start, long end) throws IOException {
	if (!readOnly) write_header(start, (int)(end - start));
	add_free(start, (int)(end - start));
    }

    private void invalidate_cache() throws IOException {
	if (cache_on_disk) {
	    seek(CACHE_END);
	    writeLong(DISK_NULL);
	    cache_on_disk = false;
	}
    }

    private void write_header(long address, int size) throws IOException {
	seek(address);
	writeInt(size);
    }

    private void set_tail(long tail) throws IOException {
	tail_ptr = tail;
	seek(TAIL_DPTR);
	writeLong(tail_ptr);
    }

    private void add_free(long address, int size) {
	free.put(new Long(address), new Integer(size));
	Integer key = new Integer(size);
	TreeSet addrs = (TreeSet) bySize.get(key);
	if (addrs == null) {
	    addrs = new TreeSet();
	    bySize.put(key, addrs);
	}
	addrs.add(new Long(address));
    }

    private void remove_free(long address, int size) {
	free.remove(new Long(address));
	Integer key = new Integer(size);
	TreeSet addrs = (TreeSet) bySize.get(key);
	addrs.remove(new Long(address));
	if (addrs.isEmpty()) bySize.remove(key);
    }

    /**
     * Allocate a block in the file.
     * @param block_size the number of bytes in the target block
     * @return the long index of the allocated block.
     */
    public long allocate(int block_size) throws IOException {
	if (readOnly) throw new FileManagerException("Attempt to allocate in read only mode");
	if (block_size < 0) throw new FileManagerException("Attempt to allocate a block of negative size");
	invalidate_cache();
	allocs++;
	int total = block_size + HDR_SIZE;
	total = ((total + GRAIN_SIZE - 1) / GRAIN_SIZE) * GRAIN_SIZE;
	Map.Entry fit = bySize.ceilingEntry(new Integer(total));
	if (fit == null) {
	    tail_allocs++;
	    long address = tail_ptr;
	    write_header(address, -total);
	    set_tail(tail_ptr + total);
	    return address + HDR_SIZE;
	}
	int size = ((Integer) fit.getKey()).intValue();
	long address = ((Long) ((TreeSet) fit.getValue()).first()).longValue();
	remove_free(address, size);
	if (size - total >= MIN_SPLIT) {
	    splits++;
	    write_header(address + total, size - total);
	    add_free(address + total, size - total);
	    size = total;
	}
	write_header(address, -size);
	return address + HDR_SIZE;
    }

    /**
     * Allocate and set to 0 a block in the file.
     * @param block_size the number of bytes in the target block
     * @return the long index of the allocated block.
     */
    public long allocateAndClear(int block_size) throws FileManagerException, IOException, EOFException {
	long addr = allocate(block_size);
	seek(addr);
	write(new byte[block_size]);
	return addr;
    }

    /**
     * Deallocate a block in the file, merging it with the free blocks beside
     * it. A free block that ends at the tail is given back to the tail.
     * @param old_address the address of the block to be deallocated.
     */
    public void deallocate(long old_address) throws IOException {
	if (readOnly) throw new FileManagerException("Attempt to deallocate in read only mode");
	long address = old_address - HDR_SIZE;
	if (address < FIRST_TAIL || address >= tail_ptr)
	    throw new FileManagerException("Illegal block address passed to deallocate");
	seek(address);
	int size = readInt();
	if (size >= 0) throw new FileManagerException("Attempt to deallocate block with illegal size");
	invalidate_cache();
	deallocs++;
	size = -size;
	Integer next = (Integer) free.get(new Long(address + size));
	if (next != null) {
	    merges++;
	    remove_free(address + size, next.intValue());
	    size += next.intValue();
	}
	Map.Entry prev = free.lowerEntry(new Long(address));
	if (prev != null) {
	    long prev_address = ((Long) prev.getKey()).longValue();
	    int prev_size = ((Integer) prev.getValue()).intValue();
	    if (prev_address + prev_size == address) {
		merges++;
		remove_free(prev_address, prev_size);
		address = prev_address;
		size += prev_size;
	    }
	}
	if (address + size == tail_ptr) {
	    set_tail(address);
	} else {
	    write_header(address, size);
	    add_free(address, size);
	}
    }

    /**
     * Free blocks are merged as they are freed, so this only rebuilds the
     * free lists from the headers on disk.
     */
    public void coalesce() throws IOException {
	if (readOnly) throw new FileManagerException("Attempt to coalesce in read only mode");
	invalidate_cache();
	free.clear();
	bySize.clear();
	read_block_sizes_from_disk();
    }

    /**
     * Write the free list kept in memory past the tail of the file, to be
     * read back at the next open.
     */
    public void cache_free_storage_info() throws IOException {
	if (readOnly) throw new FileManagerException("Attempt to cache free storage information in read only mode");
	seek(tail_ptr);
	writeInt(free.size());
	for (Iterator it = free.entrySet().iterator(); it.hasNext(); ) {
	    Map.Entry e = (Map.Entry) it.next();
	    writeLong(((Long) e.getKey()).longValue());
	    writeInt(((Integer) e.getValue()).intValue());
	}
	long cache_end = getFilePointer();
	seek(CACHE_END);
	writeLong(cache_end);
	cache_on_disk = true;
    }

    /**
     * For debugging purposes. Outputs the block headers of the file name.
     */
    public void dump_disk_memory(String name) throws IOException {
	RandomAccessFile file = new RandomAccessFile(name, "r");
	try {
	System.out.println("Information stored on disk");
	System.out.println("File magic number: " + file.readLong());
	long tail = file.readLong();
	System.out.println("Tail on disk: " + tail);
	System.out.println("End of cached free list info: " + file.readLong());
	long addr = FIRST_TAIL;
	while (addr < tail) {
	    file.seek(addr);
	    int size = file.readInt();
	    System.out.println(addr + ", " + size);
	    if (size == 0) break;
	    addr += Math.abs(size);
	}
	System.out.print("\n\n");
	} finally {
	    file.close();
	}
    }

    /**
     * For debugging purposes. Outputs the free list kept in memory.
     */
    public void dump_memory() throws IOException {
	System.out.println("Free blocks from memory structures");
	for (Iterator it = free.entrySet().iterator(); it.hasNext(); ) {
	    Map.Entry e = (Map.Entry) it.next();
	    System.out.print(e.getKey() + " " + e.getValue() + ", ");
	}
	System.out.print("\nTail pointer in memory: " + tail_ptr + "\n");
	System.out.print("First allocatable byte: " + start() + "\n\n");
    }

    /**
     * Show diagnostic information about the state of a FileManager instance.
     */
    public void show_stats() throws IOException {
	long free_bytes = 0;
	for (Iterator it = free.values().iterator(); it.hasNext(); )
	    free_bytes += ((Integer) it.next()).intValue();
	System.out.println("Allocations: " + allocs);
	System.out.println("Deallocations: " + deallocs);
	System.out.println("Merges: " + merges);
	System.out.println("Block splits: " + splits);
	System.out.println("Allocations from tail: " + tail_allocs);
	System.out.println("Free blocks: " + free.size());
	System.out.println("Free bytes: " + free_bytes);
	System.out.println("Fast startups: " + fast_startups);
    }
}
