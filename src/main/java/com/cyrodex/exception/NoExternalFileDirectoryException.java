/*
 * Unchecked error, built on IllegalAccessError, with a fixed message about no external files
 * directory being returned.
 */
package com.cyrodex.exception;

public class NoExternalFileDirectoryException extends IllegalAccessError {
    public NoExternalFileDirectoryException() {
        super("No external files directory was returned");
    }
}
