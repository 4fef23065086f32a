/*
 * Storage operations for update packages: choosing where to store one, finding an existing
 * download again, deleting downloads and building the file handed to recovery.
 */
package com.lenovo.row.ota.core.a.storage;

import com.lenovo.row.ota.core.a.exceptions.OtaExceptionNoFreeStorage;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;

import java.io.File;

public interface StorageInfoInterface {
    String getOtaPackageStoreFile(OtaPackageInfo otaPackageInfo) throws OtaExceptionNoFreeStorage;

    String searchOtaFileLocationAfterSwitchSd(OtaPackageInfo otaPackageInfo) throws OtaExceptionNoFreeStorage;

    void deletedAllDownloadedPackage();

    File getStorageFileForRecoverySystem(OtaPackageInfo otaPackageInfo);
}
