// Stand-in for MuPDF's Font: only its name.
package com.artifex.mupdf.fitz;

public class Font {
    private final String name;

    public Font(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
