/*
 * Parses one piece of text in the "<--anchor-->:content" form into an anchor name and a list of
 * speech lines, and offers static helpers that build or test that tag. The three-argument
 * constructor does the parsing and feeds the cleaned content to AudioText, whose lines become
 * mStrList; the one-argument constructor instead keeps non-empty lines in mStringArray for GetText
 * and getArrayText. Reading a tagged line through those getters or getText rewrites sAnchor,
 * sContent and the static sPreAnchor, so reads also change state.
 */
package com.ixnora.ttsnote.engine;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.tts.AudioText;
import com.ixnora.ttsnote.engine.tts.VoiceType;
import com.ixnora.ttsnote.models.Note;

import java.util.ArrayList;
import java.util.List;

public class SentenceParser {
    /**
     * Static, so it holds the anchor set most recently by any parser instance.
     */
    private static String sPreAnchor = "";
    /**
     * Keeps the text as passed in, before newlines are removed.
     */
    private String sText;
    private String sAnchor;
    private String sContent;
    private List<String> mStrList = new ArrayList<String>();
    private List<Note> mNoteList;
    private String[] mStringArray = null;

    // 按行拆分文本，去除空行后存入数组
    public SentenceParser(String sText) {
        // Lines of only spaces are kept, since only zero-length lines are dropped; sAnchor and
        // sContent stay null in this form.
        String[] lines = sText.trim().split("\n");
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null && lines[i].length() != 0)
                list.add(lines[i]);
        }
        mStringArray = new String[list.size()];
        list.toArray(mStringArray);
    }

    public SentenceParser(String sText, String sDefaultAnchor, boolean bSplit) {
        this.sText = sText;

        // With bSplit every newline is removed first, so the content reaches AudioText as a single
        // line.
        if (bSplit)
            sText = delChar(sText, '\n');

        // Example: "<--Amy-->:Hi" gives anchor "Amy" and content "Hi"; any text before "<--" is
        // dropped.
        int anchorStringBeginPosition = sText.indexOf("<--");
        int anchorStringEndPosition = anchorStringBeginPosition == -1 ? -1 : sText.indexOf("-->:", anchorStringBeginPosition + 3);

        if (anchorStringEndPosition != -1) {
            if (anchorStringEndPosition >= 0 && anchorStringBeginPosition >= 0) {
                // The anchor lies between "<--" and the first "-->:" after it. When a tag is present,
                // sDefaultAnchor is ignored.
                String anchor_id = sText.substring(anchorStringBeginPosition + 3, anchorStringEndPosition);
                sAnchor = anchor_id;
                sPreAnchor = sAnchor;

                sContent = sText.substring(anchorStringEndPosition + 4);
            }
        } else {
            // Reached both with no "<--" and with a "<--" that no "-->:" follows; the whole text,
            // tag characters included, then becomes content.
            if (sDefaultAnchor == null) {
                sAnchor = PrefsHelper.getInstance().GetDefaultAnchor();

            } else {
                sAnchor = sDefaultAnchor;
            }
            sPreAnchor = sAnchor;
            sContent = sText;
        }

        sContent = CommonTools.trim(sContent);
        // getList, getText, isEnd and getLine all index this list of trimmed content split by
        // AudioText.
        mStrList = new AudioText(sContent).getLines();
    }

    //去除原文中指定字符
    public static String delChar(String str, char dstCh) {
        int index = -1;
        String temp = "";
        while (true) {
            // Each pass removes the first remaining occurrence until none is left, e.g. "a\nb\n"
            // becomes "ab".
            index = str.indexOf(dstCh);
            if (index != -1) {
                if (index == str.length() - 1)
                    str = str.substring(0, index);
                else {
                    temp = str.substring(0, index) + str.substring(index + 1);
                    str = temp;
                }
            } else
                break;
        }

        return str;
    }


    /**
     * A tagged argument overwrites sAnchor, sContent and sPreAnchor. Without "<--" this returns
     * the stored sContent; a "<--" with no "-->:" after it returns the argument.
     */
    private String getPureText(String sText) {

        int anchorStringBeginPosition = sText.indexOf("<--");
        if (anchorStringBeginPosition != -1) {
            int anchorStringEndPosition = sText.indexOf("-->:", anchorStringBeginPosition + 3);
            if (anchorStringEndPosition < 0 || anchorStringBeginPosition < 0)
                return sText;
            String anchor_id = sText.substring(anchorStringBeginPosition + 3, anchorStringEndPosition);
            sAnchor = anchor_id;
            sPreAnchor = sAnchor;

            sContent = sText.substring(anchorStringEndPosition + 4);
        }


        return sContent;
    }

    /**
     * 从数组中获取段落
     */
    public String GetText(int pos) {
        // Like getArrayText, only a tagged line is stripped; an untagged line is returned as is.
        String mStr = mStringArray[pos];
        // pos must index mStringArray, which only the one-argument constructor fills; an
        // out-of-range pos throws rather than returning null as getArrayText does.
        if (isWrapped(mStr))
            mStr = getPureText(mStr);
        return mStr;
    }

    public String getAnchor() {
        return sAnchor;
    }

    public static String getAnchorName(int anchor) {
        VoiceType[] type = VoiceType.values();
        for (VoiceType mType : type) {
            if (mType.getNum() == anchor)
                return mType.getDesc();
        }
        // When no VoiceType has the given number, the description of the constant at index 5 is
        // returned.
        return VoiceType.values()[5].getDesc();
    }

    public int getAnchorID() {

        // Derived from the current sAnchor name, so it follows any anchor a tagged read has just
        // set.
        int result_ac_id = CommonTools.getAnchorID(sAnchor);
        return result_ac_id;
    }

    public int SetDefaultAnchorID() {
        // Switches the name to the PrefsHelper default and returns the default's number; content
        // and lines are untouched.
        sAnchor = PrefsHelper.getInstance().GetDefaultAnchor();
        return PrefsHelper.getInstance().GetDefaultAnchorNo();
    }

    public String getContent() {
        return sContent;
    }

    public List<String> getList() {
        return mStrList;
    }

    public boolean isEnd(int pos) {
        // True once pos reaches the line count, so pos equal to the size already counts as the
        // end.
        return mStrList.size() <= pos ? true : false;
    }

    public String getArrayText(int pos) {
        // Null past the end; mStringArray is null after the three-argument constructor, so this
        // needs the one-argument form.
        if (mStringArray.length > pos) {
            String mStrTmp = mStringArray[pos];
            if (isWrapped(mStrTmp))
                mStrTmp = getPureText(mStrTmp);

            return mStrTmp;
        }
        return null;
    }

    public String getText(int pos) {
        if (mStrList.size() > pos) {
            String mStrTmp = mStrList.get(pos);
            // Lines are stripped only when they start with a tag, and stripping also overwrites
            // the anchor and content fields.
            if (isWrapped(mStrTmp))
                mStrTmp = getPureText(mStrTmp);

            return mStrTmp;
        }
        return null;
    }

    public String getNewString(int pos) {
        String mStr = "";
        for (int i = pos; i < mStrList.size(); i++) {
            String item = mStrList.get(i);
            mStr += item;

            // Items must be non-empty, as substring on an empty item throws
            // StringIndexOutOfBoundsException; items not ending in a newline get one, so each sits
            // on its own line.
            String nowLastChar = item.substring(item.length() - 1, item.length());
            if (!nowLastChar.equals("\n"))
                mStr += "\n";
        }

        return mStr;

    }

    public String getFullString() {
        // Rebuilds the tag form the three-argument constructor parses, using the trimmed content
        // plus a trailing newline.
        String mStr = "<--" + sAnchor + "-->:" + sContent + "\n";
        return mStr;
    }

    public static String getSelfFullString(String text) {
        // Uses a fixed anchor label instead of sAnchor, after removing all newlines.
        String mStrTmp = "<--" + "我的录音" + "-->:" + delChar(text, '\n');
        mStrTmp += "\n";

        return mStrTmp;
    }

    public static boolean isWrapped(String mText) {
        // Only a tag at the very start counts, while the constructor looks for "<--" anywhere.
        return mText.startsWith("<--");
    }

    public static String wrapString(String mStr, String mAnchor) {
        // Unlike getFullString, adds no trailing newline.
        String mRet = "<--" + mAnchor + "-->:" + mStr;
        return mRet;
    }

    public String getLine(int pos) {
        String line = "";
        // Past the end this gives an empty string, not null, and tags stay in place, unlike
        // getText.
        if (mStrList != null && mStrList.size() > pos)
            line = mStrList.get(pos);

        return line;
    }
}
