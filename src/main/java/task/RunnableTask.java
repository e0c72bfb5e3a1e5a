package task;

import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import androidx.core.content.ContextCompat;

import co.id.lorrivik.wilkonter.MainActivity;

import com.journeyapps.barcodescanner.ScanOptions;

import java.util.concurrent.CountDownLatch;

/**
 * UI-thread work of the page's requests. Kind 10 (first = the page's PermissionRequest, second =
 * the activity) grants the camera when CAMERA is granted, else keeps the request pending and asks
 * for CAMERA. Kind 9 (first = the activity, second = the bridge's latch) starts the QR scanner.
 */
public final class RunnableTask implements Runnable {
    public final Object first;
    public final int kind;
    public final Object second;

    public RunnableTask(Object first, int kind, Object second) {
        this.first = first;
        this.kind = kind;
        this.second = second;
    }

    @Override
    public void run() {
        if (kind == 10) {
            PermissionRequest request = (PermissionRequest) first;
            MainActivity activity = (MainActivity) second;
            if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                request.grant(request.getResources());
                return;
            }
            activity.pendingPermissionRequest = request;
            activity.cameraLauncher.launch("android.permission.CAMERA");
        } else {
            MainActivity activity = (MainActivity) first;
            try {
                activity.scanLauncher.launch(new ScanOptions());
            } catch (RuntimeException e) {
                // the scanner could not start: the waiting bridge call answers at once
                ((CountDownLatch) second).countDown();
            }
        }
    }
}
