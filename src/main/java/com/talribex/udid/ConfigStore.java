package com.talribex.udid;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Key/value file of the provider: a java.util.Properties file named name under relPath in the
 * app's files directory. A missing or unreadable file reads as empty. The provider is not kept.
 */
public class ConfigStore {
    private final File file;

    public ConfigStore(UtdidProvider provider, Context context, String relPath, String name) {
        this.file = new File(new File(context.getFilesDir(), relPath), name);
    }

    /**
     * Returns null when the key is not in the file.
     */
    public String getString(String key) {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                return null;
            }
        }
        return properties.getProperty(key);
    }
}
