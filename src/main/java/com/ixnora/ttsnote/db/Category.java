/*
 * Holds one note category and carries it between screens as a Parcel or as a Serializable. The
 * Parcel constructor must read the fields in the order writeToParcel writes them: id, name,
 * description, colour, count. A field added to one of them must be added to the other at the same
 * place. Equality and hash code use only the id.
 */
package com.ixnora.ttsnote.db;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/** A category of notes: a name, a description, a colour (ARGB as decimal text) and its note count. */
public class Category implements Parcelable, Serializable {

    private Long id;
    private String name;
    private String description;
    private String color;
    private int count;

    public Category(long id, String name, String description, String color) {
        // A category built without a count starts at 0 notes.
        this(id, name, description, color, 0);
    }

    public Category(long id, String name, String description, String color, int count) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.color = color;
        this.count = count;
    }

    /**
     * If this order drifts from writeToParcel, every later field is read from the wrong slot.
     */
    private Category(Parcel in) {
        this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readInt());
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getColor() {
        return color;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The id is never null, because both public constructors take a primitive long, so
        // unboxing it here cannot throw.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(color);
        dest.writeInt(count);
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // A renamed or recounted copy of a category still equals the original, for example in
        // List.contains or in a set.
        return o instanceof Category && id.equals(((Category) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
