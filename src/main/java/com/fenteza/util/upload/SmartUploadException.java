package com.fenteza.util.upload;

/**
 * Thrown when an upload cannot be processed.
 */
public class SmartUploadException extends Exception {


    /**
     * @param desc	description of the error
     */
    SmartUploadException(String desc) {
        // The constructor is package-private, so only classes in this package can create this
        // exception.
        super(desc);
    }
}
