// Part of the stand-in for MuPDF (com.artifex.mupdf.fitz), not a MuPDF class: reads the objects
// of a PDF file (plain and in object streams), its page tree and its outline. Streams are
// inflated when FlateDecode (without predictor); other filters are left encoded. Encryption is
// not supported.
package com.artifex.mupdf.fitz;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

final class PdfFile {
    /** An indirect reference "num gen R". */
    static final class Ref {
        final int num;

        Ref(int num) {
            this.num = num;
        }
    }

    /** A name such as /Type, held without the slash. */
    static final class Name {
        final String value;

        Name(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Name && ((Name) o).value.equals(value);
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }
    }

    /** A bare word: an operator in a content stream, or obj/stream/R in the file. */
    static final class Keyword {
        final String value;

        Keyword(String value) {
            this.value = value;
        }
    }

    /** A stream: its dictionary and its bytes as stored. */
    static final class Stream {
        final Map<String, Object> dict;
        final byte[] raw;

        Stream(Map<String, Object> dict, byte[] raw) {
            this.dict = dict;
            this.raw = raw;
        }
    }

    /** A page: its dictionary, its box and the resources it has or inherits. */
    static final class PageInfo {
        final Map<String, Object> dict;
        final float[] box;
        final Map<String, Object> resources;
        final Ref ref;

        PageInfo(Map<String, Object> dict, float[] box, Map<String, Object> resources, Ref ref) {
            this.dict = dict;
            this.box = box;
            this.resources = resources;
            this.ref = ref;
        }
    }

    private static final Object ARRAY_END = new Object();
    private static final Object DICT_END = new Object();
    /**
     * Objects are located by scanning the whole file for "num gen obj", not by reading the
     * cross-reference table as MuPDF does. Generation numbers are ignored. When an object number
     * occurs more than once, the later offset overwrites the earlier one.
     */
    private static final Pattern OBJ = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b");
    private static final Pattern OBJ_STM = Pattern.compile("^\\s*<<[^>]*?/Type\\s*/ObjStm");
    /** US Letter, for a page with no box of its own or inherited. */
    private static final float[] LETTER = {0, 0, 612, 792};

    final byte[] data;
    private final Map<Integer, Integer> offsets = new HashMap<>();
    private final Map<Integer, Object> objects = new HashMap<>();
    final List<PageInfo> pages = new ArrayList<>();
    private Map<String, Object> catalog;

    PdfFile(byte[] data) {
        this.data = data;
        String text = new String(data, StandardCharsets.ISO_8859_1);
        Matcher m = OBJ.matcher(text);
        List<Integer> objStreams = new ArrayList<>();
        while (m.find()) {
            int num = Integer.parseInt(m.group(1));
            offsets.put(num, m.end());
            if (OBJ_STM.matcher(text.substring(m.end(), Math.min(text.length(), m.end() + 300))).find()) {
                objStreams.add(num);
            }
        }
        for (int num : objStreams) {
            Object o = get(num);
            if (o instanceof Stream && isName(((Stream) o).dict.get("Type"), "ObjStm")) {
                readObjectStream((Stream) o);
            }
        }
        catalog = dict(findRoot(text));
        if (catalog != null) {
            Map<String, Object> root = dict(catalog.get("Pages"));
            if (root != null) {
                addPages(root, LETTER, null);
            }
        }
        if (pages.isEmpty()) {
            // No page tree: every page object, in the order of the object numbers.
            for (int num : new TreeMap<>(offsets).keySet()) {
                Map<String, Object> d = dict(get(num));
                if (d != null && isName(d.get("Type"), "Page")) {
                    pages.add(new PageInfo(d, box(d, LETTER), dict(d.get("Resources")), new Ref(num)));
                }
            }
        }
    }

    // ---- objects ----

    Object get(int num) {
        if (objects.containsKey(num)) {
            return objects.get(num);
        }
        Integer at = offsets.get(num);
        Object o = null;
        if (at != null) {
            objects.put(num, null);
            Lexer lx = new Lexer(data, at);
            o = lx.readObject();
            if (o instanceof Map) {
                int save = lx.pos;
                Object next = lx.readToken();
                if (next instanceof Keyword && ((Keyword) next).value.equals("stream")) {
                    o = readStreamData(cast(o), lx.pos);
                } else {
                    lx.pos = save;
                }
            }
        }
        objects.put(num, o);
        return o;
    }

    Object resolve(Object o) {
        return o instanceof Ref ? get(((Ref) o).num) : o;
    }

    Map<String, Object> dict(Object o) {
        o = resolve(o);
        if (o instanceof Stream) {
            return ((Stream) o).dict;
        }
        return o instanceof Map ? cast(o) : null;
    }

