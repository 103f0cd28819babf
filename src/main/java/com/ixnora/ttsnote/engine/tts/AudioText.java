/*
 * Breaks a text into speakable lines and hands them out through a cursor. The constructor splits
 * the text at newlines with separatedText, then split cuts each trimmed piece longer than mLimit
 * at a punctuation mark chosen by getSuitablePos. nextLine, nextFullLine, setPos, isFirstLine and
 * isLastLine use pos as an index into lines. next uses the same pos as a character offset into the
 * raw text, so the two styles share one cursor.
 */
package com.ixnora.ttsnote.engine.tts;

import com.ixnora.ttsnote.common.CommonTools;

import java.util.ArrayList;
import java.util.List;

public class AudioText
{
    private final String text;
    /**
     * Maximum chunk length: 58 characters when the text contains Chinese, 116 otherwise, as set in
     * the constructor.
     */
    private int mLimit = 58;
    private int pos;

    private final List<String> lines;
    String  mPunctuations = "“，。？！!?,.”\"-";
    String  mOverPunc = "，。？！!?,.”\""; //紧连结束的标点符号，不折分开。

    public AudioText(String text)
    {
        this.text = text;
        pos  = 0;
        if (CommonTools.HasChinese(text)) {
            mLimit = 348/6;
        } else {
            mLimit = 348/3;
        }
        // Must run after mLimit is set, since split reads it.
        lines = split("\n");
    }

    public void setOffset(int value) {
        this.pos = value;
    }



    /**
     * Returns lines in order and null once all have been returned, at which point pos equals
     * lines.size().
     */
    public String nextLine()
    {
        CommonTools.Log("nextLine --pos :" + pos, 2);
        if (lines.size() > pos) {
            return lines.get(pos++);
        }else {
            return null;
        }
    }

    public List<String> getLines() {
        return lines;
    }

    /**
     * Joins the lines from pos up to, but not including, the next line starting with the marker,
     * and moves pos onto that marker line. Returns an empty string when pos already sits on one.
     */
    public String nextFullLine()
    {
        String lineBreak = "";
        int i = 0;
        String line;

        while (pos+i < lines.size()) {
            line = lines.get(pos+i);
            if (line.startsWith("\n<--")) break;
            else if (line.startsWith("<--")) break;
            lineBreak += line;
            i++;
        }
        pos += i;
        return lineBreak;
    }

    /**
     * Steps the cursor back one line, so the next nextLine call returns the same line again.
     */
    public void setPos()
    {
        CommonTools.Log("nextLine --pos :" + pos, 2);
        pos--;
        CommonTools.Log("nextLine --pos-1== :" + pos, 2);
    }

    /**
     * True right after the first nextLine call, since pos counts the lines already returned.
     */
    public boolean isFirstLine()
    {
        return pos == 1;
    }

    public boolean isLastLine()
    {
        return pos == lines.size();
    }


    /**
     * Example: with a 10-character text, pos 8 and maxCount 5, this returns characters 8 and 9 and
     * sets pos to 13; the next call returns null.
     */
    public String next(int maxCount)
    {
        String character = null;
        if (text != null && text.length() != 0)
        {
            if (pos < text.length())
            {
                character = text.substring(pos, Math.min(pos + maxCount, text.length()));
                pos += maxCount;
            }
        }
        return character;
    }

