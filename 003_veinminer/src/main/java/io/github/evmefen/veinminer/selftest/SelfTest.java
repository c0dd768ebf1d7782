package io.github.evmefen.veinminer.selftest;

import com.mojang.blaze3d.platform.NativeImage;

import io.github.evmefen.veinminer.client.VeinminerClient;
import io.github.evmefen.veinminer.platform.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * The self-test mode: when the {@code veinminer.selftest} JVM property is set to a
 * directory, the client plays through its scripted steps, writes
 * {@code <dir>/results.json} in a fixed format, and quits.
 */
public final class SelfTest {
    /**
     * Null means self-test is off. Every output path below is built under this directory, so the
     * capture and write methods assume it is set.
     */
    private static final String OUT = System.getProperty("veinminer.selftest");
    /** {@code full} for the whole suite, {@code boot} for "reached the title screen", {@code mp-host} for the server join. */
    private static final String MODE = System.getProperty("veinminer.selftest.mode", "full");

    /**
     * Kept in the order record() is called, and joined in that order into the results array of
     * results.json.
     */
    private static final List<String> RESULTS = new ArrayList<>();
    /** Writes frames and files off the render thread. */
    private static final ExecutorService WRITER = Executors.newFixedThreadPool(2);
    /**
     * Once set, onClientTick returns at once, so finish() and mc.stop() run only once.
     */
    private static boolean finished;

    private static int titleTicks; // client ticks spent on the title screen
    private static int ticks;
    private static List<Script.Step> steps;
    private static int index;

    // ---- frame capture ----
    // Short runs of frames dumped as PNGs for a frame-by-frame review.
    private static String captureName; // run name == subfolder of frames/
    /**
     * Counts down by one per rendered frame. The last frame of a run brings it to 0 and writes
     * ticks.txt.
     */
    private static int captureLeft; // frames left to capture, 0 == not capturing
    private static int captureFrame;
    private static final StringBuilder CAPTURE_TICKS = new StringBuilder();

    // ---- frame timing ----
    // Render-frame deltas, kept raw.
    private static boolean timing;
    /**
     * 0 means no earlier frame, so the first frame after timing starts adds no sample. N frames
     * give N-1 deltas.
     */
    private static long lastFrameNs;
    private static final ArrayList<Long> FRAME_NS = new ArrayList<>();

    private SelfTest() {
    }

    public static boolean active() {
        return OUT != null;
    }

    /** Runs the client script. */
    public static void onClientTick(final Minecraft mc) {
        if (finished) return;
        ticks++;
        if (ticks % 400 == 0) {
            VeinminerClient.LOG.info("[selftest] step {}/{} screen={}", index, steps == null ? 0 : steps.size(),
                    TestCompat.screen(mc) == null ? null : TestCompat.screen(mc).getClass().getSimpleName());
        }

        // mp-host: there is no title screen to wait for -- wait for the game to load,
        // then run the server-joining script.
        if (steps == null && MODE.equals("mp-host")) {
            // mp-host sets steps here, so the title-screen check below is skipped in that mode.
            if (!mc.isGameLoadFinished()) return;
            ModTestHook.audit();
            record("boot", true, "game loaded, joining the server");
            steps = MpHost.build().steps;
        }

        // Boot check: the game must load, reach the title screen and stay there
        // for 20 client ticks.
        if (steps == null) {
            // Because of short-circuiting, titleTicks only advances on ticks where the game has
            // loaded and the title screen is shown.
            if (!mc.isGameLoadFinished() || !(TestCompat.screen(mc) instanceof TitleScreen) || ++titleTicks < 20) {
                return;
            }
            ModTestHook.audit();
            record("boot", true, "title screen reached");
            if (MODE.equals("boot")) {
                finish(mc);
                return;
            }
            steps = Scenarios.build().steps;
        }

        try {
            // A step returns true when it is done, so several steps can finish in one client tick.
            // A step that returns false is tried again on the next tick.
            while (index < steps.size() && steps.get(index).tick(mc)) {
                index++;
            }
        } catch (Throwable t) {
            VeinminerClient.LOG.error("[selftest] step {} failed", index, t);
            record("step " + index, false, t.toString());
            // Jumping to the end makes the check below call finish() on this same tick, with the
            // failure already recorded.
            index = steps.size(); // fail fast
        }
        if (index >= steps.size()) {
            finish(mc);
        }
    }

    /**
     * Starts or stops timing the render frames. {@code on} also drops the samples of
     * an earlier run.
     */
    static void frameTimes(final boolean on) {
        timing = on;
        // Cleared so the first frame after switching does not record the gap since an earlier run.
        lastFrameNs = 0;
        // Switching off keeps the samples, so frameMs() can still read them.
        if (on) FRAME_NS.clear();
    }

