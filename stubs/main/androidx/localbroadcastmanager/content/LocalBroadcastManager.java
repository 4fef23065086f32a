/*
 * Stand-in for androidx.localbroadcastmanager (not served by any registry here): a small working
 * replacement with the members the app calls. Broadcasts stay in this process and are delivered
 * on the main looper to every registered receiver whose filter matches.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
    private static final Object LOCK = new Object();
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context context) {
        mAppContext = context;
    }

    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null || sInstance.mAppContext != context.getApplicationContext()) {
                sInstance = new LocalBroadcastManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (mRegistrations) {
            mRegistrations.add(new Registration(receiver, filter));
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (mRegistrations) {
            mRegistrations.removeIf(r -> r.receiver == receiver);
        }
    }

    /**
     * Returns whether any receiver matched. A receiver unregistered before delivery is skipped.
     */
    public boolean sendBroadcast(Intent intent) {
        final List<Registration> matched = new ArrayList<>();
        synchronized (mRegistrations) {
            for (Registration r : mRegistrations) {
                int match = r.filter.match(intent.getAction(), intent.resolveTypeIfNeeded(mAppContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager");
                if (match >= 0) {
                    matched.add(r);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        mMainHandler.post(() -> {
            for (Registration r : matched) {
                boolean registered;
                synchronized (mRegistrations) {
                    registered = mRegistrations.contains(r);
                }
                if (registered) {
                    r.receiver.onReceive(mAppContext, intent);
                }
            }
        });
        return true;
    }
}
