/*
 * Holds graph-wide data: a marker value, the highest DependObject id seen, and the edge type
 * table. It is serialized as a whole, while odg and initialized are transient. As a
 * HashtableInitInterface it is handed each table entry, and from these it raises
 * current_depend_object to the largest id. restore() is then called on the stored instance and
 * merges in the scanned counter and the stored edge types.
 */
package com.ibm.webos.odg;

import com.ibm.webos.filemgr.HashtableInitInterface;

import java.io.Serializable;

class ODGInfo implements java.io.Serializable, HashtableInitInterface {
        transient boolean initialized= false;
        transient ODG odg;

	short magic= 7175;
        long current_depend_object;
        EdgeType edge_types;

        ODGInfo(ODG odg) {
                this.odg= odg;
                this.edge_types= null;
                current_depend_object=0L;
        }

        ODGInfo(ODG odg,EdgeType edge_types) {
		this.odg= odg;
                this.edge_types= edge_types;
                current_depend_object=0L;
        }

        /**
         * The scanned counter from initial replaces the stored one whenever a scan ran, even if it
         * is smaller. For example, stored 40 and scanned 57 gives 57.
         */
        void restore(ODG odg, ODGInfo initial) {
               if (odg.debugGeneral()) {
                        odg.log("Restoring odginfo"
                               +"\n initial.current_depend_object = "+initial.current_depend_object
                               +" current_depend_object = "+current_depend_object);
			odg.log("Edges:"+edge_types.toString());
               }

                if (initial.initialized)
			this.current_depend_object= initial.current_depend_object;

                odg.edge_types= this.edge_types;
        }

	public void initialize(Object key, Object value) {
                if (odg.debugGeneral())
                                System.out.println("Initializing from -"+key.toString());
                // The entry under the fixed info key is skipped. Every other value is cast to
                // DependObject, so a value of another type throws ClassCastException.
                if ((!key.equals("@#$odginfo$#@")) ) {
                        DependObject depobj= (DependObject) value;
                        if (depobj.id>current_depend_object) {
                                current_depend_object= depobj.id;
                        }
                }
                 initialized= true;
        }
}
