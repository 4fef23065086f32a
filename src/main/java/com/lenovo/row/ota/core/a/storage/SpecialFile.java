/*
 * A File whose getCanonicalPath returns the path given at construction instead of resolving the
 * path on the file system.
 */
package com.lenovo.row.ota.core.a.storage;

import java.io.File;
import java.io.IOException;

public class SpecialFile extends File {

    String mPathForRecovery;

    public SpecialFile(String path, String pathForRecovery) {
        super(path);
        mPathForRecovery = pathForRecovery;
    }

    @Override
    public String getCanonicalPath() throws IOException {
        return mPathForRecovery;
    }

}
