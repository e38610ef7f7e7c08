// Stand-in for Vosk's Model (no registry here serves Vosk): it only checks the folder.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) {
            throw new IOException("Not a model folder: " + path);
        }
    }

    public void close() {
    }
}
