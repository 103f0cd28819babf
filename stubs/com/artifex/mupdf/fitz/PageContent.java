// Part of the stand-in for MuPDF (com.artifex.mupdf.fitz), not a MuPDF class: runs a page's
// content streams (and the form XObjects they draw) and collects what MuPDF's structured text
// holds: text blocks of lines of characters, images and the boxes of painted vector paths, in
// page space (origin top left, y down). Text: simple fonts one byte a character (ToUnicode, else
// Windows-1252; /Differences are not read; glyph widths from /Widths, else half an em), Type0
// fonts two bytes (ToUnicode, /W). Images: 8-bit Gray/RGB/CMYK samples, plain or FlateDecode
// without predictor, and JPEG (decoded with Android's BitmapFactory); other images and inline
// images are left out. Characters are grouped into lines by baseline, and lines into blocks by
// spacing; a space is inserted where a gap wider than 0.15 em separates two characters.
package com.artifex.mupdf.fitz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds MuPDF-style structured text from a page. The constructor joins the page's content
 * streams, and run lexes them, collecting operands until each operator arrives; operator then
 * applies it to a graphics state that q and Q save and restore. Text showing turns each character
 * code into a positioned Char through addChar, which opens a new line or a new text block when the
 * baseline or the spacing breaks, and endLine moves a finished line into the current text block.
 * An image or a painted path closes the open line and adds its own block, so text after it always
 * starts a new block. The blocks list is what Page turns into structured text, and draw replays it
 * for rendering.
 */
final class PageContent {
    static final class Char {
        final int c;
        final float x;
        final float y;
        final float size;
        final Font font;
        final int argb;

        Char(int c, float x, float y, float size, Font font, int argb) {
            this.c = c;
            this.x = x;
            this.y = y;
            this.size = size;
            this.font = font;
            this.argb = argb;
        }
    }

    static final class Line {
        final List<Char> chars = new ArrayList<>();
        final float baseline;
        float[] bbox;
        float endX;

        Line(float baseline) {
            this.baseline = baseline;
        }
    }

    /** A text block (lines), an image block (image, matrix) or a vector (argb). */
    static final class Block {
        List<Line> lines;
        float[] bbox;
        Image image;
        Matrix matrix;
        int argb;
    }

    private static final class FontInfo {
        final Font font;
        final boolean twoByte;
        final Map<Integer, String> toUnicode;
        final int firstChar;
        final List<Object> widths;
        final float defaultWidth;
        final Map<Integer, Float> cidWidths = new HashMap<>();

        FontInfo(Font font, boolean twoByte, Map<Integer, String> toUnicode, int firstChar, List<Object> widths,
                 float defaultWidth) {
            this.font = font;
            this.twoByte = twoByte;
            this.toUnicode = toUnicode;
            this.firstChar = firstChar;
            this.widths = widths;
            this.defaultWidth = defaultWidth;
        }
    }

    private static final class State {
        float[] ctm;
        int fill = 0xFF000000;
        int stroke = 0xFF000000;
        FontInfo font;
        float size;
        float charSpacing;
        float wordSpacing;
        float scale = 1;
        float leading;
        float rise;

        State copy() {
            State s = new State();
            s.ctm = ctm;
            s.fill = fill;
            s.stroke = stroke;
            s.font = font;
            s.size = size;
            s.charSpacing = charSpacing;
            s.wordSpacing = wordSpacing;
            s.scale = scale;
            s.leading = leading;
            s.rise = rise;
            return s;
        }
    }

    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");
    private static final FontInfo NO_FONT = new FontInfo(new Font("Helvetica"), false, null, 0, null, 500);

    final List<Block> blocks = new ArrayList<>();
    private final PdfFile file;
    private final boolean withImages;
    private final boolean withVectors;
    private final Map<Object, FontInfo> fonts = new HashMap<>();
    private State gs = new State();
    private final ArrayDeque<State> stack = new ArrayDeque<>();
    private float[] tm = identity();
    private float[] tlm = identity();
    private float[] path;
    private Block textBlock;
    private Line line;