    @SuppressWarnings("unchecked")
    List<Object> array(Object o) {
        o = resolve(o);
        return o instanceof List ? (List<Object>) o : null;
    }

    float number(Object o, float fallback) {
        o = resolve(o);
        return o instanceof Number ? ((Number) o).floatValue() : fallback;
    }

    static boolean isName(Object o, String name) {
        return o instanceof Name && ((Name) o).value.equals(name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }

    private Stream readStreamData(Map<String, Object> dict, int pos) {
        // The data starts after the end of line that follows "stream".
        if (pos < data.length && data[pos] == '\r') {
            pos++;
        }
        if (pos < data.length && data[pos] == '\n') {
            pos++;
        }
        int length = (int) number(dict.get("Length"), -1);
        int end = pos + length;
        if (length < 0 || end > data.length || !followedByEndstream(end)) {
            end = indexOf(data, "endstream".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (end < 0) {
                end = data.length;
            }
            while (end > pos && (data[end - 1] == '\n' || data[end - 1] == '\r')) {
                end--;
            }
        }
        byte[] raw = new byte[end - pos];
        System.arraycopy(data, pos, raw, 0, raw.length);
        return new Stream(dict, raw);
    }

    private boolean followedByEndstream(int at) {
        while (at < data.length && Lexer.isWhite(data[at])) {
            at++;
        }
        return new String(data, at, Math.min(9, data.length - at), StandardCharsets.ISO_8859_1).equals("endstream");
    }

    private void readObjectStream(Stream s) {
        byte[] bytes = decode(s);
        int n = (int) number(s.dict.get("N"), 0);
        int first = (int) number(s.dict.get("First"), 0);
        Lexer header = new Lexer(bytes, 0);
        for (int i = 0; i < n; i++) {
            Object num = header.readToken();
            Object off = header.readToken();
            if (!(num instanceof Integer) || !(off instanceof Integer)) {
                break;
            }
            int key = (Integer) num;
            if (!offsets.containsKey(key) && !objects.containsKey(key)) {
                objects.put(key, new Lexer(bytes, first + (Integer) off).readObject());
            }
        }
    }

    private Object findRoot(String text) {
        int trailer = text.lastIndexOf("trailer");
        if (trailer >= 0) {
            Map<String, Object> t = dict(new Lexer(data, trailer + 7).readObject());
            if (t != null && t.get("Root") != null) {
                return t.get("Root");
            }
        }
        // A cross-reference stream holds the trailer keys in its dictionary.
        for (int num : offsets.keySet()) {
            Map<String, Object> d = dict(get(num));
            if (d != null && isName(d.get("Type"), "XRef") && d.get("Root") != null) {
                return d.get("Root");
            }
        }
        return null;
    }

    /** Decodes a stream's data: FlateDecode is inflated, anything else is returned as stored. */
    byte[] decode(Stream s) {
        Object filter = resolve(s.dict.get("Filter"));
        List<Object> filters = array(filter);
        // Only a single filter, or an array holding exactly one, is recognised. An array of two or
        // more filters leaves the data as stored, whereas MuPDF applies each filter of the chain
        // in turn.
        if (filters != null && filters.size() == 1) {
            filter = resolve(filters.get(0));
        }
        if (isName(filter, "FlateDecode") || isName(filter, "Fl")) {
            return inflate(s.raw);
        }
        return s.raw;
    }

    private static byte[] inflate(byte[] raw) {
        Inflater inflater = new Inflater();
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length * 3);
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (java.util.zip.DataFormatException e) {
            // what was inflated before the damage is kept
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    // ---- pages and outline ----

    private void addPages(Map<String, Object> node, float[] box, Map<String, Object> resources) {
        box = box(node, box);
        Map<String, Object> own = dict(node.get("Resources"));
        if (own != null) {
            resources = own;
        }
        List<Object> kids = array(node.get("Kids"));
        if (kids == null) {
            return;
        }
        for (Object kid : kids) {
            Map<String, Object> d = dict(kid);
            if (d == null) {
                continue;
            }
            if (d.get("Kids") != null && !isName(d.get("Type"), "Page")) {
                addPages(d, box, resources);
            } else {
                Map<String, Object> res = dict(d.get("Resources"));
                pages.add(new PageInfo(d, box(d, box), res != null ? res : resources,
                        kid instanceof Ref ? (Ref) kid : null));
            }
        }
    }

    /** The crop box, else the media box, else the inherited box, as {x0, y0, x1, y1}. */
    private float[] box(Map<String, Object> d, float[] inherited) {
        List<Object> b = array(d.get("CropBox"));
        if (b == null || b.size() < 4) {
            b = array(d.get("MediaBox"));
        }
        if (b == null || b.size() < 4) {
            return inherited;
        }
        float x0 = number(b.get(0), 0);
        float y0 = number(b.get(1), 0);
        float x1 = number(b.get(2), 0);
        float y1 = number(b.get(3), 0);
        return new float[]{Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1)};
    }

    Outline[] loadOutline() {
        Map<String, Object> outlines = catalog != null ? dict(catalog.get("Outlines")) : null;
        if (outlines == null || outlines.get("First") == null) {
            return null;
        }
        return outlineItems(outlines.get("First"));
    }

    private Outline[] outlineItems(Object first) {
        List<Outline> items = new ArrayList<>();
        Map<String, Object> item = dict(first);
        while (item != null && items.size() < 10000) {
            Outline o = new Outline();
            o.title = textString(resolve(item.get("Title")));
            o.page = destinationPage(item);
            if (item.get("First") != null) {
                o.down = outlineItems(item.get("First"));
            }
            items.add(o);
            item = dict(item.get("Next"));
        }
        return items.toArray(new Outline[0]);
    }

    /** The page index an outline item points at, or -1. */
    private int destinationPage(Map<String, Object> item) {
        Object dest = resolve(item.get("Dest"));
        Map<String, Object> action = dict(item.get("A"));
        if (dest == null && action != null && isName(action.get("S"), "GoTo")) {
            dest = resolve(action.get("D"));
        }
        if (dest instanceof Name || dest instanceof byte[]) {
            // A named destination: in the catalog's /Dests, or in the /Dests name tree of /Names.
            Map<String, Object> dests = catalog != null ? dict(catalog.get("Dests")) : null;
            Map<String, Object> names = catalog != null ? dict(catalog.get("Names")) : null;
            String key = dest instanceof Name ? ((Name) dest).value : textString(dest);
            if (dests != null) {
                dest = resolve(dests.get(key));
            } else {
                dest = names != null ? lookUpName(dict(names.get("Dests")), key, 0) : null;
            }
            Map<String, Object> d = dict(dest);
            if (d != null) {
                dest = resolve(d.get("D"));
            }
        }
        List<Object> a = array(dest);
        if (a == null || a.isEmpty()) {
            return -1;
        }
        Object target = a.get(0);
        if (target instanceof Number) {
            return ((Number) target).intValue();
        }
        if (target instanceof Ref) {
            for (int i = 0; i < pages.size(); i++) {
                Ref r = pages.get(i).ref;
                if (r != null && r.num == ((Ref) target).num) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The value under key in a name tree, or null. */
    private Object lookUpName(Map<String, Object> node, String key, int depth) {
        if (node == null || depth > 32) {
            return null;
        }
        List<Object> names = array(node.get("Names"));
        for (int i = 0; names != null && i + 1 < names.size(); i += 2) {
            if (key.equals(textString(resolve(names.get(i))))) {
                return resolve(names.get(i + 1));
            }
        }
        List<Object> kids = array(node.get("Kids"));
        for (int i = 0; kids != null && i < kids.size(); i++) {
            Object found = lookUpName(dict(kids.get(i)), key, depth + 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A text string: UTF-16BE after a byte order mark, else one byte a character. */
    static String textString(Object o) {
        // Bytes without the UTF-16BE byte order mark are read as ISO-8859-1 here, whereas MuPDF
        // decodes them through PDFDocEncoding, which maps some byte values to other characters.
        // Anything that is neither a string nor a name gives an empty string.
        if (!(o instanceof byte[])) {
            return o instanceof Name ? ((Name) o).value : "";
        }
        byte[] b = (byte[]) o;
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
            return new String(b, 2, b.length - 2, StandardCharsets.UTF_16BE);
        }
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- syntax ----

    /**
     * Reads PDF objects from bytes: numbers (Integer or Float), strings (byte[]), names, arrays
     * (List), dictionaries (Map), references, true/false/null and keywords.
     */
    static final class Lexer {
        final byte[] b;
        int pos;

        Lexer(byte[] b, int pos) {
            this.b = b;
            this.pos = pos;
        }

        static boolean isWhite(int c) {
            return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f' || c == 0;
        }

        static boolean isDelimiter(int c) {
            return c == '(' || c == ')' || c == '<' || c == '>' || c == '[' || c == ']'
                    || c == '{' || c == '}' || c == '/' || c == '%';
        }

        /** The next object; null at the end of the data. Keywords come back as Keyword. */
        Object readObject() {
            Object t = readToken();
            if (t == null || t == ARRAY_END || t == DICT_END) {
                return null;
            }
            if (t instanceof Keyword) {
                String k = ((Keyword) t).value;
                if (k.equals("[")) {
                    List<Object> list = new ArrayList<>();
                    while (true) {
                        int save = pos;
                        Object e = readToken();
                        if (e == null || e == ARRAY_END) {
                            return list;
                        }
                        pos = save;
                        list.add(readObject());
                    }
                }
                if (k.equals("<<")) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    while (true) {
                        Object key = readToken();
                        if (key == null || key == DICT_END) {
                            return map;
                        }
                        if (key instanceof Name) {
                            map.put(((Name) key).value, readObject());
                        }
                    }
                }
                if (k.equals("true") || k.equals("false")) {
                    return Boolean.valueOf(k);
                }
                if (k.equals("null")) {
                    return null;
                }
                return t;
            }
            if (t instanceof Integer) {
                // "num gen R" is a reference.
                int save = pos;
                Object gen = readToken();
                if (gen instanceof Integer) {
                    Object r = readToken();
                    if (r instanceof Keyword && ((Keyword) r).value.equals("R")) {
                        return new Ref((Integer) t);
                    }
                }
                pos = save;
            }
            return t;
        }

        /** The next token; arrays and dictionaries open with the keywords "[" and "<<". */
        Object readToken() {
            skipWhite();
            if (pos >= b.length) {
                return null;
            }
            int c = b[pos] & 0xFF;
            switch (c) {
                case '[':
                    pos++;
                    return new Keyword("[");
                case ']':
                    pos++;
                    return ARRAY_END;
                case '<':
                    if (pos + 1 < b.length && b[pos + 1] == '<') {
                        pos += 2;
                        return new Keyword("<<");
                    }
                    return readHexString();
                case '>':
                    pos += pos + 1 < b.length && b[pos + 1] == '>' ? 2 : 1;
                    return DICT_END;
                case '(':
                    return readLiteralString();
                case '/':
                    return readName();
                case '{':
                case '}':
                case ')':
                    pos++;
                    return readToken();
                default:
                    break;
            }
            int start = pos;
            while (pos < b.length && !isWhite(b[pos]) && !isDelimiter(b[pos] & 0xFF)) {
                pos++;
            }
            if (pos == start) {
                pos++;
                return readToken();
            }
            String word = new String(b, start, pos - start, StandardCharsets.ISO_8859_1);
            if (word.matches("[+-]?\\d+")) {
                try {
                    return Integer.valueOf(word);
                } catch (NumberFormatException e) {
                    return Float.valueOf(word);
                }
            }
            if (word.matches("[+-]?(\\d+\\.\\d*|\\.\\d+|\\d+\\.)")) {
                return Float.valueOf(word);
            }
            return new Keyword(word);
        }

        private void skipWhite() {
            while (pos < b.length) {
                if (isWhite(b[pos])) {
                    pos++;
                } else if (b[pos] == '%') {
                    while (pos < b.length && b[pos] != '\n' && b[pos] != '\r') {
                        pos++;
                    }
                } else {
                    return;
                }
            }
        }

        private Name readName() {
            pos++;
            StringBuilder sb = new StringBuilder();
            while (pos < b.length && !isWhite(b[pos]) && !isDelimiter(b[pos] & 0xFF)) {
                int c = b[pos] & 0xFF;
                if (c == '#' && pos + 2 < b.length) {
                    try {
                        c = Integer.parseInt(new String(b, pos + 1, 2, StandardCharsets.ISO_8859_1), 16);
                        pos += 2;
                    } catch (NumberFormatException ignored) {
                        // a lone '#' stays as it is
                    }
                }
                sb.append((char) c);
                pos++;
            }
            return new Name(sb.toString());
        }

        private byte[] readHexString() {
            pos++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int high = -1;
            while (pos < b.length && b[pos] != '>') {
                int d = Character.digit(b[pos++], 16);
                if (d < 0) {
                    continue;
                }
                if (high < 0) {
                    high = d;
                } else {
                    out.write(high << 4 | d);
                    high = -1;
                }
            }
            if (high >= 0) {
                out.write(high << 4);
            }
            pos++;
            return out.toByteArray();
        }

        private byte[] readLiteralString() {
            pos++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int depth = 1;
            while (pos < b.length) {
                int c = b[pos++] & 0xFF;
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    if (--depth == 0) {
                        break;
                    }
                } else if (c == '\\' && pos < b.length) {
                    c = b[pos++] & 0xFF;
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case '\r':
                            if (pos < b.length && b[pos] == '\n') {
                                pos++;
                            }
                            continue;
                        case '\n':
                            continue;
                        default:
                            if (c >= '0' && c <= '7') {
                                int v = c - '0';
                                for (int k = 0; k < 2 && pos < b.length && b[pos] >= '0' && b[pos] <= '7'; k++) {
                                    v = v * 8 + (b[pos++] - '0');
                                }
                                c = v & 0xFF;
                            }
                            break;
                    }
                }
                out.write(c);
            }
            return out.toByteArray();
        }
    }
}
