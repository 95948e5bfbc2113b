/*
 * Stand-in for RootTools' exception (see RootTools.java): su refused root access.
 */
package com.stericson.RootTools.exceptions;

public class RootDeniedException extends Exception {
    public RootDeniedException(String message) {
        super(message);
    }
}