    /** Runs the page's content in page space: x from the left edge of the box, y down from its top. */
    PageContent(PdfFile file, PdfFile.PageInfo page, boolean withImages, boolean withVectors) {
        this.file = file;
        this.withImages = withImages;
        this.withVectors = withVectors;
        gs.ctm = new float[]{1, 0, 0, -1, -page.box[0], page.box[3]};
        Object contents = file.resolve(page.dict.get("Contents"));
        List<Object> parts = file.array(contents);
        if (parts == null) {
            parts = new ArrayList<>();
            parts.add(contents);
        }
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (Object part : parts) {
            Object s = file.resolve(part);
            if (s instanceof PdfFile.Stream) {
                byte[] b = file.decode((PdfFile.Stream) s);
                all.write(b, 0, b.length);
                all.write('\n');
            }
        }
        run(all.toByteArray(), page.resources);
        endLine();
    }

    // ---- the content stream ----

    private void run(byte[] content, Map<String, Object> resources) {
        PdfFile.Lexer lx = new PdfFile.Lexer(content, 0);
        List<Object> args = new ArrayList<>();
        while (true) {
            int before = lx.pos;
            Object o = lx.readObject();
            if (o == null && lx.pos >= content.length) {
                return;
            }
            if (lx.pos == before) {
                return;
            }
            if (!(o instanceof PdfFile.Keyword)) {
                args.add(o);
                continue;
            }
            String op = ((PdfFile.Keyword) o).value;
            if (op.equals("BI")) {
                skipInlineImage(lx);
            } else {
                operator(op, args, resources);
            }
            args.clear();
        }
    }

    private void operator(String op, List<Object> a, Map<String, Object> resources) {
        switch (op) {
            case "q":
                stack.push(gs.copy());
                break;
            case "Q":
                if (!stack.isEmpty()) {
                    gs = stack.pop();
                }
                break;
            case "cm":
                if (a.size() >= 6) {
                    gs.ctm = mul(matrix(a, 0), gs.ctm);
                }
                break;
            case "BT":
                tm = identity();
                tlm = identity();
                break;
            case "Tf":
                if (a.size() >= 2) {
                    Map<String, Object> fontRes = file.dict(resources != null ? resources.get("Font") : null);
                    Object ref = fontRes != null && a.get(0) instanceof PdfFile.Name
                            ? fontRes.get(((PdfFile.Name) a.get(0)).value) : null;
                    gs.font = ref != null ? font(ref) : NO_FONT;
                    gs.size = num(a, 1);
                }
                break;
            case "Tc":
                gs.charSpacing = num(a, 0);
                break;
            case "Tw":
                gs.wordSpacing = num(a, 0);
                break;
            case "Tz":
                gs.scale = num(a, 0) / 100f;
                break;
            case "TL":
                gs.leading = num(a, 0);
                break;
            case "Ts":
                gs.rise = num(a, 0);
                break;
            case "TD":
                gs.leading = -num(a, 1);
                moveText(num(a, 0), num(a, 1));
                break;
            case "Td":
                moveText(num(a, 0), num(a, 1));
                break;
            case "Tm":
                if (a.size() >= 6) {
                    tlm = matrix(a, 0);
                    tm = tlm;
                }
                break;
            case "T*":
                moveText(0, -gs.leading);
                break;
            case "Tj":
                show(a.isEmpty() ? null : a.get(0));
                break;
            case "'":
                moveText(0, -gs.leading);
                show(a.isEmpty() ? null : a.get(0));
                break;
            case "\"":
                if (a.size() >= 3) {
                    gs.wordSpacing = num(a, 0);
                    gs.charSpacing = num(a, 1);
                    moveText(0, -gs.leading);
                    show(a.get(2));
                }
                break;
            case "TJ":
                List<Object> items = a.isEmpty() ? null : file.array(a.get(0));
                if (items != null) {
                    for (Object item : items) {
                        if (item instanceof Number) {
                            float tx = -((Number) item).floatValue() / 1000f * gs.size * gs.scale;
                            tm = mul(new float[]{1, 0, 0, 1, tx, 0}, tm);
                        } else {
                            show(item);
                        }
                    }
                }
                break;
            case "g":
                gs.fill = gray(num(a, 0));
                break;
            case "G":
                gs.stroke = gray(num(a, 0));
                break;
            case "rg":
                gs.fill = rgb(num(a, 0), num(a, 1), num(a, 2));
                break;
            case "RG":
                gs.stroke = rgb(num(a, 0), num(a, 1), num(a, 2));
                break;
            case "k":
                gs.fill = cmyk(num(a, 0), num(a, 1), num(a, 2), num(a, 3));
                break;
            case "K":
                gs.stroke = cmyk(num(a, 0), num(a, 1), num(a, 2), num(a, 3));
                break;
            case "m":
            case "l":
                addPoint(num(a, 0), num(a, 1));
                break;
            case "c":
                addPoint(num(a, 0), num(a, 1));
                addPoint(num(a, 2), num(a, 3));
                addPoint(num(a, 4), num(a, 5));
                break;
            case "v":
            case "y":
                addPoint(num(a, 0), num(a, 1));
                addPoint(num(a, 2), num(a, 3));
                break;
            case "re":
                float x = num(a, 0);
                float y = num(a, 1);
                addPoint(x, y);
                addPoint(x + num(a, 2), y + num(a, 3));
                break;
            case "S":
            case "s":
                paint(gs.stroke);
                break;
            case "f":
            case "F":
            case "f*":
            case "B":
            case "B*":
            case "b":
            case "b*":
                paint(gs.fill);
                break;
            case "n":
                path = null;
                break;
            case "Do":
                Map<String, Object> xobjects = file.dict(resources != null ? resources.get("XObject") : null);
                Object x0 = xobjects != null && !a.isEmpty() && a.get(0) instanceof PdfFile.Name
                        ? file.resolve(xobjects.get(((PdfFile.Name) a.get(0)).value)) : null;
                if (x0 instanceof PdfFile.Stream) {
                    xobject((PdfFile.Stream) x0, resources);
                }
                break;
            // Every other operator is dropped here, among them clipping paths, shadings, line
            // widths, text render modes and ExtGState, so clipped or invisible text still comes
            // out in the blocks and in draw. MuPDF honours all of these.
            default:
                break;
        }
    }

