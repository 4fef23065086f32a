/*
 * Chooses a directory for downloaded update packages, finds a package already on disk, deletes
 * downloaded packages and builds the file handed to recovery. Candidate directories come from
 * getStorageList; a directory qualifies through isPathOkForOtaPackage, which creates it, probes
 * that a file can be written there and compares free space with package size plus a margin.
 * Package files are named getMd5() followed by OTA_FILE_SUFFIX, and that suffix is how
 * deletedAllDownloadedPackage picks what to remove.
 */
package com.lenovo.row.ota.core.a.storage;

import android.content.Context;

import com.lenovo.row.ota.core.a.android.MySystemProp;
import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.exceptions.OtaExceptionNoFreeStorage;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class FuseDevice implements StorageInfoInterface {

    final static String PATH_CACHE = "/cache/recovery";

    final static String PATH_SDCARD_0 = "/storage/sdcard0/";
    final static String PATH_SDCARD_1 = "/storage/sdcard1/";
    final static String DEFAULT_EXT_SD_RECOVERY_PATH = "/sdcard2/";


    final static String OTA_FILE_SUFFIX = "_lenovoota.zip";
    /**
     * 250 * 1024 * 1024 = 262,144,000 bytes still fits in int before it widens to long; a factor
     * like 8192 would overflow int first. Paths under PATH_CACHE use the larger 419,430,400-byte
     * margin below.
     */
    final static long ADDTIONAL_FREE_SPACE = 250 * 1024 * 1024;
    final static long ADDTIONAL_FREE_SPACE_FOR_CACHE = 400 * 1024 * 1024;
    Context mContext = null;

    FuseDevice(Context context) {
        mContext = context;
        Mylog.d("newupatePatch==" + context.getFilesDir().getPath() + "lenovoota");
    }

    @Override
    public String getOtaPackageStoreFile(OtaPackageInfo otaPackageInfo) throws OtaExceptionNoFreeStorage {
        // Returns the first candidate that passes the checks, joined with the file name, and
        // throws OtaExceptionNoFreeStorage when none does.
        ArrayList<String> list = getStorageList();
        for (String item : list) {
            if (isPathOkForOtaPackage(item, otaPackageInfo)) {
                return item + File.separator + getOtaFileName(otaPackageInfo);
            }
        }
        throw new OtaExceptionNoFreeStorage();
    }

    /**
     * The list order is the order of preference; with one entry, every loop in this class runs
     * once.
     */
    ArrayList<String> getStorageList() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("/data/ota_package");
        return list;
    }

    String getOtaFileName(OtaPackageInfo otaPackageInfo) {
        // Two packages with the same getMd5() value map to the same file path.
        return otaPackageInfo.getMd5() + OTA_FILE_SUFFIX;
    }

    boolean isPathOkForOtaPackage(String path, OtaPackageInfo otaPackageInfo) {
        try {
            FileUtil.createDirIfNotExsist(path);
        } catch (Throwable e) {
            Mylog.w("Can not create dir " + path);
            Mylog.w(e);
            return false;
        }
        if (!new File(path).canWrite()) {
            Mylog.w("Can not wrrite " + path);
            return false;
        }
        // test whether a file can be created under the dir
        File tmpFile = null;
        try {
            // The probe name ends with OTA_FILE_SUFFIX, so a probe left behind after a failed
            // delete is later removed by deletedAllDownloadedPackage.
            tmpFile = new File(new File(path), System.currentTimeMillis() + "_test_file" + OTA_FILE_SUFFIX);
            // A false return because the name already exists does not reject the path; only an
            // exception does.
            tmpFile.createNewFile();
        } catch (Exception e) {
            Mylog.w("Can not delete/create file under dir " + path);
            Mylog.e(e);
            return false;
        } finally {
            if (tmpFile != null) {
                tmpFile.delete();
            }

        }

        long availableSpace = FileUtil.getDiskFreeSpace(path);
        long additionalSpace = ADDTIONAL_FREE_SPACE;
        if (path.startsWith(PATH_CACHE)) {
            additionalSpace = ADDTIONAL_FREE_SPACE_FOR_CACHE;
        }
        // Example: a 1,000,000,000-byte package in a non-cache directory needs at least
        // 1,262,144,000 bytes free; exactly that much passes, because the check uses a strict
        // greater-than.
        if (otaPackageInfo.getSize() + additionalSpace > availableSpace) {
            return false;
        }

        return true;
    }

    @Override
    public String searchOtaFileLocationAfterSwitchSd(OtaPackageInfo otaPackageInfo) throws OtaExceptionNoFreeStorage {
        // Prefers a directory that already holds this package's file and still passes the checks,
        // which count the full package size even though the file exists; otherwise it falls back
        // to picking a new location, which may throw.
        ArrayList<String> list = getStorageList();
        for (String item : list) {
            String otafile = item + File.separator + getOtaFileName(otaPackageInfo);
            if (!FileUtil.fileExsit(otafile)) {
                continue;
            }
            if (isPathOkForOtaPackage(item, otaPackageInfo)) {
                return otafile;
            }
        }
        return getOtaPackageStoreFile(otaPackageInfo);
    }

    @Override
    public synchronized void deletedAllDownloadedPackage() {
        try {
            ArrayList<String> list = getStorageList();
            for (String item : list) {
                File dir = new File(item);
                // listFiles returns null for a non-directory or on an I/O error, so such entries
                // are skipped before iterating.
                if (!dir.isDirectory() || dir.listFiles() == null) {
                    continue;
                }
                for (File child : dir.listFiles()) {
                    if (!child.getAbsolutePath().endsWith(OTA_FILE_SUFFIX))
                        continue;
                    // A failure on one file is logged and the loop moves on; the outer catch keeps
                    // any error from leaving the method.
                    try {
                        Mylog.d("Deleteing " + child.getAbsolutePath());
                        if (!child.delete())
                            Mylog.e("Can not delete " + child.getAbsolutePath());
                    } catch (Throwable e) {
                        Mylog.e(e);
                    }
                }
            }
        } catch (Throwable e) {
            Mylog.e(e);
        }
    }

    @Override
    public File getStorageFileForRecoverySystem(OtaPackageInfo otaPackageInfo) {
        String real_path = otaPackageInfo.getmOtaPackageLocalFile();
        Mylog.d("real_path=" + real_path);
        String local_path = real_path;

        String recovery_extsd = MySystemProp.getInstance().getProperty("ro.odm.lenovo.ota.extsd", null);
        // A missing or empty property falls back to DEFAULT_EXT_SD_RECOVERY_PATH, so
        // "/storage/sdcard0/x.zip" is mapped to "/sdcard2/x.zip".
        if (recovery_extsd == null || recovery_extsd.length() <= 0) {
            recovery_extsd = DEFAULT_EXT_SD_RECOVERY_PATH;
        } else {
            Mylog.d("Using   " + "ro.odm.lenovo.ota.extsd" + ":" + recovery_extsd);
        }
        Mylog.d("recovery_extsd = " + recovery_extsd);
        if (real_path.startsWith(PATH_SDCARD_0)) {
            real_path = real_path.replace(PATH_SDCARD_0, recovery_extsd);
        }
        if (real_path.startsWith(PATH_SDCARD_1)) {
            real_path = real_path.replace(PATH_SDCARD_1, recovery_extsd);
        }
        Mylog.d("File patch to recovery is" + real_path);
        // the mapped path is only logged; recovery gets the local path
        return new SpecialFile(local_path, local_path);
    }


}
