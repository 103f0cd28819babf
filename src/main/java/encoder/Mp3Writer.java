package encoder;

import android.content.Context;

import com.ixnora.ttsnote.engine.mp3.mp3Utils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes 16-bit little-endian PCM (interleaved when there are two channels) to an MP3 file. The
 * samples are those from the buffer's position to its limit; the buffer itself is not moved.
 */
public class Mp3Writer {
    /** One second of stereo 16-bit audio at 44.1 kHz per encoder call. */
    private static final int CHUNK = 176400;

    private final File mOut;
    private final ByteBuffer mPcm;
    private final int mSampleRate;
    private final int mChannels;
    private mp3Utils mEncoder;

    public Mp3Writer(File out, ByteBuffer pcm, int sampleRate, int channels) {
        mOut = out;
        mPcm = pcm;
        mSampleRate = sampleRate;
        mChannels = channels;
    }

    /** Creates the output file and the encoder. The pure-Java encoder needs no context. */
    public void prepare(Context context) throws IOException {
        mEncoder = new mp3Utils();
        if (!mEncoder.InitEncoder(mOut.getPath(), mSampleRate, mChannels)) {
            mEncoder = null;
            throw new IOException("cannot encode " + mSampleRate + " Hz, " + mChannels + " channels to " + mOut);
        }
    }

    /** Encodes the whole buffer and closes the file. prepare() must come first. */
    public void write() throws IOException {
        if (mEncoder == null) {
            throw new IOException("Mp3Writer not prepared");
        }
        try {
            ByteBuffer pcm = mPcm.duplicate();
            int frame = 2 * mChannels;
            byte[] chunk = new byte[CHUNK - CHUNK % frame];
            while (pcm.remaining() >= frame) {
                int len = Math.min(chunk.length, pcm.remaining() - pcm.remaining() % frame);
                pcm.get(chunk, 0, len);
                if (mEncoder.EncodePcm(chunk, 0, len) < 0) {
                    throw new IOException("MP3 encoding failed: " + mOut);
                }
            }
        } finally {
            mEncoder.CloseEncoder();
            mEncoder = null;
        }
    }
}