    private void moveText(float tx, float ty) {
        tlm = mul(new float[]{1, 0, 0, 1, tx, ty}, tlm);
        tm = tlm;
    }

    private void xobject(PdfFile.Stream x, Map<String, Object> resources) {
        Object subtype = x.dict.get("Subtype");
        if (PdfFile.isName(subtype, "Form")) {
            State saved = gs.copy();
            List<Object> m = file.array(x.dict.get("Matrix"));
            if (m != null && m.size() >= 6) {
                gs.ctm = mul(matrix(m, 0), gs.ctm);
            }
            Map<String, Object> own = file.dict(x.dict.get("Resources"));
            float[] savedTm = tm;
            float[] savedTlm = tlm;
            run(file.decode(x), own != null ? own : resources);
            gs = saved;
            tm = savedTm;
            tlm = savedTlm;
        } else if (PdfFile.isName(subtype, "Image") && withImages) {
            Pixmap pixmap = decodeImage(x);
            if (pixmap == null) {
                return;
            }
            endLine();
            textBlock = null;
            Block b = new Block();
            b.image = new Image(pixmap);
            // MuPDF's image matrix maps the unit square with the image's first row at the top.
            float[] m = mul(new float[]{1, 0, 0, -1, 0, 1}, gs.ctm);
            b.matrix = new Matrix(m[0], m[1], m[2], m[3], m[4], m[5]);
            b.bbox = null;
            for (float[] p : new float[][]{{0, 0}, {1, 0}, {0, 1}, {1, 1}}) {
                b.bbox = union(b.bbox, apply(gs.ctm, p[0], p[1]));
            }
            blocks.add(b);
        }
    }

