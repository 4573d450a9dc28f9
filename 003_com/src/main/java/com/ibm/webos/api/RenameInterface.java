package com.ibm.webos.api;

/**
 * This interface is passed to interface methods that should interact
 * with the fetch URL to rewrite a new, absolute fetch URL.
 * 
 * If string matching for absolute names should be performed, generate
 * a relative name from the path info and call getNewName() on the 
 * RenameInterface to get the expected name and compare it to the relative name.
 * 
 * See the WebOS API javadocs for how to use the WebOS APIs.
 */
public interface RenameInterface {

    /**
     * Given a relative name that has been found in a document, generate 
     * a new path that can be used to referenced a renamed resource.
     * 
     * @param name    The fetch URL relative name used to generate the new 
     *                name from (e.g. ./webos/myclass.class)
     *              
     * @return A new name (always in relative form, such as ./webos/newclass.class)
     */
    public String getNewName(String name);

}
