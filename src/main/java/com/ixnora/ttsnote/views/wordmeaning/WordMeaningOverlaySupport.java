/*
 * Maps saved favourite notes to tapped words and turns a note's content into a short bubble
 * caption for a word-meaning overlay. reloadFavorWordMap fills a caller-owned map keyed by each
 * note's normalized title word, its naive inflections and its getFourthstring alias.
 * lookupFavorWord and isVisibleWordForNote resolve taps against those same keys, and
 * isBetterCandidate ranks competing overlay entries. buildBubbleDisplay applies the star
 * threshold, then chains getFavorWordMeaning, buildDisplayText, extractChineseMeaning and
 * truncateBubbleText. The only mutable shared state is the static testMinStars override.
 */
package com.ixnora.ttsnote.views.wordmeaning;

import app.AppContextHolder;

import util.TextHelper;
import util.NoteLauncher;

import com.ixnora.ttsnote.models.Note;

import data.NoteRepository;

import prefs.PreferenceStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.SpeechFilter;

public final class WordMeaningOverlaySupport {
    public static String favorWordMapKey(Note note) {
        // A null note is treated as an empty title, which gives an empty key.
        return resolveFavorWordStorageKey(note == null ? "" : note.getTitle());
    }

    public static boolean shouldShowBubble(Note note) {
        if (note == null) {
            return false;
        }
        // The test override wins; without an app context the threshold is 0, which disables
        // filtering.
        int minStars = testMinStars != null
                ? testMinStars
                : (AppContextHolder.context == null
                ? 0
                : PreferenceStore.getInt(PreferenceStore.MIN_STARS, 0));
        // The difficulty must strictly exceed the threshold: with minStars 3, difficulty 3 is
        // hidden and difficulty 4 is shown.
        return minStars <= 0 || note.getDifficulty() > minStars;
    }

    static String extractChineseMeaning(String line) {
        if (line == null || line.isEmpty()) {
            return "";
        }
        // replaceFirst drops only one leading tag of 1–6 CJK ideographs in [] or 【】 brackets.
        String working = bracketTagPattern.matcher(line.trim()).replaceFirst("").trim();

        int hanStart = -1;
        for (int i = 0; i < working.length(); i++) {
            char ch = working.charAt(i);
            if (ch >= '\u4e00' && ch <= '\u9fff') {
                hanStart = i;
                break;
            }
        }
        if (hanStart < 0) {
            return "";
        }
        // An opening parenthesis right before the first ideograph is kept, so parenNotePattern can
        // still see the whole parenthesized note.
        if (hanStart > 0) {
            char before = working.charAt(hanStart - 1);
            if (before == '（' || before == '(') {
                hanStart--;
            }
        }

        working = working.substring(hanStart).trim();
        // Cutting at the first ideograph can expose a tag that was not at the start before, so the
        // tag is stripped a second time.
        working = bracketTagPattern.matcher(working).replaceFirst("").trim();

        // A leading parenthesized note is dropped only when ideographs follow it: "(口语) 好的"
        // becomes "好的", while "(很好)" stays whole because nothing follows.
        Matcher parenMatcher = parenNotePattern.matcher(working);
        if (parenMatcher.find()) {
            String afterNote = working.substring(parenMatcher.end()).trim();
            for (int i = 0; i < afterNote.length(); i++) {
                char ch = afterNote.charAt(i);
                if (ch >= '\u4e00' && ch <= '\u9fff') {
                    working = afterNote;
                    break;
                }
            }
        }
        return working;
    }

