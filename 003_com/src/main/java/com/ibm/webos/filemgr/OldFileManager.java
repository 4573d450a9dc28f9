package com.ibm.webos.filemgr;

import com.ibm.webos.util.ByteArrayPlusOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 *
 * A simple file manager. Its main purpose is to manage free
 * storage in files that contain possibly many
 * indirect blocks.
 * <p>
 * We don't, however, attempt to coalesce adjacent
 * free blocks in memory.
 *  
 */
public class OldFileManager extends AbstractFileManager {
    
    /**
     * Free-list entry held only in memory. On disk a block is just a 4-byte size header at its
     * address, negative while allocated and positive while free.
     */
    class Block {
	/**
	 * The beginning address of the block.
	 */
	public long address;

	/**
	 * The size of the block, in bytes.
	 */
	public int size;

	/**
	 * A pointer to the next block in the free list.
	 */
	public Block next; 
    }

    /**
     * Head of one size class. length must match the chain, because nonempty_lists and the cache
     * size depend on it.
     */
    class Listhead {
	/**
	 * The length of the free storage list.
	 */
	public int length;

	/**
	 * A pointer to the first block in the free list.
	 */
	public Block first_block; 
    }

    /**
     * Index i holds free blocks of at least 512*(i+1) bytes. The last index, LAST_QL_INDEX, is the
     * miscellaneous list for blocks larger than LAST_QUICK_SIZE_BLOCK.
     */
    private Listhead[] ql_heads;       // quick list heads
    private long tail_ptr;           // also on disk

    private final static int FIRST_QUICK_SIZE = 1;
    private final static int LAST_QUICK_SIZE = 75;
    private final static int GRAIN_SIZE = 512;

    private final static int FIRST_QUICK_SIZE_BLOCK = FIRST_QUICK_SIZE * GRAIN_SIZE;
    private final static int LAST_QUICK_SIZE_BLOCK = LAST_QUICK_SIZE * GRAIN_SIZE;
    private final static int LAST_QL_INDEX = LAST_QUICK_SIZE;
	
    private final static int INT_SIZE = 4; // bytes

    private final static int LONG_SIZE = 8; // bytes

    /**
     * Size of a disk pointer to a block.
     */
    private final static int PTR_SIZE = LONG_SIZE; 
 
    /**
     * Magic stamp used to identify valid files.
     */
    private final static long MAGIC = 44534131;

    /**
     * File header: magic at 0, tail pointer at 8, cache end at 16 (CACHE_END), first block header
     * at 24 (FIRST_TAIL).
     */
    private final static long STARTOFDATA_LOCATION = 0; 
    private final static long TAIL_DPTR = STARTOFDATA_LOCATION + PTR_SIZE;

    private final static long CACHE_END = 2 * PTR_SIZE;
    /**
     * A cache end of 0 means there is no cache. No block can sit at address 0, since blocks start
     * at FIRST_TAIL, so 0 also ends each cached list.
     */
    private final static long DISK_NULL = 0; // used to mark end of cache info

    /**
     * Location of the first block on tail that we can return to an
     * application calling "allocate".
     */
    private final static long FIRST_TAIL = CACHE_END + PTR_SIZE;
    private final static int HDR_SIZE = INT_SIZE;
    /**
     * 24 + 4 = 28 is the address returned for the first block ever allocated.
     */
    private final static long FIRST_ALLOCATABLE_BYTE = FIRST_TAIL + HDR_SIZE;

    /**
     * The best fit algorithm will not leave remainders smaller than
     * this value.  Reduces over time the number of fragments of really
     * small blocks created in selected miscelaneous lists.
     */
    private final static int ACCEPTABLE_WASTE = 1000; 
    private long allocs;
    private long deallocs;
    private long coalesces;

    private long allocated_blocks;
    private long free_blocks;
    private long allocated_words;
    private long free_words;
    private long seeks;
    private long small_requests;

    private long large_requests;

    private long ql_hits;
    private long ml_hits;
    private long ml_splits;

    private long ml_blocks_searched;
	
    private int fast_startups;
    private int nonempty_lists;
    private boolean readOnly;
    private boolean cache_on_disk;

    private void invalidate_cache() throws IOException {
	if (cache_on_disk) {
	    seek(CACHE_END);
	    writeLong(DISK_NULL);
	    cache_on_disk = false;
	}
    }