    /** The recorded render-frame deltas in milliseconds, sorted, for a percentile summary. */
    static double[] frameMs() {
        final double[] ms = new double[FRAME_NS.size()];
        // Nanoseconds to milliseconds, for example 16,666,667 ns becomes about 16.67 ms.
        for (int i = 0; i < ms.length; i++) ms[i] = FRAME_NS.get(i) / 1e6;
        // Sorted so a percentile is a plain index into the array. With no samples the result is an
        // empty array.
        Arrays.sort(ms);
        return ms;
    }

    /**
     * Called once per rendered frame: records the frame delta while timing and dumps
     * the frame while a capture run is active.
     */
    public static void onFrame(final Minecraft mc) {
        if (timing) {
            final long now = System.nanoTime();
            if (lastFrameNs != 0) FRAME_NS.add(now - lastFrameNs);
            lastFrameNs = now;
        }

        if (captureLeft <= 0) return;
        // The frame number is zero-padded to three digits (f000.png, f001.png, ...). From 1000
        // frames on, names grow to four digits.
        final Path out = Path.of(OUT, "frames", captureName, String.format("f%03d.png", captureFrame++));
        captureLeft--;
        // Record which client tick produced the frame.
        CAPTURE_TICKS.append(captureFrame - 1).append(' ').append(ticks).append('\n');
        if (captureLeft == 0) {
            // ticks.txt is queued when the last frame is counted, before that frame's image has
            // been written.
            writeTicks();
        }
        // The path is fixed before the asynchronous callback, so later frames cannot change it.
        // Try-with-resources closes the image even when the write fails.
        TestCompat.screenshot(TestCompat.mainRenderTarget(mc), img -> WRITER.execute(() -> {
            try (NativeImage image = img) {
                Files.createDirectories(out.getParent());
                image.writeToFile(out);
            } catch (IOException e) {
                VeinminerClient.LOG.warn("[selftest] frame write failed: {}", e.toString());
            }
        }));
    }

    /** Whether a frame-capture run is in progress. */
    static boolean capturing() {
        return captureLeft > 0;
    }

    /** Starts a frame-capture run; the frames are dumped into {@code frames/<name>/}. */
    static void startCapture(final String name, final int frames) {
        captureName = name;
        captureLeft = frames;
        captureFrame = 0;
        // Starting a run while another is active drops the earlier run's tick lines without
        // writing them.
        CAPTURE_TICKS.setLength(0);
    }

    /** Stops the running capture run early. */
    static void stopCapture() {
        // Only writes while a run is active, so a run that already ended does not get ticks.txt
        // written twice.
        if (captureLeft > 0) {
            captureLeft = 0;
            writeTicks();
        }
    }

    /** Writes a text file under the capture root, off the render thread. */
    static void writeFrameFile(final String capture, final String name, final String text) {
        final Path file = Path.of(OUT, "frames", capture, name);
        // The pool has two threads, so queued writes may finish in any order.
        WRITER.execute(() -> {
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, text);
            } catch (IOException e) {
                VeinminerClient.LOG.warn("[selftest] {} write failed: {}", name, e.toString());
            }
        });
    }

    private static void writeTicks() {
        writeFrameFile(captureName, "ticks.txt", CAPTURE_TICKS.toString());
    }

    /** Records a check result. */
    public static void record(final String name, final boolean pass, final String detail) {
        RESULTS.add(String.format("{\"name\":\"%s\",\"pass\":%s,\"detail\":\"%s\"}",
                name, pass, detail.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")));
        VeinminerClient.LOG.info("[selftest] {} {} {}", pass ? "PASS" : "FAIL", name, detail);
    }

    private static void finish(final Minecraft mc) {
        finished = true;
        // A capture run still active ends here, so its ticks.txt is written and no later frame
        // goes to the pool.
        stopCapture();
        // Shutting down and waiting lets queued frame and text writes finish before results.json
        // is written and the client stops. After 30 s it goes on anyway.
        WRITER.shutdown();
        try {
            WRITER.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        // %n ends the file with the platform line separator.
        final String json = String.format("{\"loader\":\"%s\",\"mc\":\"%s\",\"results\":[%s]}%n",
                Platform.get().loader(), TestCompat.versionName(), String.join(",", RESULTS));
        try {
            Files.createDirectories(Path.of(OUT));
            Files.writeString(Path.of(OUT, "results.json"), json);
        } catch (IOException e) {
            VeinminerClient.LOG.error("[selftest] could not write results", e);
        }
        mc.stop();
    }
}
