/*
 * Holds a text parsed into an ordered list of Note sections and serves it back as plain or
 * anchor-tagged text. ParseText cuts the input at newlines through split and separatedText, then
 * hands each piece to SentenceParser, and each of its lines becomes a Note carrying that piece's
 * anchor name and ID. UpdateSentence reparses one replacement string and splices its Notes in at a
 * position. The read methods and GetStringPosition share mPrePosition: the position getters move
 * it to where they read, and the search starts from it, so lookups run forward from the last place
 * used.
 */
package com.ixnora.ttsnote.engine;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.models.Note;

import java.util.ArrayList;
import java.util.List;

public class SentenceList {
    private ArrayList<Note> mSentence = null;
    private int pos;
    /**
     * Start index for GetStringPosition, also set by getSelectContent, getPartContent and
     * SetPrePosition; it can be left out of range, which the search then treats as 0.
     */
    int mPrePosition = 0;

    public SentenceList(String str) {
        super();
        ParseText(str);
    }

    public void SetPrePosition(int value) {
        mPrePosition = value;
    }

    public int GetPrePosition() {
        return mPrePosition;
    }

    /**
     * 查找字符串在原文中位置
     */
    public int GetStringPosition(String content) {
        int ret_pos = -1;
        if (content == null || content.length() == 0)
            return ret_pos;

        String pure_content = "", temp_content = "";

        // A stale or out-of-range start, including any start on an empty list, restarts the scan
        // at 0; the scan never wraps back to entries before its start.
        if (mPrePosition < 0 || mPrePosition >= mSentence.size())
            mPrePosition = 0;
        for (int i = mPrePosition; i < mSentence.size(); i++) {
            temp_content = mSentence.get(i).getContent();
            // Each Note's content is cleaned with CommonTools.trimAll before an exact comparison,
            // so a match needs content already in that cleaned form.
            pure_content = CommonTools.trimAll(temp_content, true);
            if (pure_content.compareTo(content) == 0) {
                // Storing the hit makes the next search begin here, so searching for the same
                // content twice in a row returns the same index.
                mPrePosition = i;
                return i;
            }
        }

        return ret_pos;
    }

    /**
     * 获取原文中指定位置的一小节，带主播标签
     */
    public String getSelectContent(int pos) {
        String ret_str = "";

        if (pos < 0)
            return ret_str;
        // Positions outside 0..size-1 give an empty string and leave mPrePosition unchanged.
        if (mSentence != null && pos >= mSentence.size())
            return ret_str;
        String anchor = "", anchor_txt = "";

        Note mNote = mSentence.get(pos);

        anchor = mNote.getAnchor();
        // An empty anchor is shown as the PrefsHelper default, e.g. content "Hi" with no anchor
        // gives "<--" + default + "-->:Hi\n".
        anchor_txt = anchor.length() == 0 ? PrefsHelper.getInstance().GetDefaultAnchor() : anchor;

        ret_str = "<--" + anchor_txt + "-->:" + mNote.getContent() + "\n";

        mPrePosition = pos;

        return ret_str;
    }

    /**
     * 获取原文中指定位置之后的各小节，带主播标签
     */
    public String getPartContent(int pos) {
        if (pos < 0)
            return "";
        String mStr = "";
        String anchor = "";
        for (int i = pos; i < mSentence.size(); i++) {
            Note item = mSentence.get(i);
            anchor = item.getAnchor();
            anchor = anchor.length() == 0 ? PrefsHelper.getInstance().GetDefaultAnchor() : anchor;

            mStr += "<--" + anchor + "-->:" + item.getContent() + "\n";
        }

        // Set even when pos is past the end and the result is empty; GetStringPosition later
        // resets such a value to 0.
        mPrePosition = pos;

        return mStr;
    }

    /**
     * 获取原文中所有text段落，不带主播标签
     */
    public String getTxtContent() {
        String mStr = "";
        for (int i = 0; i < mSentence.size(); i++) {
            mStr += mSentence.get(i).getContent() + "\n";
        }

        return mStr;
    }

    /**
     * 获取原文中所有text段落，带主播标签
     */
    public String getFullContent() {
        Note item;
        String mStr = "";
        String anchor = "";
        // Same output as getPartContent(0), but mPrePosition is left unchanged.
        for (int i = 0; i < mSentence.size(); i++) {
            item = mSentence.get(i);
            anchor = item.getAnchor();
            anchor = anchor.length() == 0 ? PrefsHelper.getInstance().GetDefaultAnchor() : anchor;
            mStr += "<--" + anchor + "-->:" + item.getContent() + "\n";
        }

        return mStr;
    }

