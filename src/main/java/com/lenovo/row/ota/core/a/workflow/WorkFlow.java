/*
 * WorkFlowManager stores a stage by name() and reads it back with valueOf, so renaming a constant
 * makes stored values read as INIT.
 */
package com.lenovo.row.ota.core.a.workflow;

/**
 * The stages of an update. The engine sends these names in set.workflow, and they are stored by
 * name, so valueOf reads them back.
 */
public enum WorkFlow {
    INIT,
    CHECKING_NEW_VERSION,
    NEW_VERSION_FOUND,
    DOWNLOADING,
    VERIFY_PACKAGE,
    CHECK_BATTERY,
    REBOOT_INSTALL,
    AB_INSTALLING,
    AB_COMPLETE
}
