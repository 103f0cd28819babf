// Stand-in for the Baidu TTS SDK's SpeechSynthesizer. No speech engine is bundled here: a text is
// turned into 16 kHz mono 16-bit PCM computed from it, one short quiet tone per letter or digit
// and silence for anything else, so the audio length is proportional to the text. The speed,
// pitch and volume parameters (0..15, default 5) change the length, tone and loudness.
//
// Requests are queued and worked off one at a time on a worker thread, which calls the listener
// as the SDK does: onSynthesizeStart, onSynthesizeDataArrived (one fresh chunk per character, with
// the number of characters done as progress), onSynthesizeFinish and, for speak(), onSpeechStart,
// onSpeechProgressChanged and onSpeechFinish while the PCM plays through an AudioTrack.
// pause() holds the work (and the playback) before the next chunk until resume(); stop() drops
// the current and queued requests, whose remaining callbacks are then not made.
package com.baidu.tts.client;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "tts_text_model_file";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "tts_speech_model_file";

    private static final String TAG = "SpeechSynthesizer";
    private static final int SAMPLE_RATE = 16000;
    /** Longest text accepted by one request, in GBK bytes. */
    private static final int MAX_TEXT_BYTES = 1024;
    private static final int ERROR_NOT_ACCEPTED = -1;
    private static final int ERROR_TEXT_TOO_LONG = -301;
    /** Engine type reported with each chunk (the app's listeners ignore it). */
    private static final int ENGINE_TYPE = 0;

    private static SpeechSynthesizer instance;

    private final Object lock = new Object();
    private final ArrayDeque<Job> queue = new ArrayDeque<>();
    private final Map<String, String> params = new HashMap<>();
    private SpeechSynthesizerListener listener;
    private Thread worker;
    private boolean paused;
    private boolean released;
    /** Raised by stop(): requests made before it are dropped. */
    private int generation;
    private int nextUtteranceId;

    private SpeechSynthesizer() {
    }

    public static synchronized SpeechSynthesizer getInstance() {
        if (instance == null) {
            instance = new SpeechSynthesizer();
        }
        return instance;
    }

    /** Accepted for the SDK's set-up sequence; the stand-in needs no context. */
    public int setContext(Context context) {
        return 0;
    }

    public int setSpeechSynthesizerListener(SpeechSynthesizerListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
        return 0;
    }

    /** Accepted for the SDK's set-up sequence; the stand-in needs no account. */
    public int setAppId(String appId) {
        return 0;
    }

    /** Accepted for the SDK's set-up sequence; the stand-in needs no account. */
    public int setApiKey(String apiKey, String secretKey) {
        return 0;
    }

    public int setParam(String key, String value) {
        synchronized (lock) {
            params.put(key, value);
        }
        return 0;
    }

    public int initTts(TtsMode mode) {
        return 0;
    }

    /**
     * Synthesizes and plays the text. Returns 0 when queued, -1 for an empty text or after
     * release(), -301 for a text over 1024 GBK bytes.
     */
    public int speak(String text) {
        return enqueue(text, null, true);
    }

    public int speak(String text, String utteranceId) {
        return enqueue(text, utteranceId, true);
    }

    /** Synthesizes the text without playing it. Return values as for speak. */
    public int synthesize(String text) {
        return enqueue(text, null, false);
    }

    public int synthesize(String text, String utteranceId) {
        return enqueue(text, utteranceId, false);
    }

    public int pause() {
        synchronized (lock) {
            paused = true;
        }
        return 0;
    }

    public int resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
        return 0;
    }

    public int stop() {
        synchronized (lock) {
            generation++;
            queue.clear();
            paused = false;
            lock.notifyAll();
        }
        return 0;
    }

    /** Stops everything and ends the worker; getInstance() then returns a new synthesizer. */
    public void release() {
        stop();
        synchronized (lock) {
            released = true;
            listener = null;
            lock.notifyAll();
        }
        synchronized (SpeechSynthesizer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private int enqueue(String text, String utteranceId, boolean speak) {
        if (text == null || text.isEmpty()) {
            return ERROR_NOT_ACCEPTED;
        }
        if (text.getBytes(Charset.forName("GBK")).length > MAX_TEXT_BYTES) {
            return ERROR_TEXT_TOO_LONG;
        }
        synchronized (lock) {
            if (released) {
                return ERROR_NOT_ACCEPTED;
            }
            String id = utteranceId != null ? utteranceId : String.valueOf(nextUtteranceId++);
            queue.add(new Job(text, id, speak, generation, new HashMap<>(params)));
            if (worker == null) {
                worker = new Thread(this::work, TAG);
                worker.setDaemon(true);
                worker.start();
            }
            lock.notifyAll();
        }
        return 0;
    }

    private void work() {
        while (true) {
            Job job;
            SpeechSynthesizerListener l;
            synchronized (lock) {
                while (queue.isEmpty() && !released) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (released) {
                    worker = null;
                    return;
                }
                job = queue.poll();
                l = listener;
            }
            if (l == null) {
                continue;
            }
            try {
                run(job, l);
            } catch (RuntimeException e) {
                // A failing listener must not end the worker for later requests.
                Log.w(TAG, "listener failed for utterance " + job.id, e);
            }
        }
    }

    private void run(Job job, SpeechSynthesizerListener l) {
        List<byte[]> chunks = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        int volume = intParam(job.params, PARAM_VOLUME);
        int speed = intParam(job.params, PARAM_SPEED);
        int pitch = intParam(job.params, PARAM_PITCH);
        int samplesPerChar = SAMPLE_RATE * 250 / 1000 * 10 / (speed + 5);
        for (int i = 0; i < job.text.length(); ) {
            int codePoint = job.text.codePointAt(i);
            i += Character.charCount(codePoint);
            chunks.add(renderChar(codePoint, samplesPerChar, volume, pitch));
            progress.add(i);
        }

        l.onSynthesizeStart(job.id);
        for (int i = 0; i < chunks.size(); i++) {
            if (!awaitTurn(job, null)) {
                return;
            }
            l.onSynthesizeDataArrived(job.id, chunks.get(i), progress.get(i), ENGINE_TYPE);
        }
        if (!awaitTurn(job, null)) {
            return;
        }
        l.onSynthesizeFinish(job.id);
        if (!job.speak) {
            return;
        }

        AudioTrack track = openTrack();
        try {
            l.onSpeechStart(job.id);
            for (int i = 0; i < chunks.size(); i++) {
                if (!awaitTurn(job, track)) {
                    return;
                }
                if (track != null) {
                    track.write(chunks.get(i), 0, chunks.get(i).length);
                }
                l.onSpeechProgressChanged(job.id, progress.get(i));
            }
            if (!awaitTurn(job, track)) {
                return;
            }
            l.onSpeechFinish(job.id);
        } finally {
            if (track != null) {
                track.release();
            }
        }
    }

    /**
     * Waits while paused (pausing the playback too). Returns false when the job was stopped or
     * the wait was interrupted.
     */
    private boolean awaitTurn(Job job, AudioTrack track) {
        synchronized (lock) {
            boolean held = false;
            while (paused && job.generation == generation && !released) {
                if (!held && track != null) {
                    track.pause();
                }
                held = true;
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }
            if (job.generation != generation || released) {
                return false;
            }
            if (held && track != null) {
                track.play();
            }
            return true;
        }
    }

    /** Returns null when no audio output can be opened; speech then runs without sound. */
    private static AudioTrack openTrack() {
        int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        try {
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuffer, 4096), AudioTrack.MODE_STREAM);
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                track.release();
                return null;
            }
            track.play();
            return track;
        } catch (RuntimeException e) {
            Log.w(TAG, "no audio output", e);
            return null;
        }
    }

    /** A parameter from 0 to 15; missing or unreadable values give the SDK's default 5. */
    private static int intParam(Map<String, String> params, String key) {
        String value = params.get(key);
        if (value == null) {
            return 5;
        }
        try {
            return Math.max(0, Math.min(15, Integer.parseInt(value.trim())));
        } catch (NumberFormatException e) {
            return 5;
        }
    }

    /**
     * Letters and digits become a sine tone whose frequency follows the pitch and the character,
     * with 10 ms fades; everything else is silence. At volume 15 the peak is 3000 of 32767.
     */
    private static byte[] renderChar(int codePoint, int samples, int volume, int pitch) {
        byte[] out = new byte[samples * 2];
        if (!Character.isLetterOrDigit(codePoint)) {
            return out;
        }
        double frequency = 150 + pitch * 10 + (codePoint % 12) * 15;
        int amplitude = volume * 200;
        int fade = Math.min(samples / 4, SAMPLE_RATE / 100);
        for (int i = 0; i < samples; i++) {
            double envelope = 1.0;
            if (i < fade) {
                envelope = (double) i / fade;
            } else if (i >= samples - fade) {
                envelope = (double) (samples - 1 - i) / fade;
            }
            int v = (int) Math.round(Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * amplitude * envelope);
            out[2 * i] = (byte) v;
            out[2 * i + 1] = (byte) (v >> 8);
        }
        return out;
    }

    private static final class Job {
        final String text;
        final String id;
        final boolean speak;
        final int generation;
        final Map<String, String> params;

        Job(String text, String id, boolean speak, int generation, Map<String, String> params) {
            this.text = text;
            this.id = id;
            this.speak = speak;
            this.generation = generation;
            this.params = params;
        }
    }
}