    private void skipInlineImage(PdfFile.Lexer lx) {
        // The dictionary runs to "ID"; the data runs to an "EI" between white space.
        while (true) {
            Object o = lx.readObject();
            if (o == null && lx.pos >= lx.b.length) {
                return;
            }
            if (o instanceof PdfFile.Keyword && ((PdfFile.Keyword) o).value.equals("ID")) {
                break;
            }
        }
        int i = lx.pos + 1;
        byte[] b = lx.b;
        while (i + 1 < b.length) {
            if (b[i] == 'E' && b[i + 1] == 'I' && PdfFile.Lexer.isWhite(b[i - 1])
                    && (i + 2 >= b.length || PdfFile.Lexer.isWhite(b[i + 2]))) {
                lx.pos = i + 2;
                return;
            }
            i++;
        }
        lx.pos = b.length;
    }

    // ---- vectors ----

    private void addPoint(float x, float y) {
        path = union(path, apply(gs.ctm, x, y));
    }

    private void paint(int argb) {
        if (path != null && withVectors) {
            endLine();
            textBlock = null;
            Block b = new Block();
            b.bbox = path;
            b.argb = argb;
            blocks.add(b);
        }
        path = null;
    }

    // ---- text ----

    private void show(Object string) {
        if (!(string instanceof byte[])) {
            return;
        }
        byte[] s = (byte[]) string;
        FontInfo f = gs.font != null ? gs.font : NO_FONT;
        int step = f.twoByte ? 2 : 1;
        for (int i = 0; i + step <= s.length; i += step) {
            int code = f.twoByte ? (s[i] & 0xFF) << 8 | (s[i + 1] & 0xFF) : s[i] & 0xFF;
            float w = width(f, code) / 1000f;
            float[] trm = mul(new float[]{gs.size * gs.scale, 0, 0, gs.size, 0, gs.rise}, mul(tm, gs.ctm));
            float size = (float) Math.sqrt(Math.abs(trm[0] * trm[3] - trm[1] * trm[2]));
            float[] box = null;
            // The glyph box is a fixed band from 0.2 em below the baseline to 0.8 em above it,
            // across the advance width. MuPDF takes the ascender and descender from the font
            // itself.
            for (float[] p : new float[][]{{0, -0.2f}, {w, -0.2f}, {0, 0.8f}, {w, 0.8f}}) {
                box = union(box, apply(trm, p[0], p[1]));
            }
            String text = unicode(f, code);
            for (int k = 0; k < text.length(); ) {
                int cp = text.codePointAt(k);
                addChar(cp, trm[4], trm[5], size, box, f.font);
                k += Character.charCount(cp);
            }
            float tx = (w * gs.size + gs.charSpacing + (!f.twoByte && code == 32 ? gs.wordSpacing : 0)) * gs.scale;
            tm = mul(new float[]{1, 0, 0, 1, tx, 0}, tm);
        }
    }

    private void addChar(int c, float x, float y, float size, float[] box, Font font) {
        float em = Math.max(size, 1);
        boolean sameLine = line != null && Math.abs(y - line.baseline) <= em * 0.3f
                && x >= line.endX - em * 0.6f && x <= line.endX + em * 3;
        if (!sameLine) {
            Line previous = line;
            endLine();
            boolean sameBlock = textBlock != null && previous != null
                    && y > previous.baseline && y - previous.baseline <= em * 2;
            if (!sameBlock) {
                textBlock = new Block();
                textBlock.lines = new ArrayList<>();
                blocks.add(textBlock);
            }
            line = new Line(y);
            line.endX = x;
        } else if (x - line.endX > em * 0.15f && c != ' ' && !line.chars.isEmpty()
                && line.chars.get(line.chars.size() - 1).c != ' ') {
            line.chars.add(new Char(' ', line.endX, y, size, font, gs.fill));
        }
        line.chars.add(new Char(c, x, y, size, font, gs.fill));
        line.bbox = union(line.bbox, box);
        line.endX = Math.max(line.endX, box[2]);
    }

    private void endLine() {
        if (line != null && !line.chars.isEmpty()) {
            textBlock.lines.add(line);
            textBlock.bbox = union(textBlock.bbox, line.bbox);
        }
        line = null;
    }

