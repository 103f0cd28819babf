package prefs;

import com.ixnora.ttsnote.engine.SentenceParser;

/** A line tagged with the voice that reads it, as the read-aloud engine parses it back. */
public class MessageFormatter {

    public static String format(String text, String voice) {
        return SentenceParser.wrapString(text, voice);
    }
}
