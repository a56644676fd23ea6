// Stand-in for the host API (Bukkit): only the members the plug-in and its libraries call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

/** A configuration read from text. */
public abstract class FileConfiguration extends MemoryConfiguration {
    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
        reader.close();
        loadFromString(text.toString());
    }

    /** Replaces the contents with those read from {@code contents}. */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
