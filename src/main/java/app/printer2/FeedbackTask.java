/*
 * Runs one feedback request for the bridge's activity, chosen by taskType. Type 0 vibrates with a
 * waveform picked by pattern. Any other type trims pattern into a sound name and passes it to a
 * DispatchRunnable on a new thread, but only when an AudioManager is found and the ringer is not
 * silent.
 */
package app.printer2;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;

import android.os.VibrationEffect;
import dispatch.DispatchRunnable;
import text.StringUtils;

public final class FeedbackTask implements Runnable {

    public final WebAppBridge bridge;
    public final String pattern;
    public final int taskType;

    public FeedbackTask(WebAppBridge bridge, String pattern, int taskType) {
        this.taskType = taskType;
        this.bridge = bridge;
        this.pattern = pattern;
    }

    @Override
    public void run() {
        Context context;
        if (this.taskType == 0) {
            context = this.bridge.activity;
            String pattern = this.pattern;
            Vibrator defaultVibrator = null;
            // API 31 and up get the vibrator from VibratorManager. Older releases look up the
            // "vibrator" service and keep it only if it is a Vibrator. With no vibrator found,
            // defaultVibrator stays null and the task does nothing.
            if (Build.VERSION.SDK_INT >= 31) {
                VibratorManager vibratorManager = (VibratorManager) context.getSystemService(VibratorManager.class);
                if (vibratorManager != null) {
                    defaultVibrator = vibratorManager.getDefaultVibrator();
                }
            } else {
                Object systemService = context.getSystemService("vibrator");
                if (systemService instanceof Vibrator) {
                    defaultVibrator = (Vibrator) systemService;
                }
            }
            if (defaultVibrator != null) {
                // Timings alternate off and on durations in milliseconds, starting with a zero
                // delay. "success" gives two 40 ms pulses and "error" three 80 ms pulses; any
                // other pattern gives two 50 ms pulses.
                long[] timings;
                if (pattern.equals("success")) {
                    timings = new long[]{0, 40, 60, 40};
                } else if (pattern.equals("error")) {
                    timings = new long[]{0, 80, 60, 80, 60, 80};
                } else {
                    timings = new long[]{0, 50, 40, 50};
                }
                // A repeat index of -1 plays the waveform once. API 26 and up need a
                // VibrationEffect, and older releases use the array overload.
                if (Build.VERSION.SDK_INT >= 26) {
                    defaultVibrator.vibrate(VibrationEffect.createWaveform(timings, -1));
                } else {
                    defaultVibrator.vibrate(timings, -1);
                }
            }
        } else {
            context = this.bridge.activity;
            String pattern = this.pattern;
            String trimmed = StringUtils.trim(pattern).toString();
            // A blank or whitespace-only name falls back to "notification", so the dispatched job
            // always gets a non-blank name.
            if (StringUtils.isBlank(trimmed)) {
                trimmed = "notification";
            }
            Object systemService = context.getSystemService("audio");
            AudioManager audioManager = null;
            if (systemService instanceof AudioManager) {
                audioManager = (AudioManager) systemService;
            }
            // Ringer mode 0 is silent: no sound is played then
            if (audioManager != null && audioManager.getRingerMode() != 0) {
                // The sound job runs on its own thread with dispatch code 18, so this run returns
                // without waiting for it.
                new Thread(new DispatchRunnable(18, trimmed)).start();
            }
        }
    }
}
