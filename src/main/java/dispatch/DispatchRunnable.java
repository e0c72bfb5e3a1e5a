package dispatch;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the short UI sound named name ("success", "error", anything else a plain beep); kind 18 is
 * FeedbackTask's. Runs on its own thread, since it waits for the tone to end.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final String name;

    public DispatchRunnable(int kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    @Override
    public void run() {
        int tone = "success".equals(name) ? ToneGenerator.TONE_PROP_ACK
                : "error".equals(name) ? ToneGenerator.TONE_PROP_NACK
                : ToneGenerator.TONE_PROP_BEEP;
        ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
        try {
            generator.startTone(tone, 200);
            Thread.sleep(250);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            generator.release();
        }
    }
}