    /**
     * 替换指定段落的文字
     *
     * @param pos     位置
     * @param content 要替换成的内容
     */
    public void UpdateSentence(int pos, String content) {
        // The replacement is parsed first, so one string can become several Notes in the old one's
        // place. Example: with three Notes and pos 1, content that yields two Notes removes index
        // 1 and inserts at 1 and 2, leaving four.
        ArrayList<Note> list_sentence = GetSentenceList(content);

        if (pos < mSentence.size() && pos >= 0)
            mSentence.remove(pos);

        // Checked after the removal: pos equal to size appends, a larger pos leaves the list
        // unchanged. A negative pos passes both checks and ArrayList.add throws
        // IndexOutOfBoundsException if the content yields any Note.
        if (mSentence.size() < pos)//位置超出列表范围时不插入
            return;

        for (int i = 0; i < list_sentence.size(); i++) {
            mSentence.add(pos + i, list_sentence.get(i));
        }

        return;
    }

    /**
     * 将输入的文本解析成每一小节的列表
     */
    private ArrayList<Note> GetSentenceList(String str) {
        // str must be non-null since trim is called on it; blank input gives an empty list.
        ArrayList<Note> moNewSentence = new ArrayList<Note>();
        //将内容清除掉首尾多余的空格
        str = str.trim();

        List<String> list = split(str);

        for (int i = 0; i < list.size(); i++) {
            String lineString = list.get(i);
            // Newlines that separatedText keeps at its cut points are removed here, so a short
            // line merged with the next is joined with no space between.
            lineString = SentenceParser.delChar(lineString, '\n');
            // A null default anchor makes untagged pieces take the PrefsHelper default; every Note
            // made from one piece shares that piece's anchor and ID.
            SentenceParser sp = new SentenceParser(lineString, null, true);
            if (sp.getList() != null) {
                for (int j = 0; j < sp.getList().size(); j++) {
                    Note mNote = new Note();
                    mNote.setAnchor(sp.getAnchor());
                    mNote.setContent(sp.getList().get(j));
                    mNote.setAnchorID(sp.getAnchorID());
                    moNewSentence.add(mNote);
                }
            }
        }

        return moNewSentence;
    }

    /**
     * 解析文本，将其存入列表且填充了Anchor
     */
    public void ParseText(String content) {
        pos = 0;//初始位置复位

        // The old list is cleared before being replaced, so a list obtained earlier from GetList
        // is emptied too.
        if (mSentence != null)
            mSentence.clear();

        mSentence = GetSentenceList(content);
    }

    /**
     * 返回解析后的列表
     */
    public ArrayList<Note> GetList() {
        // Returns the live list itself, so changes made through it change this object.
        return mSentence;
    }

    public void setPos() {
        CommonTools.Log("nextLine --pos :" + pos, 2);
        // Lowers pos by one, logging it before and after; isFirstLine compares pos with 1.
        pos--;
        CommonTools.Log("nextLine --pos-1== :" + pos, 2);
    }

    public boolean isFirstLine() {
        return pos == 1;
    }

    /**
     * 按分隔符拆分文本，去除空段并清除每段首尾空格
     */
    private List<String> split(String str) {
        List<String> result = new ArrayList<String>();
        // Membership is tested per character, so only newlines cut the text.
        String[] array = separatedText(str, "\n").toArray(new String[0]);
        for (int i = 0; i < array.length; i++) {
            String strings = array[i];

            if (strings.length() != 0) {
                // Only zero-length pieces are dropped before trimming, so a piece of only spaces
                // is kept as an empty string.
                result.add(strings.trim());
            }
        }
        return result;
    }

    /**
     * 处理更新每个item的内容
     *
     * @param pos     要更新item的位置
     * @param content 要更新的内容
     */
    private void UpdateItem(int pos, String content) {
        // pos must be a valid index or get throws. The same Note object is removed and reinserted
        // at pos, so order is kept and only its content changes.
        Note item = mSentence.get(pos);
        mSentence.remove(pos);
        item.setContent(content);
        mSentence.add(pos, item);
    }

    // 在分隔符处切分文本；分隔符后紧跟的引号归入前一段，过短的段不切分
    private List<String> separatedText(String text, String separator) {
        // Example with "Hi\nHello world\nok": the newline at index 2 closes a piece of only 2
        // characters, not more than 4, so no cut; the newline at 14 cuts at 15, giving "Hi\nHello
        // world\n", then "ok". Cut pieces keep their newline.
        List<String> list = new ArrayList<String>();

        int startPos = 0;
        int nowPos = 0;
        int textLen = text.length();
        for (int i = 0; i < text.length(); ) {
            String cText = text.substring(i, i + 1);
            nowPos = i;
            i++;
            if (separator.contains(cText)) {
                if (nowPos - startPos > 4) {
                    // A newline as the very last character makes no cut here; the flush below
                    // handles it.
                    if (i < text.length()) {
                        // The cut falls just past the newline, or one further when the next
                        // character is a closing curly or straight double quote.
                        nowPos += 1 + ((text.charAt(i) == '\u201d' || text.charAt(i) == '"') ? 1 : 0);
                        list.add(text.substring(startPos, nowPos));
                        startPos = nowPos;
                    }
                }
            }

            // At the last character the rest is flushed; a final newline is left out of that last
            // piece.
            if (i == textLen && !separator.contains(cText))
                list.add(text.substring(startPos, i));
            else if (i == textLen && separator.contains(cText)) {
                list.add(text.substring(startPos, nowPos));
            }

        }

        return list;
    }
}
