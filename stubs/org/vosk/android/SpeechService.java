// Stand-in for Vosk's SpeechService (no registry here serves Vosk). It reads the microphone but
// has no acoustic model: sound is reported as "[unk]", Vosk's unknown word, and silence as "".
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.vosk.Recognizer;

import java.io.IOException;

public class SpeechService {
    /** A buffer with a sample louder than this holds sound. */
    private static final int LOUD = 1000;

    private final int sampleRate;
    private final int bufferSize;
    private final AudioRecord recorder;
    private volatile boolean stopped;
    private volatile Thread thread;

    /**
     * The recognizer is ignored here, unlike Vosk's SpeechService, which feeds every buffer to it
     * and reports the recognizer's hypotheses.
     */
    public SpeechService(Recognizer recognizer, float sampleRate) {
        this.sampleRate = (int) sampleRate;
        bufferSize = this.sampleRate / 5;
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, this.sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2);
    }

    public boolean startListening(RecognitionListener listener) {
        return startListening(listener, -1);
    }

    /** timeout: milliseconds of audio, or -1 for none. */
    public boolean startListening(RecognitionListener listener, int timeout) {
        if (thread != null) {
            return false;
        }
        stopped = false;
        thread = new Thread(() -> listen(listener, timeout));
        thread.start();
        return true;
    }

    /** The listener gets onFinalResult before this returns. */
    public boolean stop() {
        Thread running = thread;
        if (running == null) {
            return false;
        }
        stopped = true;
        if (running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
        return true;
    }

    public void shutdown() {
        stop();
        recorder.release();
    }

    /**
     * The listener is called directly on this listening thread in the stub, whereas Vosk's
     * SpeechService posts its callbacks to the main looper.
     */
    private void listen(RecognitionListener listener, int timeout) {
        short[] buffer = new short[bufferSize];
        long remaining = timeout < 0 ? Long.MAX_VALUE : (long) timeout * sampleRate / 1000;
        boolean sound = false;
        recorder.startRecording();
        while (!stopped) {
            if (remaining <= 0) {
                recorder.stop();
                listener.onTimeout();
                return;
            }
            int read = recorder.read(buffer, 0, buffer.length);
            if (read < 0) {
                recorder.stop();
                listener.onError(new IOException("Microphone read failed: " + read));
                return;
            }
            remaining -= read;
            if (loud(buffer, read)) {
                sound = true;
                listener.onPartialResult("{\"partial\": \"[unk]\"}");
            } else if (sound) {
                sound = false;
                listener.onResult("{\"text\": \"[unk]\"}");
            }
        }
        recorder.stop();
        listener.onFinalResult(sound ? "{\"text\": \"[unk]\"}" : "{\"text\": \"\"}");
    }

    private static boolean loud(short[] buffer, int read) {
        for (int i = 0; i < read; i++) {
            if (Math.abs(buffer[i]) > LOUD) {
                return true;
            }
        }
        return false;
    }
}
