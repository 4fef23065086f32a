/*
 * Lets the user pick an update zip through the system document picker, copies it to
 * /data/ota_package/ota.zip on a background thread, and hands that file to UpdateEngine for
 * installation. The click handler opens the picker with request code 200; onActivityResult then
 * posts the copy-and-apply job to the work handler. UpdateEngine reports progress and the final
 * result through a callback object that is bound in onResume and unbound in onPause, so progress
 * only reaches the screen while the activity is in the foreground. The copied zip is deleted once
 * applying ends, whether it succeeded or failed.
 */
package com.lenovo.row.ota.core.d.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ServiceSpecificException;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.android.internal.widget.RecyclerView;
import com.lenovo.ota.R;
import com.lenovo.row.ota.abupdate.PayloadSpec;
import com.lenovo.row.ota.abupdate.PayloadSpecs;
import com.lenovo.row.ota.core.a.android.Mylog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UpdateFromExternalStorageActivity extends Activity implements View.OnClickListener {

    private TextView mStatusTxt;
    private UpdateEngine mUpdateEngine;
    private UpdateEngineCallback mUpdateEngineCallback;
    /**
     * Handler on a dedicated "work" HandlerThread that runs the file copy and applyPayload away
     * from the main thread; its looper is stopped in onDestroy.
     */
    private Handler mWorkHandler;
    private TextView mGuideTxt;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_from_external_storage_activity);
        findViewById(zui.platform.R.id.start).setOnClickListener(this);
        mStatusTxt = findViewById(R.id.update_status);
        mRecyclerView = findViewById(R.id.recyclerView);
        mGuideTxt = findViewById(R.id.guide);
        mUpdateEngine = new UpdateEngine();
        // Callback methods do not touch views directly; each screen change goes through
        // runOnUiThread so views are updated only on the main thread.
        mUpdateEngineCallback = new UpdateEngineCallback() {
            @Override
            public void onStatusUpdate(int status, float percent) {
                Log.d("zxj", "status " + status + " percent " + percent);
                // Only downloading progress and the needs-reboot state change the status text;
                // every other status is logged and otherwise ignored.
                switch (status) {
                    case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                        runOnUiThread(() -> {
                            // percent is a fraction, so a value of 0.42 is shown as about 42 after
                            // multiplying by 100.
                            mStatusTxt.setText("正在更新 " + percent * 100);

                        });
                        break;
                    case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                        runOnUiThread(() -> {
                            mStatusTxt.setText("需要重启");
                        });
                        break;
                    default:

                }
            }

            @Override
            public void onPayloadApplicationComplete(int errorCode) {
                Log.d("zxj", "errorCode " + errorCode);
                // The copy is deleted on every completion, success or error, because applying has
                // finished with it.
                File file = new File("/data/ota_package/ota.zip");
                file.delete();
                if (errorCode != 0) {
                    // On a non-zero error code the engine is cancelled; if cancel throws,
                    // resetStatus is the fallback that returns the engine to a state where a new
                    // update can be started.
                    if (mUpdateEngine != null) {
                        try {
                            mUpdateEngine.cancel();
                        } catch (Exception e) {
                            Mylog.d("error e " + e);
                            mUpdateEngine.resetStatus();
                        }
                    }
                    runOnUiThread(() -> {
                        mStatusTxt.setText("更新错误 " + errorCode);
                        mStatusTxt.invalidate();
                    });
                } else {
                    runOnUiThread(() -> {
                        mStatusTxt.setText("更新成功");
                        mStatusTxt.invalidate();
                        mGuideTxt.setText("重启进入新系统");
                        mGuideTxt.invalidate();
                    });
                }
            }
        };
        // Starting the thread before getLooper() is required, because the looper exists only once
        // the thread runs.
        HandlerThread thread = new HandlerThread("work");
        thread.start();
        mWorkHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
            }
        };

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == zui.platform.R.id.start) {
            // Picker limited to openable zip documents; the choice comes back in onActivityResult
            // under request code 200.
            Intent data = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            data.addCategory(Intent.CATEGORY_OPENABLE);
            data.setType("application/zip");
            startActivityForResult(data, 200);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mUpdateEngine != null) {
            // Binding here and unbinding in onPause pairs the callback registration with the
            // foreground lifetime, so a resumed activity picks up the current engine status again.
            mUpdateEngine.bind(mUpdateEngineCallback);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUpdateEngine != null) {
            mUpdateEngine.unbind();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already due run first, so a queued copy job is not dropped
        // halfway through being dispatched.
        mWorkHandler.getLooper().quitSafely();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Mylog.d("requestCode " + requestCode + " resultCode " + resultCode);
        // Proceeds only for the picker's request code with a successful result and non-null data;
        // a cancelled pick leaves the screen unchanged.
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            mGuideTxt.setText("不要进行其他操作，稍等七八分钟");
            mStatusTxt.setText("开始拷贝文件 uri " + data.getData());
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        Uri uri = data.getData();
                        Mylog.d("uri " + uri);
                        in = getContentResolver().openInputStream(uri);
                        // The destination path is fixed and is the same one the completion
                        // callback and the ServiceSpecificException branch delete.
                        out = new FileOutputStream("/data/ota_package/ota.zip");
                        File file = new File("/data/ota_package/ota.zip");
                        // Mode 0644 makes the copy readable by other users, so a process other
                        // than this app's user, such as the update engine, can open it.
                        FileUtils.setPermissions(file,  0644, -1, -1);
                        int c = 1024;
                        byte[] buffer = new byte[c];
                        int len;
                        // Copies in 1024-byte chunks and stops as soon as read returns 0 or -1.
                        while ((len = in.read(buffer)) > 0) {
                            out.write(buffer, 0, len);
                        }
                        Log.d("zxj", "copy done");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mStatusTxt.setText("拷贝完成，开始更新");
                            }
                        });

                        PayloadSpecs payloadSpecs = new PayloadSpecs();
                        // Builds the non-streaming payload description from the copied zip: a URL
                        // to the local file plus the payload's offset, size and header properties.
                        PayloadSpec payloadSpec = payloadSpecs.forNonStreaming(file);
                        List<String> properties = new ArrayList<>(payloadSpec.getProperties());
                        // applyPayload only starts the update; progress and the result arrive
                        // later through the bound callback.
                        mUpdateEngine.applyPayload(payloadSpec.getUrl(), payloadSpec.getOffset(), payloadSpec.getSize(), properties.toArray(new String[0]));
                    } catch (final FileNotFoundException e) {
                        e.printStackTrace();
                        runOnUiThread(() -> mStatusTxt.setText("拷贝失败 " + e.getMessage()));
                    } catch (final IOException e) {
                        e.printStackTrace();
                        runOnUiThread(() -> mStatusTxt.setText("拷贝失败 " + e.getMessage()));
                    } catch (ServiceSpecificException e) {
                        e.printStackTrace();
                        new File("/data/ota_package/ota.zip").delete();
                        runOnUiThread(() -> mStatusTxt.setText("更新错误 " + e.errorCode));
                        try {
                            mUpdateEngine.cancel();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } finally {
                        // Streams are closed in finally whichever branch ran; each close is
                        // guarded on its own so a failure closing one still lets the other close.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 100 belongs to a runtime permission request; a denial or an empty result
        // closes the activity.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Mylog.d("granted");
            } else {
                Mylog.d("denied");
                finish();
            }
        }
    }

}