    static boolean isPronunciationLine(String line) {
        if (line == null) {
            return false;
        }
        String trimmed = line.trim();
        // Lines shorter than 2 or longer than 40 characters never count, and the 2-character
        // minimum makes charAt(1) safe below.
        if (trimmed.length() < 2 || trimmed.length() > 40) {
            return false;
        }
        // A line that opens with a CJK bracket tag is a definition, not a pronunciation.
        if (bracketTagPattern.matcher(trimmed).lookingAt()) {
            return false;
        }
        if (trimmed.startsWith("/")) {
            return true;
        }
        // "美" or "英" counts only when the next character is not an ideograph, which separates a
        // pronunciation label from an ideograph word.
        if ((trimmed.startsWith("美") || trimmed.startsWith("英"))
                && !(trimmed.charAt(1) >= '\u4e00' && trimmed.charAt(1) <= '\u9fff')) {
            return true;
        }
        if (!trimmed.startsWith("[")) {
            return false;
        }
        int end = trimmed.indexOf(']');
        // Any ideograph inside the square brackets means the line is not a pronunciation; with no
        // closing bracket, the rest of the line is checked.
        String inner = end > 1 ? trimmed.substring(1, end) : trimmed.substring(1);
        for (int i = 0; i < inner.length(); i++) {
            char ch = inner.charAt(i);
            if (ch >= '\u4e00' && ch <= '\u9fff') {
                return false;
            }
        }
        return true;
    }

    private static void addIfAbsent(List<String> list, String word) {
        if (word != null && !word.isEmpty() && !list.contains(word)) {
            list.add(word);
        }
    }

    public static List<String> buildInflectionNeedles(String lemma) {
        List<String> out = new ArrayList<>();
        // Only all-lowercase ASCII lemmas of two or more letters get needles, so keys holding
        // digits, apostrophes or ideographs get none.
        if (lemma == null || lemma.isEmpty() || !lemma.matches("[a-z]+") || lemma.length() < 2) {
            return out;
        }
        int n = lemma.length();
        addIfAbsent(out, lemma + "s");
        char last = lemma.charAt(n - 1);
        // Gated on length above 3: "city" adds "cities", "boy" does not; the plain "+s" form is
        // always added as well.
        if (last == 'y' && n > 3) {
            addIfAbsent(out, lemma.substring(0, n - 1) + "ies");
        }
        if (last == 's' || last == 'x' || last == 'z'
                || lemma.endsWith("ch") || lemma.endsWith("sh")) {
            addIfAbsent(out, lemma + "es");
        }
        // "king" yields kings, kinged, kinging, kinger, kingest and king's; no spelling changes
        // are made beyond the y→ies case.
        if (n >= 3) {
            addIfAbsent(out, lemma + "ed");
            addIfAbsent(out, lemma + "ing");
        }
        if (n >= 4) {
            addIfAbsent(out, lemma + "er");
            addIfAbsent(out, lemma + "est");
        }
        addIfAbsent(out, lemma + "'s");
        return out;
    }

    /**
     * Returns 0 for an exact match, 1 for a generated inflection, and 2 for anything else, such as
     * an alias or base-form hit.
     */
    private static int matchDistance(String word, String lemma) {
        if (word.equals(lemma)) {
            return 0;
        }
        List<String> needles = buildInflectionNeedles(lemma);
        for (String n : needles) {
            if (word.equals(n)) {
                return 1;
            }
        }
        return 2;
    }

    public static boolean isBetterCandidate(WordMeaningOverlayEntry candidate, WordMeaningOverlayEntry current) {
        // Both entries are measured against the candidate's lemma; when the distances tie, the
        // entry with the larger anchorY wins.
        String lemma = favorWordMapKey(candidate.note);
        int candDist = matchDistance(candidate.matchedWordKey, lemma);
        int currDist = matchDistance(current.matchedWordKey, lemma);
        if (candDist != currDist) {
            return candDist < currDist;
        }
        return candidate.anchorY > current.anchorY;
    }

    public static boolean isVisibleWordForNote(String word, Note note) {
        if (note == null || word == null) {
            return false;
        }
        // Checks are tried in order: exact lemma, generated inflection, normalized alias, then
        // base form of the tapped key.
        String key = normalizeWordKey(word);
        if (key.isEmpty()) {
            return false;
        }
        String lemma = favorWordMapKey(note);
        if (key.equals(lemma)) {
            return true;
        }
        for (String needle : buildInflectionNeedles(lemma)) {
            if (key.equals(needle)) {
                return true;
            }
        }
        String alias = normalizeWordKey(note.getFourthstring());
        if (!alias.isEmpty() && key.equals(alias)) {
            return true;
        }
        // This catches forms the needle list cannot produce, when NoteLauncher's base form equals
        // the lemma.
        String base = NoteLauncher.baseForm(key);
        if (!base.isEmpty() && lemma.equals(base)) {
            return true;
        }
        return false;
    }