    private float width(FontInfo f, int code) {
        if (f.twoByte) {
            Float w = f.cidWidths.get(code);
            return w != null ? w : f.defaultWidth;
        }
        int i = code - f.firstChar;
        if (f.widths != null && i >= 0 && i < f.widths.size()) {
            return file.number(f.widths.get(i), f.defaultWidth);
        }
        return f.defaultWidth;
    }

    private static String unicode(FontInfo f, int code) {
        String u = f.toUnicode != null ? f.toUnicode.get(code) : null;
        if (u != null) {
            return u;
        }
        if (f.twoByte) {
            return String.valueOf((char) code);
        }
        return new String(new byte[]{(byte) code}, WINDOWS_1252);
    }

    private FontInfo font(Object ref) {
        Object key = ref instanceof PdfFile.Ref ? ((PdfFile.Ref) ref).num : ref;
        FontInfo f = fonts.get(key);
        if (f != null) {
            return f;
        }
        Map<String, Object> d = file.dict(ref);
        if (d == null) {
            return NO_FONT;
        }
        String name = PdfFile.textString(file.resolve(d.get("BaseFont"))).replaceFirst("^[A-Z]{6}\\+", "");
        Map<Integer, String> toUnicode = null;
        Object tu = file.resolve(d.get("ToUnicode"));
        if (tu instanceof PdfFile.Stream) {
            toUnicode = readCMap(file.decode((PdfFile.Stream) tu));
        }
        if (PdfFile.isName(d.get("Subtype"), "Type0")) {
            List<Object> descendants = file.array(d.get("DescendantFonts"));
            Map<String, Object> cid = descendants != null && !descendants.isEmpty() ? file.dict(descendants.get(0)) : null;
            f = new FontInfo(new Font(name), true, toUnicode, 0, null,
                    cid != null ? file.number(cid.get("DW"), 1000) : 1000);
            List<Object> w = cid != null ? file.array(cid.get("W")) : null;
            for (int i = 0; w != null && i + 1 < w.size(); ) {
                int first = (int) file.number(w.get(i), 0);
                List<Object> list = file.array(w.get(i + 1));
                if (list != null) {
                    for (int k = 0; k < list.size(); k++) {
                        f.cidWidths.put(first + k, file.number(list.get(k), f.defaultWidth));
                    }
                    i += 2;
                } else if (i + 2 < w.size()) {
                    int last = (int) file.number(w.get(i + 1), first);
                    float width = file.number(w.get(i + 2), f.defaultWidth);
                    for (int c = first; c <= last && c - first < 65536; c++) {
                        f.cidWidths.put(c, width);
                    }
                    i += 3;
                } else {
                    break;
                }
            }
        } else {
            f = new FontInfo(new Font(name), false, toUnicode, (int) file.number(d.get("FirstChar"), 0),
                    file.array(d.get("Widths")), 500);
        }
        fonts.put(key, f);
        return f;
    }

    /** The bfchar and bfrange entries of a ToUnicode CMap. */
    private static Map<Integer, String> readCMap(byte[] cmap) {
        Map<Integer, String> map = new HashMap<>();
        PdfFile.Lexer lx = new PdfFile.Lexer(cmap, 0);
        String section = "";
        List<Object> args = new ArrayList<>();
        while (lx.pos < cmap.length) {
            int before = lx.pos;
            Object o = lx.readObject();
            if (lx.pos == before) {
                break;
            }
            if (o instanceof PdfFile.Keyword) {
                String k = ((PdfFile.Keyword) o).value;
                if (k.equals("beginbfchar") || k.equals("beginbfrange")) {
                    section = k;
                    args.clear();
                } else if (k.startsWith("end")) {
                    section = "";
                }
                continue;
            }
            if (section.isEmpty()) {
                continue;
            }
            args.add(o);
            if (section.equals("beginbfchar") && args.size() == 2) {
                if (args.get(0) instanceof byte[] && args.get(1) instanceof byte[]) {
                    map.put(code((byte[]) args.get(0)), utf16((byte[]) args.get(1)));
                }
                args.clear();
            } else if (section.equals("beginbfrange") && args.size() == 3) {
                if (args.get(0) instanceof byte[] && args.get(1) instanceof byte[]) {
                    int lo = code((byte[]) args.get(0));
                    int hi = code((byte[]) args.get(1));
                    Object dst = args.get(2);
                    for (int c = lo; c <= hi && c - lo < 65536; c++) {
                        if (dst instanceof byte[]) {
                            byte[] d = ((byte[]) dst).clone();
                            d[d.length - 1] += (byte) (c - lo);
                            map.put(c, utf16(d));
                        } else if (dst instanceof List && c - lo < ((List<?>) dst).size()
                                && ((List<?>) dst).get(c - lo) instanceof byte[]) {
                            map.put(c, utf16((byte[]) ((List<?>) dst).get(c - lo)));
                        }
                    }
                }
                args.clear();
            }
        }
        return map;
    }