    /**
     * With first false the existing heads are reused and only emptied.
     */
    private void init_freelists(boolean first) {
	for (int i = 0; i <= LAST_QL_INDEX; i++) {
	    if (first){
		ql_heads[i] = new Listhead();
	    }
	    ql_heads[i].length = 0;
	    ql_heads[i].first_block = null;
	}
	nonempty_lists = 0;
    }

    private void read_tail_from_disk() throws IOException {
	seek(TAIL_DPTR);
	tail_ptr = readLong();
    }

    /**
     * Expects the file positioned at address. Merges the free block there with the free blocks
     * that follow and writes the merged size. A run reaching the tail is not written, and its
     * returned size puts it at or past tail_ptr so the caller can drop it. An allocated block
     * returns its negative size unchanged.
     */
    private int combine_blocks(long address) throws IOException {
	long addr = address;
	int size = readInt();
	if (size > 0){
	    while ((size > 0) && (size + addr < tail_ptr)) {
		addr +=size;
		seek(addr);
		size = readInt();
	    }
	    long new_size;
	    if (size < 0){
		new_size = addr - address;
		seek(address);
		writeInt((int)new_size);
	    }
	    else new_size = tail_ptr - address;
	    return (int)new_size;
	}
	else return size;
    }

    /**
     * Rebuilds the free lists and allocation totals by walking every header from FIRST_TAIL to
     * tail_ptr. Counters are only added to, so callers must reset them first.
     */
    private void read_block_sizes_from_disk(boolean coalesce) throws IOException {
	int size;
	long addr = FIRST_TAIL;
	long new_tail = tail_ptr;
	while (addr < tail_ptr) {
	    seek(addr);
	    if (coalesce) size = combine_blocks(addr);
	    else size = readInt();
	    if (size > 0) {
		// When writable, a free block ending at the tail is cut off by moving the tail back. In
		// read-only mode it is listed as free instead.
		if (size + addr >= tail_ptr && !readOnly) 
		    new_tail = addr;
		else 
		    add_to_freelist(addr, size);
	    }
	    else {
		size = -size;
		allocated_blocks++;
		allocated_words += size;
	    }
	    addr += size;
	}
	if (new_tail != tail_ptr && !readOnly) {
	    tail_ptr = new_tail;
	    seek(TAIL_DPTR);
	    writeLong(tail_ptr);
	}
    }

    /**
     * Cache layout at tail_ptr: two longs for allocated_blocks and allocated_words. Then, for each
     * nonempty list, its int index, (long address, int size) pairs and a closing long 0.
     */
    private void read_block_sizes_from_cache(long cache_end) throws IOException {
	byte[] theBuffer = new byte[(int)(cache_end - tail_ptr)];
	seek(tail_ptr);
	read(theBuffer);
	ByteArrayInputStream bostream = new ByteArrayInputStream(theBuffer);
	DataInputStream dostream = new DataInputStream(bostream);
	allocated_blocks = dostream.readLong();
	allocated_words = dostream.readLong();
	free_blocks = 0;
	free_words = 0;
	long addr = tail_ptr + CACHE_END;
	while (addr < cache_end) {
	    int ql_index = dostream.readInt();
	    long ptr = dostream.readLong();
	    addr += INT_SIZE + PTR_SIZE;
	    while (ptr != DISK_NULL) {
		add_new_block_to_freelist(ptr, dostream.readInt(), ql_index);
		ptr = dostream.readLong();
		addr += INT_SIZE + PTR_SIZE;
	    }
	}
	dostream.close();
	bostream.close();
	// The cache lies beyond the tail, and the next tail allocation overwrites it, so the pointer
	// is cleared. The next open then walks the headers unless the cache is written again.
	if (!readOnly) {
	    seek(CACHE_END);
	    writeLong(DISK_NULL);
	}
	fast_startups++;
    }

