package com.bravano.vvportal.exception;

/**
 * Thrown when a file needs the external storage and it is not mounted.
 */
public class SdCardNotMountException extends java.io.IOException {
    public SdCardNotMountException() {
        super("sd card is not mounted");
    }
}
