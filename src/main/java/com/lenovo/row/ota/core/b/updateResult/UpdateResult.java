/*
 * Reads and removes a one-line update result left on disk at a fixed list of locations.
 * readResultFile returns the first line of the first readable file, deleteAllUpdateResultFile
 * removes the file from every location, and UpdateResultManager hands out one shared instance.
 */
package com.lenovo.row.ota.core.b.updateResult;

import com.lenovo.row.ota.core.a.android.Mylog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UpdateResult{
    /**
     * Checked in this order, so when both files exist the /data copy wins and the /cache one is
     * never read.
     */
    private static String[] UPDATE_RESULT_FILE = new String[]{
        "/data/ota/updateResult",
        "/cache/ota/updateResult"
    };
    /**
     * Package-private, so outside this package an instance is obtained only through
     * UpdateResultManager.
     */
    UpdateResult() {
        
    }
    
    public String readResultFile() {
        
        for (String file : UPDATE_RESULT_FILE) {
            try {
                File f = new File(file);
                if (f.exists() && f.canRead()) {
                    Mylog.d("Reading update Result from "+f.getAbsolutePath());
                    String result = null;
                    InputStream in = null;
                    BufferedReader reader = null;
                    try {
                        in = new FileInputStream(f);
                        reader = new BufferedReader(new InputStreamReader(in));
                        // Only the first line is read and trimmed; an empty file makes readLine
                        // return null, the trim then throws, and the outer catch logs it and moves
                        // on to the next path.
                        result = reader.readLine().trim();
                        Mylog.d("result="+result);
                        return result;
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Exception e) {
                                Mylog.e(e);
                            }
                        }
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                                Mylog.e(e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Mylog.w(e);
            }
        }
        return null;
    }
    
    public void deleteAllUpdateResultFile () {
        for (String file : UPDATE_RESULT_FILE) {
            try {
                File f = new File(file);
                // A missing file is skipped; a file that exists but cannot be deleted is logged,
                // not thrown.
                if (f.exists() && !f.delete()) {
                    Mylog.w("Cant not delete "+file);
                }
            } catch (Exception e) {
                Mylog.e(e);
            }
        }
    }
}