    /**
     * Write the allocation information kept in memory to the tail of the
     * file.
     */
    public void cache_free_storage_info() throws IOException {
	if (readOnly) throw new FileManagerException("Attempt to cache free storage information in read only mode");
	/* cache info to the tail of the file */
	long size = CACHE_END + (free_blocks + nonempty_lists) * (INT_SIZE + PTR_SIZE);
	ByteArrayPlusOutputStream boStream = new ByteArrayPlusOutputStream((int)size);
	DataOutputStream doStream = new DataOutputStream(boStream);
	doStream.writeLong(allocated_blocks);
	doStream.writeLong(allocated_words);
	for (int i = 0; i <= LAST_QL_INDEX; i++) {
	    Block block = ql_heads[i].first_block;
	    if (block != null) {
		doStream.writeInt(i);
		while (block != null) {
		    doStream.writeLong(block.address);
		    doStream.writeInt(block.size);
		    block = block.next;
		}
		doStream.writeLong(DISK_NULL);
	    }
	}
	doStream.close();
	boStream.close(); // no effect
	byte[] theBuffer = boStream.getTheBuffer();
	seek(tail_ptr);
	write(theBuffer);
	seek(CACHE_END);
	// The cache data is not counted in tail_ptr, so a later allocation from the tail overwrites
	// it.
	writeLong(tail_ptr + size);
	cache_on_disk = true;
    }

    public OldFileManager(String name, boolean create, String access_s) 
	throws FileManagerException,IOException,ClassNotFoundException 
    {
	super(name,create, access_s);
	ql_heads = new Listhead[LAST_QUICK_SIZE + 1];
	tail_ptr = FIRST_TAIL;
	allocs = 0;
	deallocs = 0;
	coalesces = 0;
	allocated_blocks = 0;
	free_blocks = 0;
	allocated_words = 0;
	free_words = 0;
	seeks = 0;
	small_requests = 0;
	large_requests = 0;
	ql_hits = 0;
	ml_hits = 0;
	ml_splits = 0;
	ml_blocks_searched = 0;
	fast_startups = 0;
	nonempty_lists = 0;
	if (access_s.equals("r")) readOnly = true;
	else readOnly = false;

	init_freelists(true);
	// An empty file gets the magic, the tail pointer and an empty cache pointer.
	if (length() == 0) {
	    if (readOnly) throw new FileManagerException("Attempt to open an empty file in read only mode");
	    seek(STARTOFDATA_LOCATION);
	    writeLong(MAGIC);
	    writeLong(FIRST_TAIL);
	    writeLong(DISK_NULL);
	}
	else {     /*  existing file  */
	    seek(STARTOFDATA_LOCATION);
	    if (readLong() != MAGIC) throw new FileManagerException("File not valid (invalid magic string)");
	    tail_ptr = readLong();
	    // Without create, or in read-only mode, the cache is used if present. With create on an
	    // existing writable file, a coalescing scan runs and the cache is invalidated.
	    if (((create == false) || (readOnly == true))) {
		long cache_end = readLong();
		if (cache_end == DISK_NULL) read_block_sizes_from_disk(false);
		else read_block_sizes_from_cache(cache_end);
	    }
	    else {
		read_block_sizes_from_disk(true);
		seek(CACHE_END);
		writeLong(DISK_NULL);
	    }
	}
    }

    public boolean isReadOnly() {
	return readOnly;
    }

    /**
     * For debugging purposes.  Outputs the contents of
     * a file managed by a FileManager instance
     * to standard output.
     * @param name the name of the file to read
     */
    public void dump_disk_memory(String name) throws IOException {
	RandomAccessFile file = new RandomAccessFile(name, "r");
	try {
	System.out.println("Information stored on disk");
	file.seek(STARTOFDATA_LOCATION);
	long magic = file.readLong();
	System.out.println("File magic number: " + magic);
	file.seek(TAIL_DPTR);
	long tail_ptr = file.readLong();
	System.out.println("Tail on disk: " + tail_ptr);
	long cache_end = file.readLong();
	System.out.println("End of cached free list info: " + cache_end);
	long addr = FIRST_TAIL;
	while (addr < tail_ptr) {
	    file.seek(addr);
	    int size = file.readInt();
	    System.out.println(addr + ", " + size);
	    addr += abs(size);
	}
	System.out.print("\n\n");
	} finally {
	    file.close();
	}
    }

    private void seek_and_count(long location) throws IOException {
	seek(location);
	seeks++;
    }

    private void print_memory_freelist(Block ptr) throws IOException {
	while (ptr != null) {
	    System.out.print(ptr.address + " " + ptr.size + ", ");
	    ptr = ptr.next;
	}
	System.out.print("\n");
    }

