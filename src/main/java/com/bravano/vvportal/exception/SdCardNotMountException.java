package com.bravano.vvportal.exception;

import java.io.IOException;

/**
 * Thrown when a file needs the external storage and it is not mounted.
 */
public class SdCardNotMountException extends IOException {
    public SdCardNotMountException() {
        super("sd card is not mounted");
    }
}
