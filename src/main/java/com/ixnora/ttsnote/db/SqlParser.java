/*
 * Reads an SQL script from the assets as UTF-8 and drops comment lines. It then walks the rest
 * character by character, cutting a statement at each semicolon outside single quotes.
 */
package com.ixnora.ttsnote.db;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Splits an SQL script from the assets into its statements. */
public class SqlParser {

    /** Statements end at ';' outside quotes; lines starting with "--" are comments. */
    public static ArrayList<String> parseSqlFile(String assetPath, AssetManager assets) throws IOException {
        StringBuilder script = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(assets.open(assetPath), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Only lines whose first non-blank characters are "--" are dropped; a "--" after
                // code on the same line stays in the statement.
                if (!line.trim().startsWith("--")) {
                    script.append(line).append('\n');
                }
            }
        }
        ArrayList<String> statements = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            // A doubled quote flips the flag twice, so 'it''s' ends unquoted and the text stays in
            // one statement.
            if (c == '\'') {
                quoted = !quoted;
            }
            // The semicolon itself is not kept in the statement.
            if (c == ';' && !quoted) {
                add(statements, current);
            } else {
                current.append(c);
            }
        }
        // A last statement without a closing ';' is still returned.
        add(statements, current);
        return statements;
    }

    private static void add(ArrayList<String> statements, StringBuilder current) {
        String statement = current.toString().trim();
        // Empty pieces, as from ";;" or trailing blank lines, are skipped.
        if (!statement.isEmpty()) {
            statements.add(statement);
        }
        current.setLength(0);
    }
}
