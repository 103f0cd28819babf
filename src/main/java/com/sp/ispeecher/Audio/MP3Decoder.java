/*
 * Decodes the first track of an audio file to raw PCM with Android's MediaExtractor and
 * MediaCodec, and writes the decoded bytes to tts_new.pcm under FileBrowse.AUDIO_PATH_EXPORT.
 * decode reads track 0's format into the fields, opens the output stream and starts a decoder for
 * the track's MIME type. It then runs one loop that alternately feeds compressed samples into
 * codec input buffers and drains decoded buffers into the stream, until the codec reports end of
 * stream. closeOnEarlyExit undoes the setup when decode returns before that loop. After the loop
 * decode releases codec and extractor and zeroes the track fields, so the same instance can decode
 * again.
 */
package com.sp.ispeecher.Audio;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.sp.ispeecher.Tools.FileBrowse;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class MP3Decoder 
{
	private final String TAG = "MediaCodeSample";
	/**
	 * Extractor, format and codec are created by decode and released at its end. sampleRate,
	 * channels, bitrate and duration are only logged, while presentationTimeUs carries the last
	 * sample time into queueInputBuffer.
	 */
	private MediaExtractor extractor;
	private MediaFormat format;
	private MediaCodec mMediaCodec;
	private String mime  = null;
	private int sampleRate = 0;
	private int channels  = 0;
	private int bitrate  = 0;
	private long presentationTimeUs  = 0;
	private long duration  = 0;	
	
	/**
	 * Opened before the format checks, so it is closed either by closeOnEarlyExit on a setup
	 * failure or after the decode loop.
	 */
	OutputStream outStream = null;

	public void decode(String filePath) {
		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(filePath);
			
			// Only track 0 is read and later selected. getInteger and getLong throw when a key is
			// missing, which lands in the catch below.
			format = extractor.getTrackFormat(0);
			mime = format.getString(MediaFormat.KEY_MIME);
			sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);  
			channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT); 
			duration  = format.getLong(MediaFormat.KEY_DURATION); 
			bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE);
			
            outStream = new BufferedOutputStream(new FileOutputStream(FileBrowse.AUDIO_PATH_EXPORT+"/tts_new.pcm"));
			
			Log.d(TAG, "Track info: mime:" + mime + " 采样率sampleRate:" + sampleRate + " channels:" + channels 
					+ " bitrate:" + bitrate + " duration:" + duration);
			
			if (format == null || !mime.startsWith("audio/")) {
				Log.e(TAG, "不是音频文件 end !");
				closeOnEarlyExit();
				return;
			}
			
			mMediaCodec = MediaCodec.createDecoderByType(mime);
			if (mMediaCodec == null) {
				Log.e(TAG, "创建解码器失败！");	
				closeOnEarlyExit();
				return;
			}
			// No surface and no crypto; flag 0 configures a decoder rather than an encoder.
			mMediaCodec.configure(format, null, null, 0);
			mMediaCodec.start();				
			
		} catch (Exception e) { 
			Log.e(TAG, "音频文件信息读取出错：" + e.getMessage());
			closeOnEarlyExit();
			return;
		}
		
		// Indices returned by the dequeue calls index into these arrays, so the output array is
		// refreshed when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
		ByteBuffer[] codecInputBuffers  = mMediaCodec.getInputBuffers();
		ByteBuffer[] codecOutputBuffers = mMediaCodec.getOutputBuffers();
		// The channel constant is only logged; the output is raw PCM with no header carrying
		// channels or rate.
		Log.i(TAG, "channelConfiguration=" +( channels == 1 ? 	AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO));
		
		extractor.selectTrack(0);
		
		// Dequeue timeouts are in microseconds. Waiting only 10 µs lets one pass both feed input
		// and drain output without blocking on either side.
		final int TIMEOUT_US = 10;
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		boolean isEndOfStream  = false;
		boolean isEnd = false;
		try {
			while (!isEnd) {
				if (!isEndOfStream) {
					int inputBufIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT_US);
					if (inputBufIndex >= 0) {
						ByteBuffer buffer = codecInputBuffers[inputBufIndex];
						int sampleSize  = extractor.readSampleData(buffer, 0);
						// A negative size marks the end of the track. An empty buffer is then
						// queued with the end-of-stream flag, reusing the previous sample's
						// timestamp.
						if (sampleSize < 0) {
							Log.d(TAG, "saw input EOS. Stopping playback");
							sampleSize  = 0;
							isEndOfStream  = true;
						} else {
							presentationTimeUs  = extractor.getSampleTime();
						}
						mMediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs,
										isEndOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
						// The extractor advances only after a real sample was queued.
						if (!isEndOfStream) {
							extractor.advance();
						}
					} else {
						Log.e(TAG, "inputBufIndex " +inputBufIndex);
					}
				} 

				// Output is drained on every pass, also after input EOS, until a buffer carries
				// the end-of-stream flag.
				int outputBufIndex = mMediaCodec.dequeueOutputBuffer(info, TIMEOUT_US);
				if (outputBufIndex >= 0) {
					ByteBuffer buffer = codecOutputBuffers[outputBufIndex];

					// info.size bytes are copied from the buffer's current position, and clear
					// resets position and limit before the buffer returns to the codec. A
					// zero-size buffer, such as a bare EOS one, writes nothing.
					byte[] outData = new byte[info.size];
					buffer.get(outData);
					buffer.clear();
					if (outData.length > 0) {
						outStream.write(outData);
				} 
				
					// false means the decoded data is not rendered to a surface.
					mMediaCodec.releaseOutputBuffer(outputBufIndex, false);
	                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
	                	Log.d(TAG, "saw output EOS.");
	                	isEnd = true;
	                }							
				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) { 
					codecOutputBuffers = mMediaCodec.getOutputBuffers();
					Log.w(TAG, "[AudioDecoder]output buffers have changed.");
				} else if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat oformat = mMediaCodec.getOutputFormat();
					Log.w(TAG, "[AudioDecoder]output format has changed to " + oformat);
				} else { 
					Log.w(TAG, "[AudioDecoder] dequeueOutputBuffer returned " +outputBufIndex);
				}
			}
			outStream.close();
		}catch (RuntimeException e) {                
			Log.e(TAG, "[decodeMP3] error:" + e.getMessage());
        } catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after a normal end or after a runtime or I/O error inside the loop.
		if (mMediaCodec != null) {
			mMediaCodec.stop();
			mMediaCodec.release();
			mMediaCodec = null;
		}
		if (extractor != null) {
			extractor.release();
			extractor = null;
		}
		mime = null;
		sampleRate = 0;
		channels = 0;
		bitrate = 0;
		presentationTimeUs = 0;
		duration = 0;

	}

	/**
	 * Used only before the codec loop starts. It closes and drops the output stream, then releases
	 * the extractor, which decode creates before any failure point.
	 */
	private void closeOnEarlyExit() {
		try {
			if (outStream != null) {
				outStream.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		outStream = null;
		extractor.release();
		extractor = null;
	}

}