    private static int code(byte[] b) {
        int c = 0;
        for (byte x : b) {
            c = c << 8 | (x & 0xFF);
        }
        return c;
    }

    private static String utf16(byte[] b) {
        return new String(b, StandardCharsets.UTF_16BE);
    }

    // ---- images ----

    private Pixmap decodeImage(PdfFile.Stream x) {
        Map<String, Object> d = x.dict;
        int w = (int) file.number(d.get("Width"), 0);
        int h = (int) file.number(d.get("Height"), 0);
        if (w <= 0 || h <= 0 || Boolean.TRUE.equals(file.resolve(d.get("ImageMask")))) {
            return null;
        }
        Object filter = file.resolve(d.get("Filter"));
        List<Object> filters = file.array(filter);
        if (filters != null) {
            filter = filters.isEmpty() ? null : file.resolve(filters.get(filters.size() - 1));
        }
        int[] argb = new int[w * h];
        if (PdfFile.isName(filter, "DCTDecode") || PdfFile.isName(filter, "DCT")) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(x.raw, 0, x.raw.length);
            if (bitmap == null) {
                return null;
            }
            w = bitmap.getWidth();
            h = bitmap.getHeight();
            argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            bitmap.recycle();
        } else {
            if (filter != null && !PdfFile.isName(filter, "FlateDecode") && !PdfFile.isName(filter, "Fl")) {
                return null;
            }
            Map<String, Object> parms = file.dict(d.get("DecodeParms"));
            if (parms != null && file.number(parms.get("Predictor"), 1) > 1
                    || file.number(d.get("BitsPerComponent"), 8) != 8) {
                return null;
            }
            int n = components(d.get("ColorSpace"));
            byte[] s = file.decode(x);
            if (n == 0 || s.length < w * h * n) {
                return null;
            }
            for (int i = 0; i < argb.length; i++) {
                int o = i * n;
                if (n == 1) {
                    argb[i] = gray((s[o] & 0xFF) / 255f);
                } else if (n == 3) {
                    argb[i] = 0xFF000000 | (s[o] & 0xFF) << 16 | (s[o + 1] & 0xFF) << 8 | (s[o + 2] & 0xFF);
                } else {
                    argb[i] = cmyk((s[o] & 0xFF) / 255f, (s[o + 1] & 0xFF) / 255f, (s[o + 2] & 0xFF) / 255f,
                            (s[o + 3] & 0xFF) / 255f);
                }
            }
        }
        // Neither an image's /SMask nor its /Decode array is read, so every image comes out opaque
        // with its samples taken as they stand. MuPDF applies both.
        Pixmap pixmap = new Pixmap(ColorSpace.DeviceRGB, 0, 0, w, h, false);
        pixmap.setArgb(argb);
        return pixmap;
    }

    /** Colour components of a colour space: 1, 3 or 4, or 0 when not read here. */
    private int components(Object cs) {
        cs = file.resolve(cs);
        List<Object> a = file.array(cs);
        if (a != null && !a.isEmpty() && PdfFile.isName(file.resolve(a.get(0)), "ICCBased") && a.size() > 1) {
            Map<String, Object> icc = file.dict(a.get(1));
            int n = icc != null ? (int) file.number(icc.get("N"), 0) : 0;
            return n == 1 || n == 3 || n == 4 ? n : 0;
        }
        if (a != null && a.size() == 1) {
            cs = file.resolve(a.get(0));
        }
        if (PdfFile.isName(cs, "DeviceGray") || PdfFile.isName(cs, "G")) {
            return 1;
        }
        if (PdfFile.isName(cs, "DeviceRGB") || PdfFile.isName(cs, "RGB")) {
            return 3;
        }
        if (PdfFile.isName(cs, "DeviceCMYK") || PdfFile.isName(cs, "CMYK")) {
            return 4;
        }
        return 0;
    }

    // ---- drawing ----

    /** Draws the text and images (not the vectors) onto a canvas in page space. */
    void draw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (Block b : blocks) {
            if (b.lines != null) {
                for (Line l : b.lines) {
                    for (Char c : l.chars) {
                        paint.setColor(c.argb);
                        paint.setTextSize(c.size);
                        // The character is drawn with the Paint's default typeface, upright and
                        // unscaled at its origin, not with the page's font. Rotation, skew and Tz
                        // scaling from the text matrix are therefore lost: rotated text is drawn
                        // horizontally. MuPDF renders the font's own glyph outlines through the
                        // full text matrix.
                        canvas.drawText(new String(Character.toChars(c.c)), c.x, c.y, paint);
                    }
                }
            } else if (b.image != null) {
                Pixmap p = b.image.toPixmap();
                Bitmap bitmap = Bitmap.createBitmap(p.toArgb(), p.getWidth(), p.getHeight(), Bitmap.Config.ARGB_8888);
                // The image is stretched into its axis-aligned bounding box, so a rotated, skewed
                // or mirrored image matrix is drawn as an upright, unmirrored picture. MuPDF draws
                // the image through its matrix.
                canvas.drawBitmap(bitmap, null, new RectF(b.bbox[0], b.bbox[1], b.bbox[2], b.bbox[3]), paint);
                bitmap.recycle();
            }
        }
    }

    // ---- helpers ----

    private float num(List<Object> a, int i) {
        return i < a.size() ? file.number(a.get(i), 0) : 0;
    }

    private float[] matrix(List<Object> a, int from) {
        float[] m = new float[6];
        for (int i = 0; i < 6; i++) {
            m[i] = file.number(a.get(from + i), 0);
        }
        return m;
    }

    private static float[] identity() {
        return new float[]{1, 0, 0, 1, 0, 0};
    }

    /** The product m1 × m2 of two PDF matrices [a b c d e f]: m1 applied first. */
    static float[] mul(float[] m1, float[] m2) {
        return new float[]{
                m1[0] * m2[0] + m1[1] * m2[2],
                m1[0] * m2[1] + m1[1] * m2[3],
                m1[2] * m2[0] + m1[3] * m2[2],
                m1[2] * m2[1] + m1[3] * m2[3],
                m1[4] * m2[0] + m1[5] * m2[2] + m2[4],
                m1[4] * m2[1] + m1[5] * m2[3] + m2[5]};
    }

    private static float[] apply(float[] m, float x, float y) {
        float px = m[0] * x + m[2] * y + m[4];
        float py = m[1] * x + m[3] * y + m[5];
        return new float[]{px, py, px, py};
    }

    private static float[] union(float[] a, float[] b) {
        if (a == null) {
            return b.clone();
        }
        return new float[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    private static int gray(float g) {
        return rgb(g, g, g);
    }

    private static int rgb(float r, float g, float b) {
        return 0xFF000000 | channel(r) << 16 | channel(g) << 8 | channel(b);
    }

    private static int cmyk(float c, float m, float y, float k) {
        return rgb((1 - c) * (1 - k), (1 - m) * (1 - k), (1 - y) * (1 - k));
    }

    private static int channel(float v) {
        return Math.round(Math.max(0, Math.min(1, v)) * 255);
    }
}
