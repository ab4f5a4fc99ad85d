/*
 * Base of the tests that run the plug-in on the stand-in server in a temporary folder, fed with
 * console lines as a user types them.
 */
package net.beltaza.rules;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

abstract class ServerTest {
    @TempDir
    File root;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;

    /** Starts a server with the plug-in built into target/classes; returns what it printed. */
    String start() {
        int from = out.size();
        server = new StandInServer(root, new PrintStream(out, true, StandardCharsets.UTF_8), new File("target/classes"));
        return printedSince(from);
    }

    /** Plays console lines and returns what they printed. */
    String run(String... lines) {
        int from = out.size();
        server.run(lines);
        return printedSince(from);
    }

    /** Starts with the accept screen switched on. */
    void startAccepting() throws IOException {
        start();
        edit("lang/EN/settings.yml", "enabled: false", "enabled: true");
        run("rules reload");
    }

    String stop() {
        int from = out.size();
        server.stop();
        server = null;
        return printedSince(from);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    private String printedSince(int from) {
        byte[] all = out.toByteArray();
        return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    }

    Path file(String name) {
        return root.toPath().resolve("plugins/SKRules").resolve(name);
    }

    void write(String name, String text) throws IOException {
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), text);
    }

    /** Replaces text in a plug-in file the server wrote. */
    void edit(String name, String from, String to) throws IOException {
        String text = Files.readString(file(name));
        if (!text.contains(from)) throw new AssertionError(name + " has no " + from);
        Files.writeString(file(name), text.replace(from, to));
    }
}
