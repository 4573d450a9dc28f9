package com.ibm.webos.testutil;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A program of the project run in a child JVM on the test class path, as its user would run it. */
public class ChildJvm {

    public final Process process;
    public final File output;

    private ChildJvm(Process process, File output) {
        this.process = process;
        this.output = output;
    }

    /** Starts mainClass with args in dir; stdout and stderr go to a file in target. */
    public static ChildJvm start(File dir, String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        File out = File.createTempFile(mainClass.substring(mainClass.lastIndexOf('.') + 1), ".out",
                new File("target"));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(out).start();
        return new ChildJvm(p, out);
    }

    /** Runs mainClass with args in dir to its end, as its user would; returns what it printed. */
    public static String run(File dir, String mainClass, String... args) throws Exception {
        ChildJvm c = start(dir, mainClass, args);
        if (!c.waitForExit(60)) {
            c.kill();
            throw new IllegalStateException(mainClass + " did not end:\n" + c.output());
        }
        return c.output();
    }

    /** Waits until something listens on 127.0.0.1:port. */
    public void waitForPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) {
                throw new IllegalStateException("exited with " + process.exitValue() + ":\n" + output());
            }
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("nothing listens on " + port + ":\n" + output());
    }

    /** Waits for the program to end by itself; true if it did. */
    public boolean waitForExit(long seconds) throws InterruptedException {
        return process.waitFor(seconds, TimeUnit.SECONDS);
    }

    public String output() throws IOException {
        return new String(Files.readAllBytes(output.toPath()), "ISO-8859-1");
    }

    /** Ends the program if it still runs. */
    public void kill() throws InterruptedException {
        process.destroyForcibly();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
