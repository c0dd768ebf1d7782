// Stand-in for Minecraft's dedicated server: the world in <game folder>/world, ticking 20 times a
// second on its own thread, with console lines run as commands by the server.
package net.minecraft.server.dedicated;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import net.minecraft.server.MinecraftServer;

import standin.launch.GameConsole;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DedicatedServer extends MinecraftServer implements GameConsole {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");

    private final List<String> log;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile List<String> capture;

    private DedicatedServer(Path worldDir, List<String> log) {
        super(worldDir, line -> {
            System.out.println(line);
            log.add(line);
        });
        this.log = log;
    }

    /** Starts the server on its own thread and returns once it is ready. */
    public static DedicatedServer launch(Path gameDir, Map<String, Path> modRoots) throws Exception {
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        DedicatedServer server = new DedicatedServer(gameDir.resolve("world"), log);
        CompletableFuture<Void> ready = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            try {
                LOGGER.info("Starting minecraft server");
                ConsoleVerbs.register(server.getCommands().getDispatcher(), server);
                server.start(modRoots);
                // The game's server writes its start-up time into this line, as Done (…s)!, but
                // this one writes no time.
                LOGGER.info("Done! For help, type \"help\"");
                ready.complete(null);
            } catch (Throwable e) {
                ready.completeExceptionally(e);
                server.stopped.countDown();
                return;
            }
            server.loop();
        }, "Server thread");
        t.setContextClassLoader(DedicatedServer.class.getClassLoader());
        t.start();
        ready.get();
        return server;
    }

    private void loop() {
        try {
            long next = System.nanoTime();
            while (isRunning()) {
                tickServer();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                // When a tick runs late, this loop drops the lost time and never warns. The game's
                // server runs late ticks back to back to catch up, and logs that it can't keep up
                // when far behind.
                if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                else next = System.nanoTime();
            }
            LOGGER.info("Stopping server");
            stopServer();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            stopped.countDown();
        }
    }

    @Override
    public void console(String line) {
        super.console(line);
        List<String> c = capture;
        if (c != null) c.add(line);
    }

    @Override
    public List<String> run(String line) {
        CompletableFuture<List<String>> done = new CompletableFuture<>();
        execute(() -> {
            capture = new ArrayList<>();
            try {
                getCommands().performPrefixedCommand(createCommandSourceStack(), line);
            } finally {
                done.complete(capture);
                capture = null;
            }
        });
        if (stopped.getCount() == 0) return List.of();
        return done.join();
    }

    @Override
    public List<String> log() {
        return List.copyOf(log);
    }

    @Override
    public void awaitStop() {
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