    /**
     * Show diagnostic information about the state of 
     * a FileManager instance.
     */
    public void show_stats() throws IOException {
	System.out.println("Allocations: " + allocs );
	System.out.println("Deallocations: " + deallocs );
	System.out.println("Coalesces: " + coalesces );
	System.out.println("Allocated blocks: " + allocated_blocks );
	System.out.println("Allocated bytes: " + allocated_words );
	System.out.println("Free blocks: " + free_blocks );
	System.out.println("Free bytes: " + free_words );
	System.out.println("Seeks: " + seeks );
	System.out.println("Requests for small blocks: " + small_requests);
	System.out.println("Requests for large blocks: " + large_requests);
	System.out.println("Quick list hits: " + ql_hits);
	System.out.println("Misc list hits: " + ml_hits);
	System.out.println("Block splits (from misc list): " + ml_splits);
	System.out.println("Misc list blocks searched: " + ml_blocks_searched );
	System.out.println("Fast startups: " + fast_startups);
    }


    /**
     * For debugging purposes.
     * Outputs the contents of the free storage lists
     * in memory.
     */
    public void dump_memory() throws IOException {
	System.out.println("Free lists from memory structures");
	for (int i = 0; i <= LAST_QL_INDEX; i++) {
	    System.out.print(i + ": ");
	    System.out.print("Length = " + ql_heads[i].length + "; ");
	    print_memory_freelist(ql_heads[i].first_block);
	}
	System.out.print("Nonempty free lists: " + nonempty_lists + "\n");
	System.out.print("Tail pointer in memory: " + tail_ptr + "\n");
	System.out.print("First allocatable byte: " + start() + "\n\n");
    }
	
    /**
     * Rounds a total size (header included) up to a list index. For example, 904 is 392 past the
     * first grain, giving index 1 and a 1024-byte block. Java division truncates toward zero, so
     * totals up to 512 map to index 0.
     */
    private int calculate_list_index_for_alloc(int unrounded_block_size){
	int disp;
	if ((unrounded_block_size - FIRST_QUICK_SIZE_BLOCK) % GRAIN_SIZE > 0) disp = 1;
	else disp = 0;
	disp += (unrounded_block_size - FIRST_QUICK_SIZE_BLOCK)/GRAIN_SIZE;
	return disp;
    }

    /**
     * Rounds down, so every block on list i is at least calculate_block_size(i) and fits any
     * request mapped to i. For example, 1500 goes to list 1.
     */
    private int calculate_list_index_for_dealloc(int block_size){
	return (block_size - FIRST_QUICK_SIZE_BLOCK)/GRAIN_SIZE;
    }

    private int abs(int n) {
	if (n > 0) return n;
	else return -n;
    }

    private int calculate_block_size(int disp){
	return GRAIN_SIZE *(FIRST_QUICK_SIZE + disp);
    }

    /**
     * total_size includes the header. The new header is written before the tail pointer is saved,
     * and the returned address skips the header.
     */
    private long allocate_from_tail(int total_size) throws IOException {
	long disp = tail_ptr;
	tail_ptr+=total_size;
	allocated_blocks++;
	allocated_words += total_size;
	seek_and_count(disp);
	writeInt(-total_size);
	seek_and_count(TAIL_DPTR);
	writeLong(tail_ptr);
	return disp + HDR_SIZE;
    }

    private long allocate_from_ql(int block_size) throws IOException {
	small_requests++;
	Block ret_block;
	int ql_index = calculate_list_index_for_alloc(block_size);
	if (ql_heads[ql_index].length > 0) {
	    ret_block = ql_heads[ql_index].first_block;
	    ql_heads[ql_index].length--;    
	    if (ql_heads[ql_index].length == 0) nonempty_lists--;
	    ql_heads[ql_index].first_block = ret_block.next;
	    allocated_blocks++;
	    free_blocks--;
	    ql_hits++;
	    allocated_words += ret_block.size;
	    free_words -= ret_block.size;
	    seek_and_count(ret_block.address);
	    writeInt(-ret_block.size); // neg = allocated
	    return (ret_block.address + HDR_SIZE);
	}
	else {
	    // Takes the full rounded size from the tail so the block can later satisfy any request
	    // mapped to this list.
	    int keep_size = calculate_block_size(ql_index);
	    return allocate_from_tail(keep_size);
	}
    }

