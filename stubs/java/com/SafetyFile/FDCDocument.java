package com.SafetyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the SafetyFile DRM library's merge ("rebirth") step (no registry serves the
 * library): puts the auth part back before the body, rewriting the body file in place as the
 * whole page PDF.
 */
public class FDCDocument {
    private final String bodyPath;

    public FDCDocument(String bodyPath) {
        this.bodyPath = bodyPath;
    }

    /** 0 on success; 1 when the body file is missing or the auth part is empty; 2 on a write error. */
    public int fileRebirth(byte[] authData, int len) {
        File body = new File(bodyPath);
        if (!body.isFile() || authData == null || len <= 0 || len > authData.length) {
            return 1;
        }
        try {
            byte[] rest = Files.readAllBytes(body.toPath());
            try (FileOutputStream out = new FileOutputStream(body)) {
                out.write(authData, 0, len);
                out.write(rest);
            }
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }

    public void freeFildcrypt() {
    }
}
