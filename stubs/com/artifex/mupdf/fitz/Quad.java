// Stand-in for MuPDF's Quad: the four corners of a character's box. No caller reads the corners,
// so the stand-in's characters carry an empty quad.
package com.artifex.mupdf.fitz;

public class Quad {
}
