package com.sp.ispeecher.Tools;

/**
 * Tempo processing of 16-bit little-endian PCM between a producer (putSamples) and the playing
 * thread (receivedSamples); the SoundTouch native library it once wrapped is not in the tree. At
 * normal speed the samples pass through unchanged. A tempo or rate change is done by linear
 * resampling, so the pitch moves with the speed; the separate pitch setting is not applied.
 */
public class SoundTouch {
    private int mChannels = 1;
    private float mTempo = 0;
    private float mRate = 0;
    /** Input frames consumed per output frame. */
    private double mFactor = 1;

    /** Input not yet resampled, and the frame position of the next output frame in it. */
    private short[] mIn = new short[0];
    private int mInLen = 0;
    private double mPos = 0;

    private byte[] mOut = new byte[8192];
    private int mOutStart = 0;
    private int mOutEnd = 0;

    public SoundTouch() {
    }

    /** The resampling works on frames, so the rate itself is not needed. */
    public void setSampleRate(int sampleRate) {
    }

    public synchronized void setChannels(int channels) {
        mChannels = Math.max(1, channels);
    }

    /** Settings of the native filters (anti-alias, quick seek); nothing to set here. */
    public void setSetting(int settingId, int value) {
    }

    /** Percent, e.g. 50 plays 1.5 times as fast. */
    public synchronized void setTempoChange(float percent) {
        mTempo = percent;
        updateFactor();
    }

    /** Not applied: only a resampling speed change is done. */
    public void setPitchSemiTones(float semiTones) {
    }

    /** Percent, combined with the tempo change. */
    public synchronized void setRateChange(float percent) {
        mRate = percent;
        updateFactor();
    }

    private void updateFactor() {
        mFactor = Math.max(0.1, (1 + mTempo / 100.0) * (1 + mRate / 100.0));
    }

    /** Takes numSamples frames (numSamples * channels 16-bit samples) from buf. */
    public synchronized void putSamples(byte[] buf, int numSamples) {
        int bytes = Math.min(buf.length, numSamples * mChannels * 2);
        if (Math.abs(mFactor - 1) < 1e-6 && mInLen == 0) {
            write(buf, 0, bytes);
            return;
        }
        int shorts = bytes / 2;
        if (mIn.length < mInLen + shorts) {
            short[] grown = new short[(mInLen + shorts) * 2];
            System.arraycopy(mIn, 0, grown, 0, mInLen);
            mIn = grown;
        }
        for (int i = 0; i < shorts; i++) {
            mIn[mInLen++] = (short) ((buf[i * 2] & 0xff) | (buf[i * 2 + 1] << 8));
        }
        int frames = mInLen / mChannels;
        byte[] frame = new byte[mChannels * 2];
        while (mPos + 1 < frames) {
            int i = (int) mPos;
            double frac = mPos - i;
            for (int c = 0; c < mChannels; c++) {
                double a = mIn[i * mChannels + c];
                double b = mIn[(i + 1) * mChannels + c];
                int v = (int) Math.round(a + (b - a) * frac);
                frame[c * 2] = (byte) v;
                frame[c * 2 + 1] = (byte) (v >> 8);
            }
            write(frame, 0, frame.length);
            mPos += mFactor;
        }
        int drop = Math.min((int) mPos, frames);
        mInLen -= drop * mChannels;
        System.arraycopy(mIn, drop * mChannels, mIn, 0, mInLen);
        mPos -= drop;
    }

    /** Copies up to maxSamples frames into buf; the number of frames copied. */
    public synchronized int receivedSamples(byte[] buf, int maxSamples) {
        int frameBytes = mChannels * 2;
        int frames = Math.min(Math.min(maxSamples, buf.length / frameBytes),
                (mOutEnd - mOutStart) / frameBytes);
        int bytes = frames * frameBytes;
        System.arraycopy(mOut, mOutStart, buf, 0, bytes);
        mOutStart += bytes;
        return frames;
    }

    public synchronized void clear() {
        mInLen = 0;
        mPos = 0;
        mOutStart = 0;
        mOutEnd = 0;
    }

    public synchronized void close() {
        clear();
        mIn = new short[0];
        mOut = new byte[0];
    }

    private void write(byte[] data, int offset, int len) {
        if (mOutEnd + len > mOut.length) {
            int used = mOutEnd - mOutStart;
            byte[] target = used + len > mOut.length ? new byte[(used + len) * 2] : mOut;
            System.arraycopy(mOut, mOutStart, target, 0, used);
            mOut = target;
            mOutStart = 0;
            mOutEnd = used;
        }
        System.arraycopy(data, offset, mOut, mOutEnd, len);
        mOutEnd += len;
    }
}
