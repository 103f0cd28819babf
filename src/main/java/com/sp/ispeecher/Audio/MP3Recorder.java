/*
 * Records microphone audio and encodes PCM to MP3 through native functions loaded from the mp3lame
 * library. start runs a worker thread that reads 16-bit mono samples from AudioRecord, passes them
 * to encode and writes the returned MP3 bytes to filePath. stop, pause and restore only flip
 * volatile flags that the worker polls, and the worker reports state changes and errors as MSG_
 * codes through an optional Handler. The two EncodeMP3 methods instead read little-endian 16-bit
 * PCM files, encode them to an MP3 under FileBrowse.AUDIO_PATH_EXPORT, then decode tts.mp3 back to
 * PCM with MP3Decoder. The encoder is driven as init, then encode calls, then flush and close.
 */
package com.sp.ispeecher.Audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Process;

import com.sp.ispeecher.Tools.FileBrowse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MP3Recorder 
{	
	/**
	 * Positive codes report recorder state and negative codes report failures. Both are sent with
	 * Handler.sendEmptyMessage as the message's what value.
	 */
	public static final int MSG_REC_STARTED = 1;
	public static final int MSG_REC_STOPPED = 2;
	public static final int MSG_REC_PAUSE = 3;
	public static final int MSG_REC_RESTORE = 4;
	
	public static final int MSG_ERROR_GET_MIN_BUFFERSIZE = -1;
	public static final int MSG_ERROR_CREATE_FILE = -2;
	public static final int MSG_ERROR_REC_START = -3;
	public static final int MSG_ERROR_AUDIO_RECORD = -4;
	public static final int MSG_ERROR_AUDIO_ENCODE = -5;
	public static final int MSG_ERROR_WRITE_FILE = -6;
	public static final int MSG_ERROR_CLOSE_FILE = -7;
		
	private MessageInterface mMessage;	
	private String filePath;
	private int sampleRate;
	/**
	 * Volatile because the worker thread reads them while the caller's thread sets them through
	 * start, stop, pause and restore.
	 */
	private volatile boolean isRecording = false;
	private volatile boolean isPause = false;
	/**
	 * Null until setHandle is called. Every send checks for null, so without a handler messages
	 * are dropped.
	 */
	private Handler handler;
	
	static {
		// Runs when the class initializes, before any native method below can be called; a missing
		// library makes class initialization fail.
		System.loadLibrary("mp3lame");
	}
	
	public MP3Recorder(String filePath, int sampleRate, MessageInterface mMessage) 
	{
		this.filePath = filePath;	
		this.sampleRate = sampleRate;
		this.mMessage = mMessage;
	}
	
	
	/**
	 * Reads tts_new.pcm under AUDIO_PATH_EXPORT and encodes it into tts_new.mp3 there.
	 */
	public void EncodeMP3(String inPath)
	{		
		File pcm = new File(FileBrowse.AUDIO_PATH_EXPORT+"/tts_new.pcm");
        int write;
        OutputStream os = null;
      
        // Five seconds of 16-bit mono per read: at 16000 Hz, 16000 × 2 × 1 × 5 = 160000 bytes. The
        // MP3 buffer is then 7200 + 160000 × 2 × 1.25 = 407200 bytes.
        byte[] pcmbuffer = new byte[sampleRate * (16/8) * 1 * 5];
        byte[] mp3buffer = new byte[(int) (7200 + (pcmbuffer.length*2 * 1.25))];
        // One input channel, output rate equal to input, output bitrate 32, and quality 7 through
        // the four-argument overload.
        init(sampleRate, 1, sampleRate, 32);
        try {
            os = new BufferedOutputStream(new FileOutputStream(FileBrowse.AUDIO_PATH_EXPORT+"/tts_new.mp3"));
            // Sent before any PCM is read.
            mMessage.UpdateMessage("Encoding 100%");
     
            BufferedInputStream pcmis = new BufferedInputStream(new FileInputStream(pcm));
            // sampleRate × 2 / 2 bytes is half a second of 16-bit mono; at 16000 Hz that skips
            // 16000 bytes.
            byte[] skipbuffer = new byte[sampleRate * (16/8) * 1 /2];
     
            // The first read discards the beginning of the PCM data
            int pcmread = pcmis.read(skipbuffer);
            while (pcmread != -1) 
            {
            	// When read returns -1, -1 / 2 is 0 in Java, so an empty array reaches encode
            	// before the loop test ends the loop. An odd trailing byte of a short read is
            	// dropped by the division.
            	pcmread = pcmis.read(pcmbuffer);
            	short[] buffer = new short[pcmread / 2];
                // Only the first buffer.length shorts of pcmbuffer are converted, so leftover
                // bytes from a previous, longer read are ignored.
                ByteBuffer.wrap(pcmbuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer);
                // The same array is passed as left and right input, matching the single input
                // channel given to init.
                write = encode(buffer, buffer, (pcmread / 2), mp3buffer);
                // A negative result ends the loop, but the stream is still closed, flushed and
                // finished below. A result of 0 means no MP3 bytes came out of this chunk.
                if (write < 0) 
                {
    				if (null != handler) 
    				{
	    				handler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);
    				}
    				break;
    			} 
    			else if (0 == write) 
    			{

    			} 
    			else 
    			{
    				try 
    				{
    					os.write(mp3buffer, 0, write);
    				} 
    				catch (IOException e) 
    				{
    					if (null != handler) 
    					{
    						handler.sendEmptyMessage(MSG_ERROR_WRITE_FILE);
    					}
    					break;
    				}
    			}
            }
     
            pcmis.close();
            // flush emits frames still held by the encoder, and close ends the sequence begun by
            // init.
            write = flush(mp3buffer);
            if (write > 0) os.write(mp3buffer, 0, write);
            os.close();
            MP3Recorder.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs even after an I/O exception above. It decodes tts.mp3, the file written by the
        // two-argument overload, into tts_new.pcm.
        MP3Decoder mp3de = new MP3Decoder();
        mp3de.decode(FileBrowse.AUDIO_PATH_EXPORT+"/tts.mp3");  
        		
	}	
	
	/**
	 * Encodes the parts inPath.0 to inPath.(packnumber-1) in order into one tts.mp3, deleting each
	 * part after reading it. Progress is reported before each part, e.g. packnumber 3 gives 33%,
	 * 66% and 100%.
	 */
	public void EncodeMP3(String inPath, int packnumber)
	{
		File[] pcm = new File[packnumber];
		int write;
		OutputStream os = null;
				
		byte[] pcmbuffer = new byte[sampleRate * (16 / 8) * 1 * 5];
		byte[] mp3buffer = new byte[(int) (7200 + (pcmbuffer.length * 2 * 1.25))];
		init(sampleRate, 1, sampleRate, 32);
		try {
			os = new BufferedOutputStream(new FileOutputStream(FileBrowse.AUDIO_PATH_EXPORT + "/tts.mp3"));
			BufferedInputStream pcmis = null;

			// Half a second is skipped at the start of every part, not only the first.
			byte[] skipbuffer =  new byte[sampleRate * (16 / 8) * 1 / 2];
			
			for (int i = 0; i < packnumber ; i++)
			{
				this.mMessage.UpdateMessage("Encoding "+(i + 1)*100/packnumber+"%");
				pcm[i] = new File(inPath + "." + i); 
				pcmis = new BufferedInputStream(new FileInputStream(pcm[i]));
			
				// The first read discards the beginning of the PCM data
				int pcmread = pcmis.read(skipbuffer);
				while (pcmread != -1) 
				{
					pcmread = pcmis.read(pcmbuffer);
					short[] buffer = new short[pcmread / 2];
					ByteBuffer.wrap(pcmbuffer).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer);
					write = encode(buffer, buffer, (pcmread / 2), mp3buffer);
					if (write < 0) 
					{
						if (null != handler) 
						{
							handler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);
						}
						// The break ends only the current part's loop; that part is still closed
						// and deleted, and the next part is encoded.
						break;
					} 
					else if (0 == write) 
					{

					} 
					else 
					{
						try 
						{
							os.write(mp3buffer, 0, write);
						} 
						catch (IOException e) 
						{
							if (null != handler) 
							{
								handler.sendEmptyMessage(MSG_ERROR_WRITE_FILE);
							}
							break;
						}
					}
				}
				pcmis.close();
				pcm[i].delete();
			}
		
			// A single flush after all parts, so the parts form one continuous MP3 stream.
			write = flush(mp3buffer);
			if (write > 0) os.write(mp3buffer, 0, write);
			os.close();
			MP3Recorder.close();
		} catch (FileNotFoundException e) {
				e.printStackTrace();
		} catch (IOException e) {
				e.printStackTrace();
		}

		MP3Decoder mp3de = new MP3Decoder();
		mp3de.decode(FileBrowse.AUDIO_PATH_EXPORT+"/tts.mp3");
	}
	
	/**
	 * Returns at once. The worker thread owns the AudioRecord, the output file and the encoder
	 * sequence for the whole recording.
	 */
	public void start() 
	{	
		// isRecording is set here so a second call returns; the worker clears it if it cannot start.
		if (isRecording)
		{
			return;
		}		
		isRecording = true;
		
		new Thread() 
		{
			@Override
			public void run() 
			{
				Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
				int bufferRead = 0;
				// A negative result is an error code. Recording then ends before any recorder or
				// file is created.
				final int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				
				if (minBufferSize < 0) {
					if (null != handler) {
						handler.sendEmptyMessage(MSG_ERROR_GET_MIN_BUFFERSIZE);
					}
					isRecording = false;
					return;
				}
				
				// The recorder's internal buffer is twice the minimum size.
				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
						sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);

				// sampleRate × 2 × 5 shorts, e.g. 160000 at 16000 Hz. Each read below requests at
				// most minBufferSize shorts into it.
				short[] buffer = new short[sampleRate * (16 / 8) * 1 * 5];
				byte[] mp3buffer = new byte[(int) (7200 + (buffer.length * 2 * 1.25))];
	
				FileOutputStream output = null;
				try {
					output = new FileOutputStream(new File(filePath));

				} catch (FileNotFoundException e) {
					if (null != handler) 
					{
						handler.sendEmptyMessage(MSG_ERROR_CREATE_FILE);
					}
					audioRecord.release();
					isRecording = false;
					return;
				}
				
				MP3Recorder.init(sampleRate, 1, sampleRate, 32);
				
				isRecording = true;
				// Any pause requested before the worker got here is cleared.
				isPause = false;
				try 
				{
					try 
					{
						// On failure the file is closed and run returns. The outer finally still
						// closes the encoder and clears isRecording, but MSG_REC_STOPPED is not
						// sent.
						audioRecord.startRecording();
					} 
					catch (IllegalStateException e) 
					{
						if (null != handler) 
						{
							handler.sendEmptyMessage(MSG_ERROR_REC_START);
						}
						try { output.close(); } catch (IOException ioe) { }
						return;
					}
					
					try 
					{
						if (null != handler) 
						{
							handler.sendEmptyMessage(MSG_REC_STARTED);
						}
						int write = 0;
						boolean isPauseEver = false;
						// stop is noticed at the top of the next pass, so one more read and encode
						// can run after it.
						while (isRecording) 
						{
							
							// While paused no samples are read and the loop keeps polling the
							// flag. MSG_REC_PAUSE is sent once per pause, and MSG_REC_RESTORE once
							// on the first unpaused pass after it, tracked by isPauseEver.
							if (isPause)
							{	
								if (!isPauseEver){
									if (null != handler) 
									{
										handler.sendEmptyMessage(MSG_REC_PAUSE);
									}
									isPauseEver = true;
								}
							}
							else
							{	
								if (isPauseEver)
								{	
									if (null != handler) 
									{
										handler.sendEmptyMessage(MSG_REC_RESTORE);
									}
									isPauseEver = false;
								}
								
								// bufferRead counts 16-bit samples, which is the unit encode
								// takes, so only that many samples are encoded below.
								bufferRead = audioRecord.read(buffer, 0,minBufferSize);
								if (bufferRead < 0) 
								{
									if (null != handler) 
									{
										handler.sendEmptyMessage(MSG_ERROR_AUDIO_RECORD);
									}
									break;
								} 
								else if (0 == bufferRead) 
								{
									
								} 
								else 
								{
				
									write = MP3Recorder.encode(buffer, buffer, bufferRead, mp3buffer);
									if (write < 0) 
									{
										if (null != handler) 
										{
											handler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);
										}
										break;
									} 
									else if (0 == write) 
									{
		
									} 
									else 
									{										
										try 
										{
											output.write(mp3buffer, 0, write);
										} 
										catch (IOException e) 
										{
											if (null != handler) 
											{
												handler.sendEmptyMessage(MSG_ERROR_WRITE_FILE);
											}
											break;
										}
									}
								}
							}
						}
						
						// Reached after stop or after a break on error; in both cases the
						// remaining frames are flushed and the file is closed.
						write = MP3Recorder.flush(mp3buffer);
						if (write < 0) 
						{
							if (null != handler) 
							{
								handler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);
							}
						}
						if (0 != write) 
						{
							try 
							{
								output.write(mp3buffer, 0, write);
							} 
							catch (IOException e) 
							{
								if (null != handler) 
								{
									handler.sendEmptyMessage(MSG_ERROR_WRITE_FILE);
								}
							}
						}
						try 
						{
							output.close();
						} 
						catch (IOException e) 
						{
							if (null != handler) 
							{
								handler.sendEmptyMessage(MSG_ERROR_CLOSE_FILE);
							}
						}
					} 
					finally 
					{
						// stop is called only if recording actually started, and release always
						// runs once this block is entered.
						if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) audioRecord.stop();
						audioRecord.release();
					}
				} 
				finally 
				{
					// Runs on every exit after init, including the early return after a failed
					// startRecording, so start can be called again.
					MP3Recorder.close();
					isRecording = false;
				}
				if (null != handler) 
				{
					handler.sendEmptyMessage(MSG_REC_STOPPED);
				}
			}
		}.start();
	}
	
	/**
	 * Only signals the worker, which then flushes and closes the file on its own thread.
	 */
	public void stop() 
	{
		isRecording = false;
	}
	/**
	 * The worker reacts on its next pass; the AudioRecord stays started while paused.
	 */
	public void pause(){
		isPause = true;
	}
	
	public void restore(){
		isPause = false;
	}
	
	public boolean isRecording() 
	{
		return isRecording;
	}
	
	/**
	 * Reports false whenever no recording runs, even if a pause was requested.
	 */
	public boolean isPaus() 
	{
		if (false == isRecording){
			return false;
		}
		return isPause;
	}
	

	public void setHandle(Handler handler) 
	{
		this.handler = handler;
	}

	/**
	 * These natives are static and take no handle, so every instance and thread calls the same
	 * functions with nothing to tell encoding sessions apart.
	 */
	public static native void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality);

	public static void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate) 
	{
		MP3Recorder.init(inSamplerate, inChannel, outSamplerate, outBitrate, 7);
	}
	
	/**
	 * Callers write the returned number of bytes from mp3buf when positive, skip 0, and treat a
	 * negative result as an encoding error.
	 */
	public static native int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf);
	
	public static native int flush(byte[] mp3buf);
	
	public static native void close();
}
