/*
 * Stand-in for the device's update daemon behind android.os.UpdateEngine (a Robolectric shadow,
 * registered for every run in robolectric.properties). Used by the tests only. bind keeps the
 * callback; applyPayload checks that the file of a file:// url exists and that the payload region
 * lies inside it, then reports progress, UPDATED_NEED_REBOOT and a successful completion, or the
 * error code of the failed check. Reports go to the bound handler, else the main looper, one step
 * at a time; suspend holds them until resume.
 */
package devicestandin;

import android.os.Handler;
import android.os.Looper;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Implements(value = UpdateEngine.class, isInAndroidSdk = false)
public class ShadowUpdateEngine {
    private static final float[] PROGRESS = {0.25f, 0.5f, 0.75f, 1f};
    private static final List<String> sApplied = new ArrayList<>();

    private UpdateEngineCallback mCallback;
    private Handler mHandler;
    private int mStep = -1;
    private boolean mSuspended;

    /** The urls of the payloads applied so far in this run. */
    public static List<String> applied() {
        return sApplied;
    }

    /**
     * The platform constructor looks up the update engine system service; this stub connects to
     * nothing, so everything it does comes from the methods below.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback, Handler handler) {
        mCallback = callback;
        // With a null handler the platform calls the callback directly on a binder thread; this
        // stub posts every report to the main looper instead.
        mHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
        return true;
    }

    @Implementation
    protected boolean bind(UpdateEngineCallback callback) {
        return bind(callback, null);
    }

    @Implementation
    protected void unbind() {
        mCallback = null;
    }

    @Implementation
    protected void applyPayload(String url, long offset, long size, String[] headerKeyValuePairs) {
        sApplied.add(url);
        File file = new File(url.replaceFirst("^file://", ""));
        if (!file.isFile()) {
            complete(UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR);
        } else if (offset < 0 || size <= 0 || offset + size > file.length()) {
            complete(UpdateEngine.ErrorCodeConstants.PAYLOAD_SIZE_MISMATCH_ERROR);
        } else {
            mStep = 0;
            mSuspended = false;
            post(this::step);
        }
    }

    @Implementation
    protected void suspend() {
        mSuspended = true;
    }

    @Implementation
    protected void resume() {
        if (mSuspended) {
            mSuspended = false;
            post(this::step);
        }
    }

    @Implementation
    protected void cancel() {
        mStep = -1;
    }

    @Implementation
    protected void resetStatus() {
        mStep = -1;
        mSuspended = false;
    }

    private void step() {
        if (mSuspended || mStep < 0 || mCallback == null) {
            return;
        }
        if (mStep < PROGRESS.length) {
            mCallback.onStatusUpdate(UpdateEngine.UpdateStatusConstants.DOWNLOADING, PROGRESS[mStep++]);
            post(this::step);
            return;
        }
        mStep = -1;
        mCallback.onStatusUpdate(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, 1f);
        mCallback.onPayloadApplicationComplete(UpdateEngine.ErrorCodeConstants.SUCCESS);
    }

    private void complete(int errorCode) {
        post(() -> {
            if (mCallback != null) {
                mCallback.onPayloadApplicationComplete(errorCode);
            }
        });
    }

    private void post(Runnable runnable) {
        (mHandler != null ? mHandler : new Handler(Looper.getMainLooper())).post(runnable);
    }
}
