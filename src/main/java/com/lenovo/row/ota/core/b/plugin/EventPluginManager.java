/*
 * Fans each update-flow event out to a list of listeners, acting as one process-wide dispatcher
 * that itself implements the listener interface. Callers get the shared instance with getInstance,
 * register listeners with addListener, and then call the event methods; an event raised before any
 * listener is added loops over an empty list and is lost. Every event method walks the list in
 * registration order, hands the same arguments to each listener, and catches and logs whatever a
 * listener throws so the rest still run. destroy notifies each listener and then empties the list,
 * leaving the singleton itself in place.
 */
package com.lenovo.row.ota.core.b.plugin;

import com.lenovo.row.ota.core.a.android.Mylog;
import com.lenovo.row.ota.core.a.device.DeviceInfo;
import com.lenovo.row.ota.core.a.exceptions.OtaException;
import com.lenovo.row.ota.core.a.otapackage.OtaPackageInfo;
import com.lenovo.row.ota.core.a.serverconfig.ServerConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventPluginManager implements EventListenerInterface {
    /**
     * A copy-on-write list, so add and clear calls from other threads neither corrupt it nor break
     * a dispatch loop that is iterating it.
     */
    private List<EventListenerInterface> mListeners;
    /**
     * Created lazily by getInstance and never reset, so destroy empties this same instance rather
     * than discarding it.
     */
    private static EventPluginManager sInstance;
    
    /**
     * Private so the only instance comes from getInstance.
     */
    private EventPluginManager() {
        mListeners = new CopyOnWriteArrayList<EventListenerInterface>();
    }
    
    /**
     * Synchronized so two threads calling this at once cannot each see null and build separate
     * managers with separate listener lists.
     */
    public static synchronized EventPluginManager getInstance() {
        if (sInstance == null) {
            sInstance = new EventPluginManager();
        }
        return sInstance;
    }
    
    /**
     * No duplicate check: a listener added twice is stored twice and receives every event twice.
     * There is no matching remove, so a listener stays registered until destroy clears the list.
     */
    public void addListener(EventListenerInterface listener) {
        mListeners.add(listener);
    }
    
    /**
     * Listeners must be registered again after this, since the list stays empty until addListener
     * is called again.
     */
    public void destroy() {
        for (EventListenerInterface listener : mListeners) {
            // Each listener gets its own try, so a failing destroy neither stops the others from
            // being destroyed nor keeps the list from being cleared.
            try {
                listener.destroy();
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
        // Runs after the loop; the loop walks a snapshot, so a listener added while the loop runs
        // is removed here without its destroy being called.
        mListeners.clear();
    }
    
    /**
     * Every dispatch method below follows this pattern: iterate a snapshot of the list in
     * registration order, call the same method on each listener, and catch Throwable, which covers
     * Errors as well as exceptions, so one listener that throws cannot cut the event short for the
     * rest.
     */
    public void clickRebootFromNotification() {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.clickRebootFromNotification();
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }
    public void clickRebootNowFromDialog() {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.clickRebootNowFromDialog();
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }
    public void clickOneHourLaterFromDialog() {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.clickOneHourLaterFromDialog();
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }
    public void clickRebootNowFromForceDialog() {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.clickRebootNowFromForceDialog();
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }
    public void clickRebootFromForceNotification() {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.clickRebootFromForceNotification();
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    /**
     * Example: with listeners A, B and C where B throws, A and C both receive the call, B's
     * throwable goes to Mylog.w, and the caller sees no exception.
     */
    public void userClickedCheckNewVersion(DeviceInfo deviceInfo) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.userClickedCheckNewVersion(deviceInfo);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    public void userClickedDownloadPackage(DeviceInfo deviceInfo, OtaPackageInfo packageInfo) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.userClickedDownloadPackage(deviceInfo, packageInfo);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    public void onQueryNewVersionStart(DeviceInfo deviceInfo, boolean isUserQuery) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onQueryNewVersionStart(deviceInfo, isUserQuery);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    /**
     * The catch variable is named e1 because e already names the parameter, so what gets logged is
     * the listener's own throwable, not the OtaException being reported.
     */
    public void onQueryNewVersionNetworkError(DeviceInfo deviceInfo, OtaException e) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onQueryNewVersionNetworkError(deviceInfo, e);
            } catch (Throwable e1) {
               Mylog.w(e1);
            }
        }
    }

    public void onQueryNewVersionServerError(DeviceInfo deviceInfo, OtaException e) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onQueryNewVersionServerError(deviceInfo, e);
            } catch (Throwable e1) {
               Mylog.w(e1);
            }
        }
    }

    /**
     * The same info reference is handed to every listener, so a change one listener makes to it is
     * seen by the listeners after it.
     */
    public void onQueryNewVersionOk(DeviceInfo deviceInfo, OtaPackageInfo info) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onQueryNewVersionOk(deviceInfo, info);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    public void onDownloadStart(DeviceInfo deviceInfo, OtaPackageInfo info) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onDownloadStart(deviceInfo, info);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    /**
     * The error object is passed through unchanged to each listener; nothing here inspects or
     * wraps it.
     */
    public void onDownloadError(DeviceInfo deviceInfo, OtaPackageInfo info, OtaException e) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onDownloadError(deviceInfo, info, e);
            } catch (Throwable e1) {
               Mylog.w(e1);
            }
        }
    }

    public void onDownloadOk(DeviceInfo deviceInfo, OtaPackageInfo info) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onDownloadOk(deviceInfo, info);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    public void onInstallStart(DeviceInfo deviceInfo, OtaPackageInfo info, boolean isReboot) {
        for (EventListenerInterface listener : mListeners) {
            try {
                // This line is inside the loop, so it is logged once per listener: three listeners
                // give three log lines, and with no listeners nothing is logged at all.
                Mylog.w("==========onInstallStart============");
                listener.onInstallStart(deviceInfo, info, isReboot);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    public void onInstallError(DeviceInfo deviceInfo, OtaPackageInfo info, OtaException e) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onInstallError(deviceInfo, info, e);
            } catch (Throwable e1) {
               Mylog.w(e1);
            }
        }
    }

    public void onInstallOk(DeviceInfo deviceInfo, OtaPackageInfo info) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onInstallOk(deviceInfo, info);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    public void onQueryServerConfigStart(DeviceInfo deviceInfo) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onQueryServerConfigStart(deviceInfo);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    /**
     * serverConfig is forwarded untouched; the manager keeps no copy of it and holds no state
     * besides the listener list.
     */
    public void onQueryServerConfigOk(DeviceInfo deviceInfo, ServerConfig serverConfig) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onQueryServerConfigOk(deviceInfo, serverConfig);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    public void onQueryServerConfigError(DeviceInfo deviceInfo, OtaException e) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onQueryServerConfigError(deviceInfo, e);
            } catch (Throwable e1) {
               Mylog.w(e1);
            }
        }
    }

    public void onDownloadCancelled(DeviceInfo deviceInfo, OtaPackageInfo info) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onDownloadCancelled(deviceInfo, info);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    public void onVerifyOtaPackageOk(DeviceInfo deviceInfo, OtaPackageInfo info) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onVerifyOtaPackageOk(deviceInfo, info);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    public void onVerifyOtaPackageError(DeviceInfo deviceInfo, OtaPackageInfo info, OtaException e) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onVerifyOtaPackageError(deviceInfo, info, e);
            } catch (Throwable e1) {
               Mylog.w(e1);
            }
        }
    }

    public void onRebootToInstall(DeviceInfo deviceInfo, OtaPackageInfo info) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onRebootToInstall(deviceInfo, info);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    /**
     * Unlike the other error callbacks here, this one receives no OtaException; listeners get only
     * the device and package.
     */
    public void onRebootToInstallError(DeviceInfo deviceInfo, OtaPackageInfo info) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onRebootToInstallError(deviceInfo, info);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    public void onWlanAutoDownloadChange(DeviceInfo deviceInfo, OtaPackageInfo info, boolean on) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onWlanAutoDownloadChange(deviceInfo, info, on);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    public void onNightAutoDownloadChange(DeviceInfo deviceInfo, OtaPackageInfo info, boolean on) {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onNightAutoDownloadChange(deviceInfo, info, on);
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    /**
     * Dispatch runs synchronously on the caller's thread; this method returns only after every
     * listener has run.
     */
    public void onBatteryOk() {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onBatteryOk();
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }

    public void onBatteryLow() {
        for (EventListenerInterface listener : mListeners) {
            try {
                listener.onBatteryLow();
            } catch (Throwable e) {
               Mylog.w(e);
            }
        }
    }
}
