package com.ixnora.ttsnote.engine.web;

import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.ixnora.ttsnote.TtsNoteApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import notesserver.NotesServer;

/**
 * The app with its server setting pointed at a local NotesServer (in a folder under target/)
 * before its start-up work runs, so no request leaves this machine. A test writes the files the
 * server serves (settings.txt, quotes.txt, accounts.txt) with write() in a @BeforeClass.
 */
public class LocalServerApp extends TtsNoteApplication {
    public static NotesServer server;
    public static File folder;

    public static void write(String name, String text) throws IOException {
        start();
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void start() throws IOException {
        if (server == null) {
            folder = Files.createTempDirectory(new File("target").toPath(), "notes-server").toFile();
            server = new NotesServer(folder);
        }
    }

    @Override
    public void onCreate() {
        try {
            start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The device's clock shows the server's time (Robolectric's starts at 0): HttpTools checks it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(HttpTools.PREF_SERVER_ADDRESS, server.getAddress()).commit();
        super.onCreate();
    }
}
