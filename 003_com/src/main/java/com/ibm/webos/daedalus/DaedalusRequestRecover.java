/*
 * Saves a request's ID, URI name and command as three text lines and reads them back, so that
 * recovered requests can be sorted by ID. saveDaedalusRequestRecover writes the file, and the
 * constructor parses it.
 */
package com.ibm.webos.daedalus;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class DaedalusRequestRecover implements Comparable {

	int ID;
	String uriName;
	String command;

	public DaedalusRequestRecover(String name) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(name));
			try {
				// readLine returns null at end of file, and parseInt then throws, so an empty or
				// missing file lands in the catch below. A file with only an ID line leaves
				// uriName and command null.
				ID = Integer.parseInt(reader.readLine());
				uriName = reader.readLine();
				command = reader.readLine();
			} finally {
				reader.close();
			}
		} catch (Throwable t) {
			Daedalus.message(2L, getClass().getName(), "Warning", "DRecover01", t.toString(), name);
			// -1 marks the record as unreadable. It sorts before any non-negative ID in compareTo.
			ID = -1;
		}
	}

	/**
	 * Saves the state of a request to a file. If the file is successfully
	 * written, return true
	 */
	public static boolean saveDaedalusRequestRecover(String name, int id, String uriName, String command) {
		PrintWriter writer;
		boolean status = true;
		try {
			writer = new PrintWriter(new FileWriter(name));
		} catch (IOException e) {
			Daedalus.message(2L, DaedalusRequestRecover.class.getName(), Integer.toString(id), "DRecover02",
					new Object[] { Integer.toString(id), uriName, command, name, e.toString() });
			return false;
		}

		writer.println(id);
		writer.println(uriName);
		writer.println(command);

		// PrintWriter keeps write errors to itself, so checkError is the only way to learn that
		// the three lines failed. The message then has no exception text to give.
		if (writer.checkError()) {
			Daedalus.message(2L, DaedalusRequestRecover.class.getName(), Integer.toString(id), "DRecover02",
					new Object[] { Integer.toString(id), uriName, command, name, "" });
			status = false;
		}
		writer.close();

		return status;
	}

	/**
	 * Orders by ID, ascending. Comparing with < and > avoids the overflow that subtracting IDs
	 * could cause. A non-DaedalusRequestRecover argument throws ClassCastException at the cast.
	 */
	public int compareTo(Object o) {
		DaedalusRequestRecover other = (DaedalusRequestRecover)o;

		if (ID < other.ID)
			return -1;
		if (ID > other.ID)
			return 1;
		return 0;
	}

}