    public static Note copyOverlayNote(Note source) {
        // Besides the copy constructor, the subID, highlight, highlight text, alias and web source
        // are set explicitly from the source.
        Note copy = new Note(source);
        copy.setSubID(source.getSubID());
        copy.setHighlight(source.getHighlight());
        copy.setHighlightText(source.getHighlightText());
        copy.setFourthString(source.getFourthstring());
        copy.setWebSource(source.getWebSource());
        return copy;
    }

    public static Note lookupFavorWord(HashMap<String, Note> wordMap, String tappedWord) {
        if (wordMap == null || wordMap.isEmpty()) {
            return null;
        }
        String key = normalizeWordKey(tappedWord);
        if (key.isEmpty()) {
            return null;
        }
        // The map already holds inflection and alias keys, so the base form is consulted only on a
        // direct miss and when it differs from the key.
        Note direct = wordMap.get(key);
        if (direct != null) {
            return direct;
        }
        String alt = NoteLauncher.baseForm(key);
        if (!alt.isEmpty() && !alt.equals(key)) {
            return wordMap.get(alt);
        }
        return null;
    }

    public static String normalizeWordKey(String raw) {
        return stripTapWordEdges(raw).toLowerCase(Locale.US);
    }

    public static String stripTapWordEdges(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim()
                .replaceAll("^[^a-zA-Z0-9\\u4e00-\\u9fa5]+|[^a-zA-Z0-9\\u4e00-\\u9fa5]+$", "");
    }

    private static void putIfAbsentNote(HashMap<String, Note> wordMap, String key, Note brief) {
        if (key.isEmpty() || brief == null) {
            return;
        }
        // The first note to claim a key keeps it, so with duplicate lemmas or inflections the
        // order from loadFavorNotes decides the winner.
        if (!wordMap.containsKey(key)) {
            wordMap.put(key, brief);
        }
    }

    public static void reloadFavorWordMap(HashMap<String, Note> wordMap) {
        // The map is cleared and refilled in place, so anyone holding a reference to it sees the
        // new contents.
        wordMap.clear();
        for (Note note : NoteRepository.loadFavorNotes()) {
            String key = resolveFavorWordStorageKey(note.getTitle());
            if (key.isEmpty()) {
                continue;
            }
            Note brief = copyOverlayNote(note);
            putIfAbsentNote(wordMap, key, brief);
            // All keys derived from one note share the same brief copy.
            for (String needle : buildInflectionNeedles(key)) {
                putIfAbsentNote(wordMap, needle, brief);
            }
            String fifth = normalizeWordKey(note.getFourthstring());
            if (!fifth.isEmpty()) {
                putIfAbsentNote(wordMap, fifth, brief);
            }
        }
    }

    public static String getFavorWordMeaning(Note favorNote) {
        if (favorNote == null) {
            return "";
        }
        String raw = favorNote.getContent();
        if (raw == null || raw.isEmpty()) {
            return "";
        }
        // Only the part before this marker is used as the meaning.
        int markerStart = raw.indexOf("#\u10e6#");
        if (markerStart >= 0) {
            raw = raw.substring(0, markerStart);
        }
        String body = raw == null ? "" : raw.trim();
        int firstBreak = body.indexOf('\n');
        // Only a first line that is a pronunciation is dropped; firstBreak > 0 skips content that
        // has no newline.
        if (firstBreak > 0 && isPronunciationLine(body.substring(0, firstBreak).trim())) {
            body = body.substring(firstBreak + 1).trim();
        }
        return body;
    }

    public static String buildBubbleDisplay(Note favorNote) {
        if (favorNote == null || !shouldShowBubble(favorNote)) {
            return "";
        }
        String meaning = buildDisplayText(getFavorWordMeaning(favorNote));
        // If the content yields nothing, the title goes through the same line filtering and
        // truncation.
        if (meaning.isEmpty()) {
            return buildDisplayText(favorNote.getTitle());
        }
        return meaning;
    }

    private static boolean isPosAbbreviationLine(String line) {
        return line != null && posAbbreviationPattern.matcher(line.trim()).matches();
    }

