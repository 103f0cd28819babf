/*
 * Reads a text response line by line from the shared static stream, logging and collecting every
 * line, and then parses the whole text as one JSON object. While reading, it pulls out
 * part-of-speech, meaning, phonetic and voice values from marker-prefixed lines into element,
 * decoding escapes where needed. GetVoiceString cuts a quoted value after a key, and decodeUnicode
 * turns backslash-u escapes into characters. is, jObj and json are static, so every instance
 * shares them. The stream is closed in the finally block whether reading succeeds or fails.
 */
package com.sp.ispeecher.Network;

import android.text.TextUtils;
import android.util.Log;

import com.sp.ispeecher.Tools.JTools;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	static InputStream is = null;
	static JSONObject jObj = null;
	static String json = "";

	private String POSID = "[posID] => ";
	private String MEANS = "[means] => \"";
	private String VOICE = "[voice] => ";
	private String PHONETIC_EN = "\"ph_en\": \"";
	private String PHONETIC_AM = "\"ph_am\": \"";
	private String VOICE_EN = "\"ph_en_mp3\": \"";
	private String VOICE_AM = "\"ph_am_mp3\": \"";

	/** 从返回结果中解析出的词性、释义、音标及发音地址 */
	public SqlElement element = new SqlElement();

	// constructor
	public JSONParser() {
	}

	public JSONObject makeHttpRequest(String url, String method,
			List<NameValuePair> params) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,
					"UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				JTools.FullLog(line);
				sb.append(line + "\n");
				int n = line.indexOf(POSID);
				if (n != -1) {
					String s = line.substring(n + POSID.length());
					// Each part-of-speech line is stored at the next index, and the counter in
					// element moves forward once per match.
					element.sPosID[element.nPosID_Num++] = s;
				}
				n = line.indexOf(MEANS);
				if (n != -1) {
					String s = line.substring(n + MEANS.length());
					// Drops the first and last character of the text after the marker, e.g. "[ab]"
					// becomes "ab", before decoding escapes.
					if (s.length() > 1)
						s = s.substring(1, s.length() - 1);
					s = decodeUnicode(s);
					element.sMeans[element.sMeans_Num++] = s;
				}

				n = line.indexOf(VOICE);
				if (n != -1) {
					String s = line.substring(n + VOICE.length());
					// One voice line carries all four values, each read as the quoted text after
					// its key; the phonetics are decoded, but the voice strings are kept as they
					// are.
					element.sPhonetic_en = GetVoiceString(PHONETIC_EN, s);
					element.sPhonetic_en = decodeUnicode(element.sPhonetic_en);
					element.sPhonetic_am = GetVoiceString(PHONETIC_AM, s);
					element.sPhonetic_am = decodeUnicode(element.sPhonetic_am);
					element.sVoice_en = GetVoiceString(VOICE_EN, s);
					element.sVoice_am = GetVoiceString(VOICE_AM, s);
				}
			}

			json = sb.toString();
		} catch (Exception e) {
			Log.e("Buffer Error", "Error converting result " + e.toString());
			return null;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}

		// json and jObj are static. A failed read or parse returns null, not the previous result.
		try {
			if (json != null) {
				// Strips a leading byte-order mark, which would otherwise break JSONObject
				// parsing.
				if (json.startsWith("\uFEFF")) {
					json = json.substring(1);
				}
			}
			// When the collected text is empty, jObj is left as it is and that value is returned.
			if (!TextUtils.isEmpty(json))
				jObj = new JSONObject(json);
		} catch (JSONException e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
			jObj = null;
		}

		return jObj;
	}

	/**
	 * Returns the text after the key up to the next double quote, e.g. key "\"ph_en\": \"" in
	 * "\"ph_en\": \"abc\"," gives abc; it returns the whole remainder if no quote follows, and ""
	 * if the key is absent.
	 */
	private String GetVoiceString(String sBuffer, String sOrigin) {
		String s = "";
		int n = sOrigin.indexOf(sBuffer);
		if (n != -1) {
			s = sOrigin.substring(n + sBuffer.length());
			int m = s.indexOf("\"");
			if (m != -1) {
				s = s.substring(0, m);
				JTools.FullLog(s);
			}
		}
		return s;
	}

	/**
	 * A backslash followed by 'u' and four hex digits is an escape. A '\\u' followed by a
	 * non-hex character throws IllegalArgumentException. Other characters are copied as they are.
	 */
	private static String decodeUnicode(String dataStr) {
		int len = dataStr.length();
		StringBuffer buffer = new StringBuffer(len);
		int i = 0;
		while (i < len) {
			char c = dataStr.charAt(i++);
			// The check i + 4 < len makes sure the 'u' and four more characters exist; a backslash
			// without them, or not followed by 'u', is copied as it is.
			if (c == '\\' && i + 4 < len && dataStr.charAt(i) == 'u') {
				i++;
				// 'u'后面紧跟4位十六进制数字
				int value = 0;
				for (int k = 0; k < 4; k++) {
					c = dataStr.charAt(i++);
					switch (c) {
					case '0':
					case '1':
					case '2':
					case '3':
					case '4':
					case '5':
					case '6':
					case '7':
					case '8':
					case '9':
						// Each digit shifts the value left by four bits, e.g. "4e2d" gives 4, 78,
						// 1250 and then 20013.
						value = (value << 4) + c - '0';
						break;
					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
						value = (value << 4) + 10 + c - 'A';
						break;
					case 'a':
					case 'b':
					case 'c':
					case 'd':
					case 'e':
					case 'f':
						value = (value << 4) + 10 + c - 'a';
						break;
					default:
						throw new IllegalArgumentException("Malformed   \\uxxxx   encoding.");
					}
				}
				buffer.append((char) value);
			} else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