    /**
     * An out-of-range position counts as no punctuation, so callers may probe one past the end.
     */
    private boolean CheckLastPunctuation(String text, int pos) {
        String ch;
        if (text.length() > pos) {
            ch = text.substring(pos, pos + 1);
            if (mOverPunc.contains(ch)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only called with text longer than mLimit, so substring(0, height) is valid. Marks are tried
     * by kind in a fixed order, not by position: any "." in the first mLimit characters wins over
     * a later "。". The cut goes after the mark, plus one character when a closing mark follows.
     * Example: mLimit 58, "。" at 30 and "”" at 31 gives 32.
     */
    private int getSuitablePos(String text)
    {
        int height = mLimit;
        int nLoc = height;
        //limit 是每行的长度阈值
        if ( text.length() > height && CheckLastPunctuation(text, nLoc )) {
            nLoc++;
            if (CheckLastPunctuation(text, nLoc)) nLoc++;
        }
        int nCut = nLoc;
        String full = text;
        text = text.substring(0, height);
        nLoc = text.lastIndexOf(".");
        if (nLoc != -1)
        {
            nLoc++;
            if (CheckLastPunctuation(full, nLoc)) nLoc++;
            return nLoc;
        }

        nLoc = text.lastIndexOf("”");
        if (nLoc != -1)
        {
            nLoc++;
            if (CheckLastPunctuation(full, nLoc)) nLoc++;
            return nLoc;
        }

        nLoc = text.lastIndexOf("。");
        if (nLoc != -1)
        {
            nLoc++;
            if (CheckLastPunctuation(full, nLoc)) nLoc++;
            return nLoc;
        }

        nLoc = text.lastIndexOf(",");
        if (nLoc != -1)
        {
            nLoc++;
            if (CheckLastPunctuation(full, nLoc)) nLoc++;
            return nLoc;
        }

        nLoc = text.lastIndexOf("，");
        if (nLoc != -1)
        {
            nLoc++;
            if (CheckLastPunctuation(full, nLoc)) nLoc++;
            return nLoc;
        }

        nLoc = text.lastIndexOf("!");
        if (nLoc != -1) {
            nLoc++;
            if (CheckLastPunctuation(full, nLoc)) nLoc++;
            return nLoc;
        }

        nLoc = text.lastIndexOf("！");
        if (nLoc != -1) {
            nLoc++;
            if (CheckLastPunctuation(full, nLoc)) nLoc++;
            return nLoc;
        }

        nLoc = text.lastIndexOf("?");
        if (nLoc != -1) {
            nLoc++;
            if (CheckLastPunctuation(full, nLoc)) nLoc++;
            return nLoc;
        }

        nLoc = text.lastIndexOf("？");
        if (nLoc != -1) {
            nLoc++;
            if (CheckLastPunctuation(full, nLoc)) nLoc++;
            return nLoc;
        }

        // 在开引号前断开；引号在行首时不能在此断开，否则切出空行
        nLoc = text.lastIndexOf("“");
        if (nLoc > 0)
        {
            return nLoc;
        }

        nLoc = text.lastIndexOf("\"");
        if (nLoc > 0)
        {
            return nLoc;
        }
        // With no punctuation, the cut falls at mLimit, after any closing punctuation there.
        return nCut;
    }


    /**
     * Every cut from getSuitablePos is at least 1, so each pass shortens line, and the loop ends
     * with a remainder of at most mLimit characters.
     */
    private List<String> split(String flag)
    {
        String line;
        List<String> lines = new ArrayList<>();
        String[] tempLines = separatedText(text, flag).toArray(new String[0]);

        int nPos1=0;
        for (int index = 0; index < tempLines.length; index++)
        {
            line = tempLines[index].trim();

            if (line.length() != 0)
            {
                while (line.length() > mLimit)
                {
                    nPos1 = getSuitablePos(line);
                    // An out-of-range position is only logged; the cut below still uses it.
                    if (nPos1 < 0 || nPos1 > 10000) {
                        CommonTools.Log("Fatal Error nPos = " + nPos1);
                    }

                    lines.add(line.substring(0, nPos1));
                    line = line.substring(nPos1);
                }
                if (line.length() > 0) lines.add(line);
            }
        }
        return lines;
    }

    /**
     * A newline ends a piece only when more than four characters precede it since the last cut and
     * it is not the last character; shorter runs stay joined to the text that follows. The piece
     * keeps the newline, plus a closing quote right after it. Example: "abcdef\nghi" gives
     * "abcdef\n" and "ghi"; "ab\ncdef" stays one piece.
     */
    private List<String> separatedText(String text, String flags)
    {
        List<String> texts = new ArrayList<>();

        int nstart = 0, nCurPos = 0;
        int nNext;
        String ch;

        while(nCurPos< text.length()) {
            nNext = nCurPos + 1;
            ch = text.substring(nCurPos, nNext);

            if (flags.contains(ch)){
                if (nCurPos - nstart > 4 && (nNext < text.length())) {
                    int nLoc = nCurPos + (((text.charAt(nNext) == 0x201d) || (text.charAt(nNext) == '"'))?2:1);
                    String part = text.substring(nstart, nLoc);
                    if (part.length() != 0)
                    {
                        texts.add(part);
                    }
                    nstart = nLoc;
                }
            }

            // At the last character the rest of the text is flushed, without a trailing flag
            // character.
            if ((nNext == text.length()) && (!flags.contains(ch))) {
                ch = text.substring(nstart, nNext);
                if (ch.length() != 0) {
                    texts.add(ch);
                }
            }                else if (nNext == text.length() && flags.contains(ch)){
                ch = text.substring(nstart, nCurPos);
                if (ch.length() != 0) {
                    texts.add(ch);
                }
            }
            nCurPos = nNext;
        }

        return texts;

    }
}
