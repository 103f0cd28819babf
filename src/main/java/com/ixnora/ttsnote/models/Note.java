/*
 * Holds one note's text, timestamps, archive, trash and playlist flags, category and assorted
 * display values, with the creation value doubling as the note's id. Parcelling writes a fixed
 * subset of fields in a set order, and the private Parcel constructor reads them back in that same
 * order. The copy constructor carries over nearly the same subset, so fields such as subtitle,
 * anchor, stock code, file and obj are lost in both. equals compares nine values through
 * EqualityChecker, and isChanged and isEmpty are built on it.
 */
package com.ixnora.ttsnote.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.common.EqualityChecker;
import com.ixnora.ttsnote.db.Category;
import com.ixnora.ttsnote.db.DbHelper;

import java.io.Serializable;

public class Note implements Parcelable, Serializable {

    private String content;
    private String subtitle;
    private String title;
    private String thirdstring;
    /**
     * True after the no-argument and title/content constructors, restored from a parcel and copied
     * by the copy constructor; the seven-argument constructor leaves it false.
     */
    private boolean isNew = false;
    private boolean bCheck = false;

    private int nType = 0;
    private int mStockPosition;
    private int mFirstPos;
    private int highlight;

    private Long creation;
    private Long lastModification;
    private Boolean archived;
    private Boolean trashed;
    private Boolean inPlaylist;

    private Category category;

    private String stockcode;
    private String anchor;
    /**
     * Starts at -1 rather than 0 until setAnchorID is called.
     */
    private int anchorID = -1;

    private int indexInParent;

    /** A word's difficulty, 1 to 5 stars; 0 when unset. */
    private int difficulty;
    private String fourthstring;
    private int subID;
    private String highlightText;
    private String webSource;
    private String contentLite;
    private java.io.File file;

    /**
     * Public and untyped; it is not parcelled, copied, compared or printed.
     */
    public Object obj;

    public Note() {
        this.title = "";
        this.content = "";

        this.archived = false;
        this.trashed = false;
        this.inPlaylist = false;

        this.mFirstPos = 0;
        this.highlight = 0;

        // The creation value is also what get_id returns, so each new note takes its id from
        // DbHelper here.
        this.creation = DbHelper.getCreationID();
        this.isNew = true;
    }

    public void setIndexInParent(int index) {
        indexInParent = index;
    }

    public int getIndexInParent() {
        return indexInParent;
    }

    public void setType(int nType) {
        this.nType = nType;
    }

    public int getType() {
        return nType;
    }

