package com.ibm.webos.util;

/**
* Class that supports an array of Strings as an argument to the
* token utility package
*/
class ArraySetTokenData extends StringArrayTokenData {
    String[] value;
    
    /**
     * Stores the parsed array as given. Returning true reports the value as accepted.
     */
    protected boolean setValue(String[] val) {
        this.value = val;
        return true;
    }
}
