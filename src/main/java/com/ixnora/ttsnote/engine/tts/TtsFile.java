/*
 * Represents one synthesized sentence for one voice: its id, text, and the MP3 and PCM file paths
 * built from them. New instances get a unique time-based id and a per-voice folder under the app
 * root. Audio reaches disk either from a byte buffer through SaveBuffer or by encoding the PCM
 * file through ConvertPCM. SaveBuffer also stores the record through DbHelper. Instances travel
 * between components as a Parcelable.
 */
package com.ixnora.ttsnote.engine.tts;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.mp3.Mp3Manager;
import com.sp.ispeecher.Tools.FileBrowse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;

public class TtsFile implements Parcelable {

	private Long id;

	private String sentence;

	private String mp3file = "";

	private String pcmfile = "";

	private int voice;

	private int count;

	/**
	 * Last id handed out by nextId, shared by every instance and read or changed only inside that
	 * synchronized method.
	 */
	private static long lastId;

	/**
	 * Returns the current time in milliseconds, or one more than the last id when the clock has
	 * not moved past it. For example, two calls in millisecond 1000 give 1000, then 1001, so ids
	 * stay unique and rising within the process.
	 */
	private static synchronized long nextId() {
		long now = Calendar.getInstance().getTimeInMillis();
		if (now <= lastId) {
			now = lastId + 1;
		}
		lastId = now;
		return now;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them: long, string, string, int. Count
	 * and the PCM path are not in the parcel, so here they stay 0 and the empty string.
	 */
	private TtsFile(Parcel in) {
		setId(in.readLong());
		setSentence(in.readString());
		setFile(in.readString());
		setVoice(in.readInt());
	}

	/**
	 * 创建一个音频文件对象
	 * 
	 * @param sentence
	 * @param voicee
	 */
	public TtsFile(String sentence, int voicee) {
		// The creation time in milliseconds, kept unique within the process, doubles as the file name stem, for example
		// anchors/3/<millis>.mp3 and anchors/3/<millis>.pcm under the app root.
		this.sentence = CommonTools.trimAllForFile(sentence);
		this.voice = voicee;
		this.id = nextId();
		mp3file = FileBrowse.SD_APP_ROOT + "anchors" + File.separator + voice
				+ File.separator + id + ".mp3";

		pcmfile = FileBrowse.SD_APP_ROOT + "anchors" + File.separator + voice
				+ File.separator + id + ".pcm";
		// Creates the voice folder now so that later writes to the MP3 and PCM paths find their
		// parent directory.
		File f = new File(FileBrowse.SD_APP_ROOT + "anchors" + File.separator
				+ voice);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	/**
	 * @param id
	 * @param sentence
	 * @param file
	 * @param voice
	 * @param count
	 */
	public TtsFile(Long id, String sentence, String file, int voice, int count) {
		// The PCM path keeps its empty default here; the copy constructor sets it afterwards.
		this.id = id;
		this.sentence = sentence;
		this.mp3file = file;
		this.voice = voice;
		this.count = count;
	}

	public static String getTempFile() {
		return FileBrowse.SD_APP_ROOT + "anchors" + File.separator + "temp"
				+ ".mp3";
	}

	/**
	 * The MP3 temp file is one path for all voices, while the PCM temp file carries the voice
	 * number, for example temp_3.pcm.
	 */
	public static String getTempPcmFile(int voice) {
		return FileBrowse.SD_APP_ROOT + "anchors" + File.separator + "temp_"
				+ voice + ".pcm";
	}

	/**
	 * 复制一个音频文件对象
	 * 
	 * @param source
	 */
	public TtsFile(TtsFile source) {
		this(source.getId(), source.getSentence(), source.getMp3File(),
				source.getVoice(), source.getCount());
		this.pcmfile = source.getpcmFile();
	}

	/**
	 * @param id
	 * @param sentence
	 * @param file
	 * @param voice
	 */
	public TtsFile(Long id, String sentence, String file, int voice) {
		this(id, sentence, file, voice, 0);
	}

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the sentence
	 */
	public String getSentence() {
		return sentence;
	}

	/**
	 * @param sentence
	 *            the sentence to set
	 */
	public void setSentence(String sentence) {
		this.sentence = sentence;
	}

	/**
	 * @return the file
	 */
	public String getMp3File() {
		return mp3file;
	}

	public String getpcmFile() {
		return pcmfile;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(String file) {
		this.mp3file = file;
	}

	/**
	 * @return the voice
	 */
	public int getVoice() {
		return voice;
	}

	/**
	 * @param voice
	 *            the voice to set
	 */
	public void setVoice(int voice) {
		this.voice = voice;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public boolean equals(Object o) {
		if (null == o)
			return false;
		if (!o.getClass().equals(this.getClass()))
			return false;
		try {
			TtsFile s2 = (TtsFile) o;
			// Two objects are equal when voice, MP3 path, sentence and id all match; count and the
			// PCM path are ignored. The == test lets two null references or the same instance
			// match before equals is called.
			return this.getVoice() == s2.getVoice()
					&& (this.getMp3File() == s2.getMp3File() || this
							.getMp3File().equals(s2.getMp3File()))
					&& (this.getSentence() == s2.getSentence() || this
							.getSentence().equals(s2.getSentence()))
					&& (this.getId() == s2.getId() || this.getId().equals(
							s2.getId()));
		} catch (ClassCastException cce) {
			return false;
		}

	}

	@Override
	public int hashCode() {
		// Mixes the same four fields as equals, in the same order, with the usual factor 31, so
		// equal objects get equal hashes.
		int h = voice;
		h = 31 * h + (mp3file == null ? 0 : mp3file.hashCode());
		h = 31 * h + (sentence == null ? 0 : sentence.hashCode());
		h = 31 * h + (id == null ? 0 : id.hashCode());
		return h;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int f) {
		// The write order must match the Parcel constructor; the Long id is unboxed here.
		p.writeLong(getId());
		p.writeString(getSentence());
		p.writeString(getMp3File());
		p.writeInt(getVoice());
	}

	public static final Parcelable.Creator<TtsFile> CREATOR = new Parcelable.Creator<TtsFile>() {
		@Override
		public TtsFile createFromParcel(Parcel in) {
			return new TtsFile(in);
		}

		@Override
		public TtsFile[] newArray(int size) {
			return new TtsFile[size];
		}
	};

	@Override
	public String toString() {
		return getSentence();
	}

	public void SaveBuffer(ByteBuffer out) {
		OutputStream fos = null;
		try {
			// Writes the buffer's whole backing array, whatever its position and limit.
			fos = new FileOutputStream(mp3file);
			fos.write(out.array());
			fos.flush();
			fos.close();
			// Reached only after a successful write, so an IOException leaves the database record
			// unchanged.
			SaveDB();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void ConvertPCM() {
		Mp3Manager m = new Mp3Manager();
		// Encodes the PCM file into the MP3 path.
		m.pcmTomp3(pcmfile, mp3file);

	}

	public void DeletePCM() {
		File f = new File(pcmfile);
		f.delete();
	}

	public void SaveDB() {
		// Updates the database record for this object through the shared DbHelper instance.
		DbHelper.getInstance().updateTtsFile(
				DbHelper.getInstance().getDatabase(true), this);
	}
}
