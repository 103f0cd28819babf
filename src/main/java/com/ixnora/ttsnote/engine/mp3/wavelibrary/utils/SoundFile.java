/*
 * Decodes an audio file into one shared little-endian 16-bit PCM buffer, finds loud segments while
 * decoding, can boost the quiet ones in place and can save the buffer as MP3. create resets the
 * static segmentation state, checks the extension and calls decodeFile, which sizes the buffer
 * from the track duration and decodes with LAME for .mp3 paths or with MediaCodec otherwise. Both
 * decoders pass every decoded chunk through processSamples, which records segments in
 * mSplitElements through updateSegments. normalize and saveMp3 then work on the buffer that create
 * filled. NoteLauncher.isRunning() is polled throughout, and work stops once it turns false.
 */
package com.ixnora.ttsnote.engine.mp3.wavelibrary.utils;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import util.NoteLauncher;
import common.ToastUtil;

import com.sp.ispeecher.Tools.JTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import encoder.Mp3Writer;
import util.Logger;

/**
 * Instances come only from create, because the constructor is private. The rate, the channels, the
 * decoded buffer and the segmentation state are static, so a later create overwrites them for
 * every existing instance.
 */
public class SoundFile {
    /**
     * Non-static inner class, so it can only be created with an instance. decodeFile throws it
     * when the file has no audio track.
     */
    public class InvalidInputException extends Exception {
        private static final long serialVersionUID = -2505698991597837165L;
        public InvalidInputException(String message) {
            super(message);
        }
    }

    // Progress listener interface.
    public interface ProgressListener {
        /**
         * Returning false stops decodeWithCodec. decodeMp3 ignores the return value.
         */
        boolean onProgress(double fractionComplete);
        /**
         * Receives each MediaCodec output chunk with its count of valid bytes, the sample rate and
         * the channel count. Only the MediaCodec path calls it.
         */
        void onBuffer(byte[] buffer,int size,int sampleRate,int channel);
    }


    /**
     * A segment closes after this many quiet analysis windows in a row. With windows of a tenth of
     * a second, that is one second of quiet.
     */
    private final static int UPDATE_PACKET_COUNT=10;

    private ProgressListener listener = null;
    private IOException mCodecError;
    private File mInputFile = null;
    private String mFileType;
    private int mFileSize;
    private int mAvgBitRate;//bit/ms
    private static int mSamplingRate;

    private static int mPartitionSize;
    private static int mChannels;
    private int mNumSamples;  // total number of sample frames
    private static ByteBuffer mDecodedBytes;  // raw decoded PCM bytes
    private static ShortBuffer mDecodedSamples;  // shared buffer with mDecodedBytes
    private int mNumFrames;
    private int[] mFrameGains;
    private int[] mFrameLens;
    private int[] mFrameOffsets;


    private int[] mEncodedFrameGains;
    private int[] mEncodedFrameLens;
    private int[] mEncodedFrameOffsets;


    private float mExactFrameCount;

    // Number of samples per analysis window.
    private int mMinGain = 1600;
    //split args
    private static long mStartSamplePosition=0L;
    /**
     * Segment state counts positions in interleaved 16-bit values from the start of decoding. A
     * start of 0 means no segment is open.
     */
    private static long mEndSamplePosition=0L;
    private static long mMaxGain=0L;
    private static short mAllTimeMaxGain=0;
    private static long mMaxGainDb=0L;
    private static int mZeroCount=0;
    private static long mSumDbThreshold=0;
    private static long mSumDb=0L;
    private static short mPeakHold=0;
    private static int mIdleCount=0;
    private static final int[] mPeakHistory = new int[8];

    private SoundFile() {
    }

