package com.ixnora.ttsnote.views.filemanager;

import android.text.TextUtils;

import com.ixnora.ttsnote.models.Note;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Lists a folder as file manager rows and matches names against the name filter.
 */
public class FileManager {

    /**
     * Whether a file name passes the filter the user typed. The filter holds one or more patterns
     * separated by ';', ',', '|' or '/' (a name never contains '/'); a name passes when any pattern
     * matches. A pattern with '*' (any run of characters) or '?' (one character) must match the
     * whole name, e.g. "*.txt"; a pattern without them only has to occur in the name, e.g. "txt".
     * Case is ignored. An empty filter passes every name.
     */
    public static boolean checkFilters(String fileName, String filter) {
        if (TextUtils.isEmpty(filter)) {
            return true;
        }
        String name = fileName.toLowerCase(Locale.ROOT);
        boolean anyPattern = false;
        for (String part : filter.toLowerCase(Locale.ROOT).split("[;,|/]")) {
            String pattern = part.trim();
            if (pattern.isEmpty()) {
                continue;
            }
            anyPattern = true;
            if (pattern.indexOf('*') < 0 && pattern.indexOf('?') < 0) {
                if (name.contains(pattern)) {
                    return true;
                }
            } else if (globMatches(name, pattern)) {
                return true;
            }
        }
        return !anyPattern;
    }

    private static boolean globMatches(String name, String pattern) {
        // Walks both strings; on a mismatch after a '*', that '*' swallows one more character.
        int n = 0, p = 0, starP = -1, starN = 0;
        while (n < name.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == name.charAt(n))) {
                n++;
                p++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                starP = p++;
                starN = n;
            } else if (starP >= 0) {
                p = starP + 1;
                n = ++starN;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }

    /**
     * The rows of the job's folder, folders first, each group by name. A row's title is the name,
     * its content the path, its third string the size in bytes and its creation the time of last
     * change; its type is 1 for a file or 2 for a folder, plus 4 when hidden (name starting with
     * a dot). Folder mode lists folders only; files must pass the job's filter.
     */
    public static ArrayList<Note> listFiles(FileQueue queue, boolean giveHidden) {
        ArrayList<Note> folders = new ArrayList<>();
        ArrayList<Note> files = new ArrayList<>();
        File[] children = new File(queue.getJobdir()).listFiles();
        if (children != null) {
            for (File child : children) {
                String name = child.getName();
                boolean hidden = name.startsWith(".");
                boolean directory = child.isDirectory();
                if (hidden && !giveHidden) {
                    continue;
                }
                if (!directory && (queue.getFolderMode() || !checkFilters(name, queue.getFilter()))) {
                    continue;
                }
                Note note = new Note();
                note.setTitle(name);
                note.setContent(child.getAbsolutePath());
                note.setType((directory ? 2 : 1) + (hidden ? 4 : 0));
                if (!directory) {
                    note.setThirdString(String.valueOf(child.length()));
                }
                note.setCreation(child.lastModified());
                note.setLastModification(child.lastModified());
                (directory ? folders : files).add(note);
            }
        }
        Collections.sort(folders, (a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
        Collections.sort(files, (a, b) -> a.getTitle().compareToIgnoreCase(b.getTitle()));
        folders.addAll(files);
        return folders;
    }
}
