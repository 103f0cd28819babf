package com.ixnora.ttsnote.engine;

import com.ixnora.ttsnote.engine.fiction.FileUtil;
import com.ixnora.ttsnote.engine.fiction.IChapter;
import com.ixnora.ttsnote.engine.fiction.ILoadListener;
import com.ixnora.ttsnote.engine.fiction.IParagraphData;
import com.ixnora.ttsnote.engine.fiction.TxtMsg;
import com.ixnora.ttsnote.engine.fiction.TxtReaderContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Loads a .txt book for import: reads it, splits it into paragraphs (its non-blank lines) and
 * finds the chapters by their headings, such as "第十二章 归来", "第3回" or "Chapter 7".
 */
public class FilePicker {

    /** A heading is a short line that starts like "第…章", "第…回", "第…节" or "Chapter N". */
    private static final Pattern CHAPTER_CN =
            Pattern.compile("^第[0-9０-９零〇一二两三四五六七八九十百千万]+[章回节].*");
    private static final Pattern CHAPTER_EN =
            Pattern.compile("^chapter\\s+([0-9]+|[ivxlcdm]+)\\b.*", Pattern.CASE_INSENSITIVE);
    private static final int MAX_HEADING_LENGTH = 40;

    /**
     * Loads on a worker thread and reports there: onSuccess with the paragraphs and chapters
     * (none when the text has no headings), or onFail when the file cannot be read.
     */
    public static void loadFile(final String path, final ILoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = FileUtil.readTextFromFile(path);
                if (text == null) {
                    listener.onFail(new TxtMsg("无法读取文件:" + path));
                    return;
                }
                listener.onSuccess(parse(text));
            }
        }, "FilePicker").start();
    }

    static TxtReaderContext parse(String text) {
        final List<String> paragraphs = new ArrayList<>();
        for (String line : text.split("\r\n|\r|\n")) {
            if (line.trim().length() != 0) {
                paragraphs.add(line);
            }
        }
        List<IChapter> chapters = new ArrayList<>();
        int start = -1;
        String title = null;
        for (int i = 0; i < paragraphs.size(); i++) {
            String line = paragraphs.get(i).trim();
            if (isHeading(line)) {
                if (start != -1) {
                    chapters.add(new Chapter(start, i - 1, title));
                }
                start = i;
                title = line;
            }
        }
        if (start != -1) {
            chapters.add(new Chapter(start, paragraphs.size() - 1, title));
        }
        IParagraphData data = new IParagraphData() {
            @Override
            public int getParagraphNum() {
                return paragraphs.size();
            }

            @Override
            public String getParagraphStr(int index) {
                return paragraphs.get(index);
            }
        };
        return new TxtReaderContext(chapters, data);
    }

    private static boolean isHeading(String line) {
        return line.length() <= MAX_HEADING_LENGTH
                && (CHAPTER_CN.matcher(line).matches() || CHAPTER_EN.matcher(line).matches());
    }

    private static class Chapter implements IChapter {
        private final int mStart;
        private final int mEnd;
        private final String mTitle;

        Chapter(int start, int end, String title) {
            mStart = start;
            mEnd = end;
            mTitle = title;
        }

        @Override
        public int getStartParagraphIndex() {
            return mStart;
        }

        @Override
        public int getEndParagraphIndex() {
            return mEnd;
        }

        @Override
        public String getTitle() {
            return mTitle;
        }
    }
}
