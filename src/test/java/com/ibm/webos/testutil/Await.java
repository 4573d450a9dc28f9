package com.ibm.webos.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Waits of up to 30 s for what a running program does in the background. */
public class Await {

    /** Waits until done answers true; fails naming what otherwise. */
    public static void until(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    /** Waits until the file exists and holds text; answers its content. */
    public static String text(File file, String text) throws Exception {
        until(file + " to hold " + text, () -> {
            try {
                return read(file).contains(text);
            } catch (IOException notYet) {
                return false;
            }
        });
        return read(file);
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }
}
