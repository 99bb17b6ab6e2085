package com.selrario.cldc.orchestrator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives stubs/cluster.sh for integration tests: nodes 1..n in their own network namespaces.
 * One cluster per test run: start(n) keeps a cluster of n nodes that is already running.
 */
public final class Cluster {
    public static final Path RUN = Paths.get(System.getenv().getOrDefault("CLDC_RUN", "/tmp/cldc-run"));
    private static int running;

    /** Root, with a working `ip netns`. */
    public static boolean usable() {
        return "root".equals(System.getProperty("user.name")) && run(20, "ip", "netns", "list") != null;
    }

    public static synchronized void start(int n) {
        if (running != n && sh(120, "start", "" + n) == null)
            throw new IllegalStateException("cluster.sh start " + n + " failed");
        running = n;
    }

    public static synchronized void stop() {
        sh(60, "stop");
        running = 0;
    }

    /** The InvocationResult of SERVICE METHOD [k=v...] on node i, or null if the call failed. */
    public static String call(int i, String... serviceMethodParams) {
        List<String> a = new ArrayList<>(Arrays.asList("call", "" + i));
        a.addAll(Arrays.asList(serviceMethodParams));
        return sh(30, a.toArray(new String[0]));
    }

    /** Sends an LSQL statement to node i's configuration server; its lsql_result, or null unless rc 0. */
    public static String lsql(int i, String statement) {
        return sh(30, "lsql", "" + i, statement);
    }

    public static String log(int i) {
        return read(RUN.resolve("n" + i + "/node.log"));
    }

    /** Node i's configuration store, as its server last wrote it. */
    public static String store(int i) {
        return read(RUN.resolve("n" + i + "/I802config"));
    }

    /** Polls ok every second for at most the given time. */
    public static boolean await(int seconds, BooleanSupplier ok) throws InterruptedException {
        for (long end = System.nanoTime() + seconds * 1000000000L; System.nanoTime() < end; Thread.sleep(1000))
            if (ok.getAsBoolean())
                return true;
        return ok.getAsBoolean();
    }

    public static String sh(int seconds, String... args) {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "bash";
        cmd[1] = new File("stubs/cluster.sh").getAbsolutePath();
        System.arraycopy(args, 0, cmd, 2, args.length);
        return run(seconds, cmd);
    }

    /** Output of a command, or null if it failed or took longer than the given time. */
    static String run(int seconds, String... cmd) {
        return run(seconds, false, cmd);
    }

    /** As run(seconds, cmd), with anyStatus the output whatever the exit status. */
    static String run(int seconds, boolean anyStatus, String... cmd) {
        try {
            File out = File.createTempFile("cluster", ".out");
            try {
                Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
                if (!p.waitFor(seconds, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                    return null;
                }
                return anyStatus || p.exitValue() == 0 ? read(out.toPath()) : null;
            } finally {
                out.delete();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String read(Path p) {
        try {
            return new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return "";
        }
    }
}
