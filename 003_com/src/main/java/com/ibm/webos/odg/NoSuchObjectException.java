package com.ibm.webos.odg;

/*
 * This exception is generated when the caller makes a reference to
 * an object that cannot be found.  For example, the object may be
 * deleted, or it may have not been added.
 */
public class NoSuchObjectException extends Exception {
        /**
         * Holds the id that could not be found when one was given, otherwise null.
         */
        public String errorObject= null;

        public NoSuchObjectException()
        {
                super();
        }

        public NoSuchObjectException(String str)
        {
                super(str);
        }

        public NoSuchObjectException(String str, String invalid_object)
        {
                super(str);
                errorObject= invalid_object;
        }
}