    /**
     * Writes the free remainder's header before marking the front allocated. free_blocks is
     * unchanged, since one free block becomes a smaller one.
     */
    private long split_block(long old_addr, int keep_size, int new_size) throws IOException {
	allocated_words += keep_size;
	allocated_blocks++;
	free_words -= keep_size;
	ml_hits++;
	ml_splits++;
	seek_and_count(old_addr + keep_size);
	writeInt(new_size); // pos = free
	seek_and_count(old_addr);
	writeInt(-keep_size); // neg = allocated
	return (old_addr + HDR_SIZE);
    }

    /**
     * Best fit over the misc list. The first block within ACCEPTABLE_WASTE of the request is taken
     * whole, without splitting. Otherwise the smallest larger block is split, with later blocks
     * winning ties.
     */
    private long search_ml(int block_size) throws IOException {
	Block ptr = ql_heads[LAST_QL_INDEX].first_block;
	Block prev = null;
	Block saved_ptr = null;
	Block saved_prev = null;
	large_requests++;
	while (ptr != null) {
	    ml_blocks_searched++;
	    if (ptr.size >= block_size) {
		if (ptr.size - block_size <= ACCEPTABLE_WASTE) {
		    if (prev != null) prev.next = ptr.next;
		    else ql_heads[LAST_QL_INDEX].first_block = ptr.next;
		    ql_heads[LAST_QL_INDEX].length--;
		    if (ql_heads[LAST_QL_INDEX].length == 0) nonempty_lists--;
		    allocated_blocks++;
		    free_blocks--;
		    ml_hits++;
		    allocated_words += ptr.size;
		    free_words -= ptr.size;
		    seek_and_count(ptr.address);
		    writeInt(-ptr.size); // neg = allocated
		    return (ptr.address + HDR_SIZE);
		}
		else { // too big, look for something small that fits better
		    if (saved_ptr == null){ 
			saved_ptr = ptr;
			saved_prev = prev;
		    }
		    else if (saved_ptr.size >= ptr.size) {
			saved_ptr = ptr;
			saved_prev = prev;
		    }	    
		} // end else block too big
	    } // end if block fits 
	    prev = ptr;
	    ptr = ptr.next;
	}
	// end while not on empty ml list
	if (saved_ptr == null) {// we didn't find a suitable block
	    // Tail allocation here uses the exact size, not a grain multiple.
	    return allocate_from_tail(block_size);
	} // end no suitable block
	else {
	    // keep only smallest something that is big enough
	    int old_size = saved_ptr.size;
	    int keep_size = block_size;
	    int new_size = old_size - keep_size;
	    long old_addr = saved_ptr.address;
	    // A remainder small enough for a quick list is rounded down to a grain multiple, and the
	    // odd bytes stay with the allocated part; here ql_index holds those bytes. The remainder
	    // exceeds ACCEPTABLE_WASTE, so it is still at least 512 after rounding. For example, with
	    // old 42000 and request 39000, the remainder 3000 becomes 2560 on list 4 and 39440 is
	    // allocated.
	    if (new_size <= LAST_QUICK_SIZE_BLOCK) {
		int ql_index = new_size % GRAIN_SIZE;
		new_size -= ql_index;
		keep_size += ql_index;

		int ret_disp = calculate_list_index_for_dealloc(new_size);
		
		if (saved_prev != null) saved_prev.next = saved_ptr.next;
		else ql_heads[LAST_QL_INDEX].first_block = saved_ptr.next;
		ql_heads[LAST_QL_INDEX].length--;
		if (ql_heads[LAST_QL_INDEX].length == 0) nonempty_lists--;
		// The same Block object moves from the misc list to the quick list. Its size and address
		// are updated just below in either case.
		add_block_to_freelist(saved_ptr, ret_disp);
	    }
	    saved_ptr.size = new_size;
	    saved_ptr.address += keep_size;
	    return split_block(old_addr, keep_size, new_size);
	} // end split and allocate
    } // end search_ml

    /**
     * Get the first allocatable byte in the file.
     * @return the long index of the first allocatable byte of the file
     */
    public long start() {
	return FIRST_ALLOCATABLE_BYTE;
    }

