// Stand-in of Bukkit's configuration API on SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/** A configuration kept as text in a file, read and written as UTF-8. */
public abstract class FileConfiguration extends MemoryConfiguration {

    public FileConfiguration() {
    }

    public FileConfiguration(Configuration defaults) {
        super(defaults);
    }

    /** Writes {@link #saveToString()} to file, creating its parent folders. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    public abstract String saveToString();

    /** @throws java.io.FileNotFoundException when the file is missing */
    public void load(File file) throws IOException, InvalidConfigurationException {
        if (!file.isFile()) throw new java.io.FileNotFoundException(file.getPath());
        loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        try (Reader in = reader) {
            char[] buf = new char[4096];
            for (int n; (n = in.read(buf)) != -1; ) text.append(buf, 0, n);
        }
        loadFromString(text.toString());
    }

    /** Replaces the contents with those parsed from text. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