    /**
     * Retrieves the note's id.
     *
     * @return the note's id.
     */
    public Long get_id() {
        // Returns the raw field, which may be null, whereas getCreation replaces null with 0.
        return creation;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public void setTitle(String title) {
        String trimmed = CommonTools.trim(title);
        // The title is never left null by this setter; a null trim result becomes "".
        this.title = (trimmed == null) ? "" : trimmed;
    }

    public String getSubTitle() {
        return subtitle == null ? "" : subtitle;
    }

    public void setSubTitle(String title) {
        String trimmed = CommonTools.trim(title);
        this.subtitle = (trimmed == null) ? "" : trimmed;
    }

    public String getContent() {
        return content == null ? "" : content;
    }

    public void setContent(String content) {
        this.content = (content == null) ? "" : content;
    }

    public void setThirdString(String third) {
        this.thirdstring = third;
    }

    public String getThirdstring() {
        return thirdstring;
    }

    public void setFourthString(String fourth) {
        this.fourthstring = fourth;
    }

    public String getFourthstring() {
        return fourthstring;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    public int getSubID() {
        return subID;
    }

    public void setSubID(int subID) {
        this.subID = subID;
    }

    public String getHighlightText() {
        return highlightText;
    }

    public void setHighlightText(String highlightText) {
        this.highlightText = highlightText;
    }

    public String getWebSource() {
        return webSource;
    }

    public void setWebSource(String webSource) {
        this.webSource = webSource;
    }

    /** The short text a file row shows. */
    public void setContentLite(String contentLite) {
        this.contentLite = contentLite;
    }

    /** The file a file row stands for. */
    public void setFile(java.io.File file) {
        this.file = file;
    }

    public Long getCreation() {
        // This getter writes 0 back into the field, so after a failed string parse every later
        // read, parcel and equality check sees 0.
        if (creation == null) {
            creation = 0L;
        }
        return creation;
    }

    public boolean isNewNote() {
        return isNew;
    }

    public void setCreation(Long creation) {
        this.creation = creation;
    }

    public void setCreation(String creation) {
        // Any unparseable input, including null, which Long.parseLong also rejects, leaves
        // creation null rather than throwing.
        try {
            this.creation = Long.parseLong(creation);
        } catch (NumberFormatException e) {
            this.creation = null;
        }
    }

    public void setStockPosition(int nPos) {
        mStockPosition = nPos;
    }

    public int getStockPosition() {
        return mStockPosition;
    }

    public Long getLastModification() {
        if (lastModification == null) {
            // The first read of a missing value stores a fresh creation ID, so repeated reads
            // return the same number afterwards.
            lastModification = DbHelper.getCreationID();
        }
        return lastModification;
    }

    public void setLastModification(Long lastModification) {
        this.lastModification = lastModification;
    }

    public void setLastModification(String lastModification) {
        try {
            this.lastModification = Long.parseLong(lastModification);
        } catch (NumberFormatException e) {
            this.lastModification = null;
        }
    }

    public Boolean isArchived() {
        // A null flag counts as not archived.
        return archived != null && archived;
    }

    public int getFirstPosition() {
        return mFirstPos;
    }

    public void setFirstPosition(int nPos) {
        mFirstPos = nPos;
    }

    public int getHighlight() {
        return highlight;
    }

    public void setHighlight(int nPos) {
        highlight = nPos;
    }

    public Boolean inPlaylist() {
        // May return null after setPlaylist(null); callers that unbox it, such as writeToParcel,
        // need a non-null value.
        return inPlaylist;
    }

    public void setPlaylist(Boolean bPlay)    {
        inPlaylist = bPlay;
    }

    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    public void setArchived(int archived) {
        // Only 1 means true; any other value, such as 2 or -1, gives false.
        this.archived = (archived == 1) ? true : false;
    }

    public Boolean isTrashed() {
        return trashed != null && trashed;
    }

    public void setTrashed(Boolean trashed) {
        this.trashed = trashed;
    }

    public void setTrashed(int trashed) {
        this.trashed = (trashed == 1) ? true : false;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the private Parcel constructor
        // exactly. Only the fields written here survive the round trip. The getters turn null
        // timestamps into numbers, so the strings written always parse back.
        dest.writeString(String.valueOf(getCreation()));
        dest.writeString(String.valueOf(getLastModification()));
        dest.writeString(getTitle());
        dest.writeString(getContent());
        dest.writeInt(isArchived() ? 1 : 0);
        dest.writeInt(inPlaylist() ? 1 : 0);
        dest.writeInt(getFirstPosition());
        dest.writeInt(getHighlight());
        dest.writeInt(isTrashed() ? 1 : 0);
        // Category is nested as its own parcelable and is read back with Category's class loader.
        dest.writeParcelable(getCategory(), 0);
        dest.writeInt(isNewNote() ? 1 : 0);
        dest.writeInt(getDifficulty());
    }

    public static final Parcelable.Creator<Note> CREATOR = new Parcelable.Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel source) {
            return new Note(source);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    private Note(Parcel in) {
        // Each read mirrors one write in writeToParcel; reordering either side assigns values to
        // the wrong fields.
        setCreation(in.readString());
        setLastModification(in.readString());
        // setTitle trims the title again, and setContent turns null into "".
        setTitle(in.readString());
        setContent(in.readString());
        setArchived(in.readInt());
        setPlaylist(in.readInt() == 1);
        setFirstPosition(in.readInt());
        setHighlight(in.readInt());
        setTrashed(in.readInt());
        setCategory((Category) in.readParcelable(Category.class.getClassLoader()));
        // Assigned directly because there is no setter for the new-note flag.
        isNew = (in.readInt() == 1 ? true : false);
        difficulty = in.readInt();
    }

    public Note(Note src) {
        // The title passes through setTitle and so is trimmed; the category reference is shared
        // with the source rather than duplicated.
        setTitle(src.getTitle());
        this.content = src.getContent();

        // These getters can write defaults into the source note's own null timestamps before the
        // values are copied.
        this.creation = src.getCreation();
        this.lastModification = src.getLastModification();
        this.archived = src.isArchived();
        this.inPlaylist = src.inPlaylist();
        this.mFirstPos = src.getFirstPosition();
        this.highlight = src.getHighlight();
        this.trashed = src.isTrashed();
        this.category = src.getCategory();
        this.isNew = src.isNewNote();
        this.difficulty = src.getDifficulty();
    }

    public Note(String strTitle, String strContent) {
        // Unlike the setters, no trimming or null replacement happens here, though the getters
        // still return "" for a null title or content.
        this.title = strTitle;
        this.content = strContent;

        this.archived = false;
        this.trashed = false;
        this.inPlaylist = false;

        this.mFirstPos = 0;
        this.highlight = 0;

        this.creation = DbHelper.getCreationID();
        this.isNew = true;
    }

    /**
     * archived and trashed are unboxed, so they must be non-null; only 1 maps to true. isNew stays
     * false and difficulty stays 0.
     */
    public Note(Long creation, Long lastModification, String title, String content, Integer archived, Integer trashed, Category category) {
        this.title = title;
        this.content = content;

        this.creation = creation;
        this.lastModification = lastModification;
        this.archived = archived == 1 ? true : false;
        this.trashed = trashed == 1 ? true : false;
        this.category = category;
        this.inPlaylist = false;

        this.mFirstPos = 0;
        this.highlight = 0;
    }

    @Override
    public String toString() {
        return "Note{" +
                "title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", creation=" + creation +
                ", lastModification=" + lastModification +
                ", archived=" + archived +
                ", playlist=" + inPlaylist +
                ", mFirstPos=" + mFirstPos +
                ", highlight=" + highlight +
                ", trashed=" + trashed +
                ", category=" + category +
                '}';
    }

    @Override
    public boolean equals(Object other) {
        Note note = null;
        // An argument that is not a Note fails the cast, and the method returns false.
        try {
            note = (Note) other;
        } catch (Exception e) {
            return false;
        }

        // Values are compared position by position; playlist, difficulty, subtitle and the other
        // extra fields do not affect equality.
        return EqualityChecker.check(
                new Object[]{getTitle(), getContent(), getCreation(), getLastModification(), isArchived(), isTrashed(), getCategory(), getFirstPosition(), getHighlight()},
                new Object[]{note.getTitle(), note.getContent(), note.getCreation(), note.getLastModification(), note.isArchived(), note.isTrashed(), note.getCategory(), note.getFirstPosition(), note.getHighlight()}
        );
    }

    public void setStockCode(String str) {
        this.stockcode = str;
    }

    public String getStockCode() {
        return this.stockcode;
    }

    public boolean isChanged(Note other) {
        // A note counts as changed when any of the nine values compared in equals differs.
        return !this.equals(other);
    }

    /**
     * Empty means a blank title and content, neither archived nor trashed, and a first position
     * and highlight of 0, which are a fresh Note's defaults.
     */
    public boolean isEmpty() {
        // The blank note shares this note's creation, last modification and category, so only the
        // remaining compared fields decide whether this one is empty.
        Note newNote = new Note();
        newNote.setCreation(getCreation());
        newNote.setLastModification(getLastModification());
        newNote.setCategory(getCategory());
        return (!isChanged(newNote));
    }

    public String getAnchor() {
        return anchor == null ? "" : anchor;
    }

    public void setAnchor(String str) {
        this.anchor = (str == null) ? "" : str;
    }

    public void setAnchorID(int id) {
        anchorID = id;
    }

    public int getAnchorID() {
        return anchorID;
    }

    public String getUploadFile() {

        // Both timestamps are zero-padded to 16 digits and joined with an underscore, so creation
        // 42 and modification 7 give "0000000000000042_0000000000000007".
        return String.format("%016d", getCreation()) + "_" + String.format("%016d", getLastModification());
    }
    public void setCheck(boolean bCheck)    {
        this.bCheck = bCheck;
    }

    public boolean isCheck()    {
        return bCheck;
    }
}