    /**
     * Allocate and set to 0 a block in the file.
     * @param block_size the number of bytes in the target block
     * @return the long index of the allocated block.
     */
    public long allocateAndClear(int block_size) throws FileManagerException, IOException, EOFException {
	// Only block_size bytes are zeroed, not the header or any rounding slack.
	long addr = allocate(block_size);
	byte[] b = new byte[block_size];
	seek(addr);
	write(b);
	b = null;
	return addr;
    }

    /**
     * Allocate a block in the file.
     * @param block_size the number of bytes in the target block
     * @return the long index of the allocated block.
     */
    public long allocate(int block_size) throws IOException {
	if (readOnly) throw new FileManagerException("Attempt to allocate in read only mode");
	invalidate_cache();
	allocs++;
	// The 4-byte header counts against the quick-list limit. Totals above LAST_QUICK_SIZE_BLOCK go
	// to the misc list.
	int total_block_size = block_size + HDR_SIZE;
	if (total_block_size <= LAST_QUICK_SIZE_BLOCK)
	    return allocate_from_ql(total_block_size);
	else
	    return search_ml(total_block_size);
    }
 
    private int get_block_size(long address) throws IOException {
	seek_and_count(address);
	return readInt();
    }

    private void add_block_to_freelist(Block ptr, int ql_index) {
	ptr.next = ql_heads[ql_index].first_block;
	ql_heads[ql_index].first_block = ptr;
	ql_heads[ql_index].length++;
	if (ql_heads[ql_index].length == 1) nonempty_lists++;
    }

    private void add_new_block_to_freelist(long address, int size, int ql_index) {
	Block ptr = new Block();
	ptr.address = address;
	ptr.size = size;
	add_block_to_freelist(ptr, ql_index);
	free_blocks++;
	free_words += size;
    }

    private void add_to_freelist(long address, int size) {
	int ql_index;
	if (size <= LAST_QUICK_SIZE_BLOCK)
	    ql_index = calculate_list_index_for_dealloc(size);
	else 
	    ql_index = LAST_QL_INDEX;
	add_new_block_to_freelist(address, size, ql_index);
    }

    /**
     * Deallocate a block in the file.
     * @param old_address the address of the block to be deallocated.
     */
    public void deallocate(long old_address) throws IOException {
	if (readOnly) throw new FileManagerException("Attempt to deallocate in read only mode");

	long block_address = old_address - HDR_SIZE;
	if (block_address < FIRST_TAIL)
	    throw new FileManagerException("Illegal block address passed to deallocate");
	int block_size = get_block_size(block_address);
	// Only a negative (allocated) header may be freed, so freeing the same block twice is
	// rejected.
	if (block_size >= 0) {
	    throw new FileManagerException("Attempt to deallocate block with illegal size");
	}
	block_size = abs(block_size);
	invalidate_cache();
	deallocs++;
	seek_and_count(block_address);
	writeInt(block_size); // pos = deallocated
	// Neighbouring free blocks are not merged here; coalesce() merges them from the on-disk
	// headers.
	add_to_freelist(block_address, block_size);
	allocated_blocks--;
	allocated_words -= block_size;
    }

    /**
     * Scan the on disk freelist, combining 
     * physically adjacent free blocks, and 
     * write these out to disk.
     * This should be used when an application
     * encounters external fragmentation.
     */
    public void coalesce() throws IOException {
	if (readOnly) throw new FileManagerException("Attempt to coalesce in read only mode");
	invalidate_cache();
	// Counters and lists are cleared because read_block_sizes_from_disk only adds to them.
	free_blocks = 0;
	free_words = 0;
	allocated_blocks = 0;
	allocated_words = 0;
	init_freelists(false);
	read_block_sizes_from_disk(true);
        coalesces++;
    }


    private void run_tests() throws IOException {
	
	long A = allocate(900);
	long B = allocate(900);
	allocate(900);
	long D = allocate(1900);
	long E = allocate(2900);
	long F = allocate(900);
	long G = allocate(7900);
	deallocate(A);
	deallocate(B);
	deallocate(D);
	deallocate(E);
	deallocate(F);
	deallocate(G);
    }


    public static void main(String args[]) throws FileManagerException, IOException, ClassNotFoundException {
	OldFileManager fm = new OldFileManager("foo1", false, "rw");
	fm.run_tests();
	fm.dump_disk_memory("foo1");
	fm.dump_memory();
	fm.show_stats();
	fm.cache_free_storage_info();
	fm.dump_disk_memory("foo1");
    }
}
