// Stand-in for MuPDF's Quad: the four corners of a character's box. The stand-in extracts no
// characters, so none is ever made.
package com.artifex.mupdf.fitz;

public class Quad {
}
