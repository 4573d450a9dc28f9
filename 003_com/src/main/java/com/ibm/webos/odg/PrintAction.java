package com.ibm.webos.odg;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This action prints the ODG to a specified destination as a sequence of
 * ASCII lines.
 **/
class PrintAction implements ODGAction {
        PrintWriter out= null;

        PrintAction(PrintWriter out) throws IOException {
		this.out= out;
	}

	public boolean execute(DependObject obj) {
		// Once closed, returns false so the walk stops.
		if (out==null) return false;
		// The markers delimit each object's lines.
		out.println("__!BeginObject");
		obj.print(out);
		out.println("__!EndObject");
		return true;
	}

	void print(String str) {
		if (out!=null) out.println(str);
	}

        void close() {
                if (out!=null) out.close();
                out= null;
        }
}
