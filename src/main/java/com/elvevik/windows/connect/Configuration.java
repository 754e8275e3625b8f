package com.elvevik.windows.connect;

import com.sshtools.jini.INI;
import com.sshtools.jini.INIWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Configuration {

    public final static Path CONF_DIR = Paths.get("conf.d");
    public final static Path CONF = CONF_DIR.resolve("nodes.ini");

    private final INI ini;
    private final Path path;

    /**
     * Construct a new configuration using the default path {@link #CONF} path.
     */
    public Configuration() {
        this(CONF);
    }
    
    public Configuration(Path path, String ini) {
        this.path = path;
        this.ini = INI.fromString(ini);
    }

    public Configuration(Path path) {
        this.path = path;
        INI i;
        try {
            i = INI.fromFile(path);
        } catch (UncheckedIOException uioe) {
            /* If we cannot read it, create a volatile one. It will only be
             * saved when needed.
             */
            i = INI.create();
        }
		this.ini = i;
    }

    /**
     * The internal configuration document.
     * 
     * @return configuration document
     */
    public INI document() {
        return ini;
    }

    /**
     * Save the configuration to the path it was loaded from;
     */
    public void save() {
        try {
            Files.createDirectories(path.getParent());
            var wrt = new INIWriter.Builder().build();
            try(var out = Files.newBufferedWriter(path)) { 
                wrt.write(ini, out);
            }
        } catch (IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }
}
