/*
 * Loads key/value settings once from a properties file at a fixed path and serves lookups with
 * caller-supplied defaults. getInstance builds the single instance lazily. The constructor copies
 * every property into a Hashtable, and getConfigOf then reads only from that table, so later edits
 * to the file are not seen.
 */
package com.lenovo.row.ota.core.a.configfile;

import com.lenovo.row.ota.core.a.android.Mylog;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public class OtaConfigFile {

    private static final String CONFIG_FILE = "/etc/lenovo_ota.prop";
    private Hashtable<String, String> mDataHash;
    private static OtaConfigFile sConfigFile;

    /**
     * A missing or unreadable file only logs a warning, and any exception during loading is
     * swallowed, so construction still succeeds. In those cases the table stays empty and every
     * lookup returns its default.
     */
    OtaConfigFile() {
        mDataHash = new Hashtable<String, String>();
        FileInputStream fis= null;
        try {
            File file = new File(CONFIG_FILE);
            if (file.exists() && file.canRead()) {
                fis = new FileInputStream(CONFIG_FILE);
                Properties prop = new Properties();
                prop.load(fis);
                Iterator<Object> keyset = prop.keySet().iterator();
                while (keyset.hasNext()) {
                    Object key = keyset.next();
                    mDataHash.put(key.toString(), prop.getProperty(key.toString()));
                }
            } else {
                Mylog.w("No ota config file found!");
            }
        } catch (Exception e) {
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static OtaConfigFile getInstance() {
        if (sConfigFile == null) {
            sConfigFile = new OtaConfigFile();
        }
        return sConfigFile;
    }

    /**
     * A file line "a=1" makes getConfigOf("a", "0") return "1". An absent key returns defaultValue
     * unchanged.
     */
    public String getConfigOf(String key, String defaultValue) {
        if (mDataHash.containsKey(key)) {
            return mDataHash.get(key);
        } else
            return defaultValue;
    }
}