    public static String buildDisplayText(String raw) {
        if (raw == null) {
            return "";
        }
        // Turning \r into \n lets CRLF text split cleanly; the resulting empty lines are skipped
        // in the loop.
        String normalized = TextHelper.normalize(raw).replace('\r', '\n').trim();
        if (normalized.isEmpty()) {
            return "";
        }

        String best = "";
        String firstContent = "";
        for (String rawLine : normalized.split("\n")) {
            String line = rawLine.trim();
            // Any line of 1–6 letters, such as "n." or "vt./vi.", matches the abbreviation pattern
            // and is skipped.
            if (line.isEmpty() || isPronunciationLine(line) || isPosAbbreviationLine(line)) {
                continue;
            }
            if (firstContent.isEmpty()) {
                firstContent = line;
            }
            Matcher posMatcher = posPrefixedPattern.matcher(line);
            // For "n. 国王", group 2 is "国王"; the first line that yields ideographs ends the search.
            if (posMatcher.matches()) {
                String afterPos = posMatcher.group(2).trim();
                String chinese = extractChineseMeaning(afterPos);
                if (!chinese.isEmpty()) {
                    best = chinese;
                    break;
                }
                // When the first content line had a part-of-speech prefix, the fallback keeps only
                // the text after it.
                if (firstContent.equals(line)) {
                    firstContent = afterPos;
                }
            } else {
                String chinese = extractChineseMeaning(line);
                if (!chinese.isEmpty()) {
                    best = chinese;
                    break;
                }
            }
        }
        if (best.isEmpty()) {
            if (firstContent.isEmpty()) {
                return "";
            }
            // Fallback when no line has ideographs: the first content line, with any
            // part-of-speech prefix removed.
            String fb = firstContent.replace('\n', ' ').trim();
            Matcher fbMatcher = posPrefixedPattern.matcher(fb);
            best = fbMatcher.matches() ? fbMatcher.group(2).trim() : fb;
        }
        return truncateBubbleText(best);
    }

    private static String truncateBubbleText(String text) {
        if (text.length() <= 20) {
            return text;
        }
        // SpeechFilter picks the cut point; a result of 0 or beyond the length falls back to 20. A
        // 25-character text cut at 20 returns those 20 characters plus "…".
        int charIndex = SpeechFilter.cutIndex(text, 20);
        if (charIndex <= 0 || charIndex > text.length()) {
            charIndex = 20;
        }
        return text.substring(0, charIndex).trim() + "…";
    }

    /**
     * When non-null, this overrides the stored MIN_STARS preference in shouldShowBubble.
     */
    private static Integer testMinStars = null;
    public static void setMinStarsForTest(Integer min) { testMinStars = min; }

    public static final String DEBUG_ANCHOR_WORD = "king";

    /**
     * A token starts with a letter and may go on with letters, digits, apostrophes or hyphens.
     */
    private static final Pattern wordPattern =
            Pattern.compile("[a-zA-Z][a-zA-Z0-9'\\-]*");
    private static final Pattern posAbbreviationPattern =
            Pattern.compile("(?i)^[a-z]{1,6}(?:\\./[a-z]{1,6})?\\.?$");
    private static final Pattern posPrefixedPattern =
            Pattern.compile("(?i)^([a-z]{1,6}(?:\\./[a-z]{1,6})?\\.?)\\s+(.+)$");

    /**
     * Matches only at the start: a bracketed tag of 1–6 ideographs plus any trailing spaces.
     */
    private static final Pattern bracketTagPattern =
            Pattern.compile("^[\\[【][\\u4e00-\\u9fff]{1,6}[\\]】]\\s*");
    private static final Pattern parenNotePattern =
            Pattern.compile("^[（(][^）)]+[）)]\\s*");

    public static String resolveFavorWordStorageKey(String title) {
        if (title == null) {
            return "";
        }
        String trimmed = title.trim();
        // One leading slash is removed, then the first word token is lowercased: "/ Don't stop"
        // gives "don't". A title with no such token, like "123", is normalized whole.
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }
        Matcher wordMatcher = wordPattern.matcher(trimmed);
        if (wordMatcher.find()) {
            return normalizeWordKey(wordMatcher.group());
        }
        return normalizeWordKey(trimmed);
    }
}