    /**
     * Clears the segment counters and the recorded segments, so that a new create counts from
     * value 0. It leaves the decoded buffer, the rate and the channels alone, because decodeFile
     * overwrites them.
     */
    private static void resetState(){
        mStartSamplePosition=0L;
        mEndSamplePosition=0L;
        mAllTimeMaxGain=0;
        mPeakHold=0;
        mMaxGain=0L;
        mIdleCount=0;
        mZeroCount=0;
        mSumDbThreshold=0;
        mSumDb=0L;
        mAllSamplesCount=0;
        mSplitElements.clear();
    }
    /**
     * Runs once per analysis window with that window's peak. maxGain is the loudness threshold,
     * and processSamples passes 1000. A window above the threshold opens a segment at frameIndex.
     * While a segment is open, quiet windows move the end and count up, and loud windows raise the
     * segment peak and reset that count.
     */
    private void updateSegments(short canvas_offset_x,short maxGain,int frameIndex) {
        if(mStartSamplePosition==0L){//not start,check the amplitude
            if(canvas_offset_x>maxGain){
                mStartSamplePosition=frameIndex;
                mMaxGain=canvas_offset_x;
            }else{
                mIdleCount=0;
            }
        }else{

            // The end follows every quiet window, so when the segment closes it holds the position
            // reached at the tenth quiet window, and the kept segment includes that trailing
            // quiet.
            if(canvas_offset_x<maxGain){
               mEndSamplePosition=frameIndex;
               mZeroCount++;
            }else{
                if(canvas_offset_x>mMaxGain){
                    mMaxGain=canvas_offset_x;
                }
                mZeroCount=0;
            }
            if(mZeroCount>=UPDATE_PACKET_COUNT){//reach end
                // A segment is kept only if it is longer than 15 windows. For example, at 44100 Hz
                // stereo a window is 8820 values, so a segment must exceed 132300 values (1.5 s).
                // The five longs are appended as one record for normalize.
                if((mEndSamplePosition - mStartSamplePosition) > mMinGain * 15L) {
                    ToastUtil.show("start pos:"+Logger.formatTime(mStartSamplePosition, mSamplingRate, mChannels)+",end pos:"+Logger.formatTime(mEndSamplePosition, mSamplingRate, mChannels)+",segment max = " +mMaxGain+",full max = "+ mAllTimeMaxGain+",avrage = "+mSumDbThreshold);
                    mSplitElements.add(mStartSamplePosition);
                    mSplitElements.add(mEndSamplePosition);
                    mSplitElements.add(mMaxGain);
                    mSplitElements.add(mMaxGainDb);
                    mSplitElements.add(mSumDbThreshold);
                }
                //reset statics
                mStartSamplePosition=0L;
                // Clearing the open-segment state lets the next loud window start a new segment.
                mEndSamplePosition=0L;
                mMaxGain=0L;
                mMaxGainDb=0L;
                mSumDbThreshold=0;
            }
        }
    }


    /**
     * Peak of the current analysis window. It is an instance field, while the running index
     * mAllSamplesCount is static.
     */
    private short mMaxFullTimePeek = 0;
    private static int mAllSamplesCount=0;

    /**
     * Flat list holding five longs per segment: start, end, segment peak, mMaxGainDb and
     * mSumDbThreshold. normalize reads it in steps of five.
     */
    private static final List<Long> mSplitElements=new ArrayList<>();


    // APIs
    public int getSampleRate() {
        return mSamplingRate;
    }



    /**
     * Decodes the file
     */
    private void decodeFile(File inputFile)
            throws InvalidInputException, IOException {
        String[] components = inputFile.getPath().split("\\.");
        mInputFile = inputFile;

        // Determine file type
        mFileType = components[components.length - 1];
        mFileSize = (int)inputFile.length();
        // Creating extractor for decode and configure it.
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(mInputFile.getPath());
        int numTracks = extractor.getTrackCount();
        // find and select the first audio track present in the file.
        int audioTrackIndex = -1;
        MediaFormat format = null;
        // Only the first audio track is selected. The loop breaks there, so format keeps that
        // track's MediaFormat for the rate, channels and duration used below.
        for (int i = 0; i < numTracks; i++) {
            format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                audioTrackIndex = i;
                extractor.selectTrack(audioTrackIndex);
                break;
            }
        }
        if (audioTrackIndex < 0) {
            extractor.release();
            throw new InvalidInputException("No audio track found in " + mInputFile);
        }

        mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        mSamplingRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        // The duration is in microseconds. For example, 3.5 s at 44100 Hz gives 154350 frames, so
        // a stereo buffer needs 617400 bytes.
        int expectedNumSamples = (int)((format.getLong(MediaFormat.KEY_DURATION) / 1000000.f) * mSamplingRate + 0.5f);//PCM   16 bits per sample
        allocateBuffer(mChannels * expectedNumSamples * 2);
        
        if(NoteLauncher.isRunning()){
            // mPartitionSize is static, so it is computed only the first time in the process.
            if(mPartitionSize==0) {
                mPartitionSize = mSamplingRate / mChannels / 2;
            }
            // mMinGain becomes the analysis window, counted in interleaved values and one tenth of
            // a second long: 44100*2/10 = 8820. It has to be set before decoding because
            // processSamples reads it.
            mMinGain=mSamplingRate*mChannels/10;
            ToastUtil.show("Start decode file"); 
           // Only paths ending in lowercase .mp3 take the LAME decoder. Every other path,
           // including .MP3, goes through MediaCodec.
           if (mInputFile.getPath().endsWith(".mp3")) {
                decodeMp3(mInputFile);
            } else {
                decodeWithCodec(format, extractor, expectedNumSamples);
                // decodeWithCodec stores a failure instead of throwing it, so the failure is
                // rethrown here after the extractor is released.
                if (mCodecError != null) {
                    extractor.release();
                    throw mCodecError;
                }
            }
            if(NoteLauncher.isRunning()){
                // Convert the buffer of bytes into an array of samples.
                mNumSamples = mDecodedBytes.position() / (mChannels * 2); // One sample = 2 bytes.
                mDecodedBytes.rewind();
                mDecodedBytes.order(ByteOrder.LITTLE_ENDIAN);
                mDecodedSamples = mDecodedBytes.asShortBuffer();
                // This is the file's bits per second divided by 1000. For example, a
                // 1,000,000-byte file with 441000 frames at 44100 Hz (10 s) gives
                // 8,000,000*0.1/1000 = 800.
                mAvgBitRate = (int) ((mFileSize * 8) * ((float) mSamplingRate / mNumSamples) / 1000.0f);
                ToastUtil.show("End decode file,sampleRate = " + mSamplingRate + ",channel = " + mChannels + ",bitRate = " + mAvgBitRate);

                // Cleanup.
                extractor.release();

                // Round the frame count up.
                mNumFrames = mNumSamples / getSamplesPerFrame();
                // For example, 441000 frames / 1024 gives 430 whole frames and an exact count of
                // 430.66. The nonzero remainder then raises mNumFrames to 431.
                mExactFrameCount=(float)mNumSamples/getSamplesPerFrame();
                if (mNumSamples % getSamplesPerFrame() != 0) {
                    mNumFrames++;
                }


                // The frame arrays are built only when create got doRecord. generateFrameGains
                // reads from the position set by the rewind above. Given the argument order, the
                // per-frame byte size goes into mFrameLens, the square-root peaks into mFrameGains
                // and the byte offsets into mFrameOffsets.
                if(mDoRecord) {
                    mFrameGains = new int[mNumFrames];//record amplitude value for each frame
                    mFrameLens = new int[mNumFrames];//frame lengths in bytes
                    mFrameOffsets = new int[mNumFrames];//frame offsets in bytes
                    ToastUtil.show("generateFramgeGain start");
                    generateFrameGains(mDecodedBytes, mFrameLens, mFrameGains, mFrameOffsets);
                    ToastUtil.show("generateFramgeGain end");
                }
            } else {
                extractor.release();
            }
        } else {
            extractor.release();
        }
    }


    /**
     * Keeps the existing static buffer when it is already big enough and allocates a new one
     * otherwise. On OutOfMemoryError it runs the garbage collector, waits 50 ms and retries, until
     * it succeeds or isRunning() turns false. The final rewind makes writes start at offset 0 even
     * when the buffer is reused.
     */
    private void allocateBuffer(int size){
        while (NoteLauncher.isRunning()) {
            try {//fix out of memory
                if (mDecodedBytes == null||mDecodedBytes.capacity()<size){
                    Logger.d( "Allocate,size = " + size);
                    mDecodedBytes = ByteBuffer.allocate(size);
                }
                break;
            } catch (OutOfMemoryError ex) {
                Logger.e("Exception,Out of memory,reallocate size = "+size);
                System.gc();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        mDecodedBytes.rewind();
    }

    /**
     * Runs the MediaCodec loop with 100 µs timeouts. Each pass feeds at most one extractor sample
     * and drains at most one output buffer. Exceptions are kept in mCodecError instead of being
     * thrown.
     */
    public void decodeWithCodec(MediaFormat format,MediaExtractor extractor, int expectedNumSamples){
        // Create decoder.
        MediaCodec codec = null;
        try{
            byte[] buffer;
            codec = MediaCodec.createDecoderByType( format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean firstExtraction = true;
            boolean doneDecode = false;
            int decodedBytes = 0;
            buffer = null;
            int bufSize=0;
            while (NoteLauncher.isRunning()) {
                // Extract audio from file and feed to decoder.
                int inputIndex = codec.dequeueInputBuffer(100);
                if (!doneDecode && inputIndex >= 0) {
                    int size = extractor.readSampleData(codecInputBuffers[inputIndex], 0);
                    if (firstExtraction && format.getString(MediaFormat.KEY_MIME).equals("audio/mp4a-latm")
                            && size == 2) {
                        // skip a two-byte first AAC sample
                        extractor.advance();
                        decodedBytes += size;
                    } else if (size < 0) {
                        // got all of the input data
                        codec.queueInputBuffer(inputIndex, 0, 0, -1, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        doneDecode = true;
                    } else {
                        long presentationTimeUs = extractor.getSampleTime();
                        codec.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 0);
                        extractor.advance();
                        decodedBytes += size;
                        // report progress
                        if (listener != null) {
                            // Progress is the compressed bytes read divided by the file size. A
                            // false return releases the codec and extractor and returns without
                            // setting mCodecError, so decodeFile carries on with the bytes decoded
                            // so far.
                            if (!listener.onProgress((float) decodedBytes / mFileSize)) {
                                // We were asked to stop the procedure
                                extractor.release();
                                codec.stop();
                                codec.release();
                                return;
                            }
                        }
                    }
                    firstExtraction = false;
                }

                // Dequeue output buffer and append it to the decoded samples.
                int outIndex = codec.dequeueOutputBuffer(info, 100);
                if (outIndex >= 0 && info.size > 0) {
                    // The copy array only grows, so a later, smaller output reuses it. info.size
                    // gives the number of valid bytes in it.
                    if(bufSize < info.size){// if previous buffer is insufficient
                        bufSize = info.size;
                        Logger.d("Allocate,size = "+bufSize);
                        buffer=new byte[bufSize];
                    }
                    codecOutputBuffers[outIndex].get(buffer, 0, info.size);
                    codecOutputBuffers[outIndex].clear();
                    // Output past the capacity sized from the duration is left out of
                    // mDecodedBytes, but the listener and processSamples still get the whole
                    // chunk.
                    mDecodedBytes.put(buffer,0,Math.min(info.size, mDecodedBytes.remaining()));
                    if(listener!=null) {
                        listener.onBuffer(buffer, info.size, mSamplingRate, mChannels);
                    }
                    processSamples(ByteBuffer.wrap(buffer, 0, info.size));
                    codec.releaseOutputBuffer(outIndex, false);
                }
                else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // With the array-based buffer API, the output buffer array has to be fetched
                    // again when the codec signals a change.
                    codecOutputBuffers = codec.getOutputBuffers();
                }

                // All decoded samples have been read, we are done.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0||mDecodedBytes.position() / (mChannels * 2)>=expectedNumSamples) {
                    break;
                }
            }

            codec.stop();
            codec.release();
        }catch(Exception e){
            Logger.d( e.getMessage());
            if (codec != null) {
                codec.release();
            }
            mCodecError = new IOException(e);
        }
    }

    /**
     * Reads the file in 8 KB chunks and hands each chunk to the JTools LAME decoder. The inner
     * loop calls the decoder again with count 0 to drain buffered frames until it returns no
     * samples. Each batch is interleaved left/right into little-endian 16-bit bytes, scanned by
     * processSamples and appended to mDecodedBytes. Any exception is only shown through ToastUtil,
     * and what was stored so far is kept.
     */
    public void decodeMp3(File inputFile){
        try {
            short[] left_buffer = new short[8 * 1024];
            short[] right_buffer = new short[8 * 1024];
            byte[] mp3 = new byte[8 * 1024];
            JTools.LameUtil_decode_init();

            try (FileInputStream fis = new FileInputStream(inputFile)) {
                long fileSize = inputFile.length();
                int readSize=0;
                while (NoteLauncher.isRunning()) {
                    int count = fis.read(mp3);
                    if (count == -1) {
                        break;
                    }
                    readSize += count;
                    while (NoteLauncher.isRunning()) {
                        int samples = JTools.LameUtil_decode(left_buffer, right_buffer, count, mp3);
                        if (samples > 0) {
                            // The channel count comes from the decoder and replaces the
                            // extractor's value. For mono, only left_buffer is written.
                            mChannels = JTools.LameUtil_decode_getChannels();
                            byte[] sb_buffer = new byte[samples * mChannels * 2];
                            ByteBuffer byteBuffer = ByteBuffer.wrap(sb_buffer);
                            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                            ShortBuffer t = byteBuffer.asShortBuffer();
                            for (int i = 0; i < samples; i++) {
                                t.put(left_buffer[i]);//16bit
                                if (mChannels == 2)
                                    t.put(right_buffer[i]);
                            }
                            processSamples(byteBuffer);

                            mDecodedBytes.put(sb_buffer);
                            count = 0;
                        } else {//decoding finished
                            break;
                        }
                    }
                    // The listener's return value is ignored here, so it cannot stop an MP3
                    // decode.
                    if(listener!=null)
                        listener.onProgress((float) readSize / fileSize);
                }
            }
        } catch (Exception e) {
            ToastUtil.show( e.getMessage());
        }

    }

    /**
     * For each 1024-frame block, reads channels × 1024 shorts from the buffer's current position.
     * It averages the absolute values across channels for each frame and keeps the block's peak.
     * positions[i] gets the square root of that peak, gains[i] gets a fixed estimated byte size
     * per block, and lens[i] gets about i times that size as an offset. For example, 800 bit/ms at
     * 44100 Hz gives 100000 bytes/s × 1024/44100 ≈ 2321 bytes per block. Past the end of the
     * buffer nothing is added, so those blocks peak at 0.
     */
    private void generateFrameGains(ByteBuffer buffer,int[]gains,int[]positions,int[]lens){
        int height = (int) (mAvgBitRate*1000 / 8 * ((float) getSamplesPerFrame()  / mSamplingRate));//bytes per frame
        for (int i = 0; i < mNumFrames; i++) {
            int gain = -1;
            for( int j = 0; j < getSamplesPerFrame(); j++){
                int value = 0;
                int shortIndex=0;
                for ( ; shortIndex < mChannels; shortIndex++) {
                    if(buffer.remaining() > 1){
                        value += Math.abs(Logger.bytesToShort(buffer.get(), buffer.get()));
                    }
                }
                value/=mChannels;
                if(gain<value)
                    gain=value;
            }
            positions[i] = (int)Math.sqrt(gain);  // here gives us a ^.5 shaped graph
            gains[i] = height;//frame length in bytes
            lens[i] = (int) (mAvgBitRate*1000 / 8 * i * ((float) getSamplesPerFrame()  / mSamplingRate));//frame offset in bytes
            if(!NoteLauncher.isRunning()){
                break;
            }
        }

        // The rewind lets later readers, such as normalize, start from the first byte.
        buffer.rewind();

    }

    /**
     * Sets the global running flag, clears the static state and stores context and doRecord in
     * static fields before decoding. A missing file throws FileNotFoundException. A name without a
     * dot, or with an extension outside getSupportedExtensions, returns null. The extension check
     * ignores case because the name is lowercased first.
     */
    public static SoundFile create(Context context,String fileName, ProgressListener listener,boolean doRecord)
            throws InvalidInputException, IOException {
        NoteLauncher.setRunning(true);
        resetState();
        mContext=context;
        mDoRecord=doRecord;
        // Check the file name.
        File f = new File(fileName);
        if (!f.exists()) {
            throw new FileNotFoundException(fileName);
        }
        String name = f.getName().toLowerCase();
        String[] components = name.split("\\.");
        if (components.length < 2) {
            return null;
        }

        if (! Arrays.asList(getSupportedExtensions()).contains(components[components.length - 1])){
            return null;
        }

        SoundFile soundFile = new SoundFile();
        soundFile.setListener(listener);
        soundFile.decodeFile(f);
        ToastUtil.show("end create,"+ soundFile.mFileType +","+ soundFile.mFileSize +","+soundFile.mAvgBitRate+","+soundFile.mNumFrames+","+soundFile.mExactFrameCount+","+ soundFile.mNumSamples+","+mSamplingRate);

        return soundFile;
    }
    private void setListener(ProgressListener listener){
        this.listener=listener;
    }
    public static String[] getSupportedExtensions() {
        return new String[] { "mp3", "wav", "3gpp", "3gp", "amr", "aac", "m4a", "ogg" };
    }

    /**
     * Returns mNumSamples, the number of decoded PCM frames per channel.
     */
    public int getFrameCount() {
        return mNumSamples;
    }

    /**
     * Fixed block size in frames, used for the frame counts and for generateFrameGains.
     */
    public int getSamplesPerFrame() {
        return 1024;
    }

    public float  getExactFrameCount() {
        return mExactFrameCount;
    }



    private static Context mContext;
    private static boolean mDoRecord;
    /**
     * Expects little-endian 16-bit PCM, rewinds the given buffer and scans every value, with
     * channels interleaved. mAllSamplesCount carries the index across calls, so window boundaries
     * fall every mMinGain values of the whole stream, whatever the chunk size. At each boundary
     * the finished window's peak goes to updateSegments with threshold 1000. The loudest absolute
     * value of the stream is also kept in mAllTimeMaxGain.
     */
    public void processSamples(ByteBuffer buffer){
        buffer.rewind();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer t = buffer.asShortBuffer();
        for(int i=0;i<t.limit();i++){
            short canvas_offset_x = (short)Math.abs(t.get(i));
            //segment split
            if((mAllSamplesCount+i)% mMinGain==0){
                updateSegments(mMaxFullTimePeek, (short) 1000,mAllSamplesCount+i);
                mMaxFullTimePeek=0;
            }
            if(canvas_offset_x>mMaxFullTimePeek){
                mMaxFullTimePeek=canvas_offset_x;
            }
            if(canvas_offset_x>mAllTimeMaxGain){
                mAllTimeMaxGain = canvas_offset_x;
            }
        }
        mAllSamplesCount+=t.limit();
    }

    
    /**
     * The target peak is mAllTimeMaxGain × gain, capped at 30000 and stored back into
     * mAllTimeMaxGain, so a second call compounds the gain. Every recorded segment whose peak is
     * below the target is scaled in place toward it. The result adds (end − start)/1000, using
     * integer division, for each segment boosted by more than 1.1. If isRunning() turns false, it
     * returns the partial sum early.
     */
    public float normalize(float gain) {
        ToastUtil.show("start");
        mDecodedBytes.rewind();
        ShortBuffer t = mDecodedBytes.asShortBuffer();
        int fadeSamples=mMinGain*5;//fade out time(sample points)
        if(mAllTimeMaxGain*gain<30000)
            mAllTimeMaxGain*= gain;
        else
            mAllTimeMaxGain=30000;

        float totalExtraTime=0;
        for (int j=0;j<mSplitElements.size();j+=5){
            if(NoteLauncher.isRunning()){
                long startPos=mSplitElements.get(j);
                long endPos=mSplitElements.get(j+1);
                long maxGain=mSplitElements.get(j+2);//current partition max gain
                long maxGainDb=mSplitElements.get(j+3);
                long avgDb=mSplitElements.get(j+4);//current partition avrage gain

                // Segments open only on a window peak above 1000, so maxGain is positive here and
                // rate is above 1.
                if(maxGain<mAllTimeMaxGain*1.0f){
                    float rate=1.0f*mAllTimeMaxGain/maxGain;
                    for(int i=(int)startPos;i<endPos;i++){
                        if(NoteLauncher.isRunning()){
                            int base=t.get(i);
                            // For the first mMinGain values, delta counts from the start, and
                            // after that it counts down to the end. fadeFactor therefore ramps the
                            // boost up from 1 near the start and back down over the last
                            // fadeSamples values.
                            long delta=i-startPos<mMinGain?i-startPos:endPos-i;
                            t.put(i, (short) (base * fadeFactor(rate, delta, fadeSamples)));
                        }else{
                            return totalExtraTime;
                        }
                    }
                    // For example, a segment of 132300 values adds 132.
                    if(rate>1.1f) {
                        totalExtraTime+=(float)((endPos - startPos) / 1000);
                    }
                }

            }else{
                return totalExtraTime;
            }
        }
        if(NoteLauncher.isRunning()){
            mDecodedBytes.rewind();
            ToastUtil.show("end");

            // With doRecord, the frame arrays are computed again from the scaled buffer into the
            // mEncoded* arrays, using the same argument order as decodeFile.
            if(mDoRecord){

                mEncodedFrameGains = new int[mNumFrames];
                mEncodedFrameLens = new int[mNumFrames];
                mEncodedFrameOffsets = new int[mNumFrames];

                ToastUtil.show("generate encoded FramgeGain start");
                generateFrameGains(mDecodedBytes,mEncodedFrameLens,mEncodedFrameGains,mEncodedFrameOffsets);
                ToastUtil.show("generate encoded FramgeGain end");
            }
        }
        return totalExtraTime;
    }

   


    /**
     * Inside [0, period], the result is gain × t/period, raised to at least 1. Outside that range,
     * the full gain applies. For example, with gain 3 and period 44100: t 8820 gives 0.6, which is
     * raised to 1.0; t 22050 gives 1.5; t 50000 gives 3.
     */
    public float fadeFactor(float gain,long t,int period){//fade window
        if(t>period||t<0)
            return gain;        
        float final_gain=t/(float)period*gain;
        if(final_gain<1)
            return 1.0f;
        else
            return final_gain;
    }
    /**
     * Hands the shared decoded buffer to Mp3Writer, with the rate and channels from the last
     * decode and the context stored by create. Exceptions are only logged.
     */
    public  void saveMp3(String outPath){
    	try{
	        ToastUtil.show("Save mp3 file,start:"+outPath);
	        Mp3Writer fileWaver = new Mp3Writer(new File(outPath), mDecodedBytes, mSamplingRate, mChannels);
	        fileWaver.prepare(mContext);
	        fileWaver.write();
	        ToastUtil.show("Save mp3 file,end");
    	}catch(Exception e){
    		Logger.d( e.getMessage());
    	}
    }

    
}
