package com.ibm.webos.odg;

/*
 * This exception is generated when the caller refers to an edge
 * that the ODG doesn't recognize.
 */
public class InvalidEdgeException extends Exception {
        /**
         * Holds the offending edge name when one was given, otherwise null.
         */
        public String errorObject= null;

        public InvalidEdgeException()
        {
                super();
        }

        public InvalidEdgeException(String str)
        {
                super(str);
        }

        public InvalidEdgeException(String str, String invalid_object)
        {
                super(str);
                errorObject= invalid_object;
        }
}
