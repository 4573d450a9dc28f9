/*
 * Checked exception for unrecoverable ODG failures. errorObject names the offending object only
 * when the two-argument constructor is used; otherwise it stays null.
 */
package com.ibm.webos.odg;

public class ODGFatalException extends Exception {
        public String errorObject= null;

        public ODGFatalException()
        {
                super();
        }

        public ODGFatalException(String str)
        {
                super(str);
        }

        public ODGFatalException(String str, String invalid_object)
        {
                super(str);
                errorObject= invalid_object;
        }
}
