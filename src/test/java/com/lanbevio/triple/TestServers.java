package com.lanbevio.triple;

import server.ChatServer;
import server.FileServer;

import java.io.IOException;

/** The chat and file server replacements on loopback, started once for all the tests. */
class TestServers {
    static final int CHAT_PORT = 15150;
    static final int FILE_PORT = 8080;
    static ChatServer chat;
    static FileServer files;

    static synchronized void start() {
        if (chat != null) return;
        try {
            chat = new ChatServer(CHAT_PORT);
            chat.start();
            files = new FileServer(FILE_PORT);
            files.start();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
