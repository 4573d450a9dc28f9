package com.ibm.events.bnimble.plugin.logging;

import com.ibm.webos.util.LogMsgType;

public class DaedalusLogType implements LogMsgType {
	
	/**
	 * Each type is a single bit so types can be combined in a mask: 65536, 131072 and 262144 are
	 * bits 16, 17 and 18, and CONFIG is bit 33.
	 */
	public static DaedalusLogType FINE 		= new DaedalusLogType( 65536L, "Fine");
	public static DaedalusLogType FINER		= new DaedalusLogType( 131072L, "Finer");
	public static DaedalusLogType FINEST 	= new DaedalusLogType( 262144L, "Finest");
	public static DaedalusLogType CONFIG 	= new DaedalusLogType( 8589934592L, "Config");
	
	public static DaedalusLogType INFO 		= new DaedalusLogType( 1L, "Info");
	public static DaedalusLogType WARNING 	= new DaedalusLogType( 2L, "Warn");
	public static DaedalusLogType SEVERE 	= new DaedalusLogType( 4L, "Error");
	
	/**
	 * 15 sets bits 0 to 3, so DEFAULT covers INFO, WARNING and SEVERE plus bit 3, which no other
	 * constant here uses.
	 */
	public static DaedalusLogType DEFAULT 	= new DaedalusLogType( 15L, "Default");
	
	/**
	 *	The text string associated with this message type.
	 */
	private final String id;
	
	/**
	 * The bit mask value associated with this message type.
	 */
	private final long type;
	
	/**
	 * Constructs a new log msg type instance.
	 * 
	 * @param type	log msg type mask.
	 * @param id	log msg type text.
	 */
	public DaedalusLogType( long type, String id ) {
		this.id = id;
		this.type = type;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.webos.util.LogMsgType#getId()
	 */
	public String getId() {
		return id;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.webos.util.LogMsgType#getType()
	 */
	public long getType() {
		return type;
	}
}
