// Stand-in for the launcher's plug-in API (com.htc.home): the per-widget properties the launcher keeps.
package com.htc.home;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class WidgetHost {
    private final File file;

    WidgetHost(File dir, int widgetId) {
        file = new File(dir, "widget_" + widgetId + ".properties");
    }

    /** The stored properties, or null until something was stored. */
    public Properties load() {
        if (!file.exists())
            return null;
        Properties prop = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            prop.load(in);
        } catch (IOException e) {
            return null;
        }
        return prop;
    }

    public void store(Properties prop) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            prop.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
