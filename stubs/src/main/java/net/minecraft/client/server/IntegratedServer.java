// Stand-in for Minecraft's IntegratedServer: the server of a singleplayer world, run inside the client
// on its own thread ("Server thread") at 20 ticks a second, with the stand-in's console verbs as
// commands. Its printed lines go to the client's console.
package net.minecraft.client.server;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.ConsoleVerbs;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntegratedServer extends MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private final CountDownLatch stopped = new CountDownLatch(1);

    private IntegratedServer(Path worldDir, Consumer<String> console) {
        super(worldDir, console);
    }

    /** Starts the world's server and returns once its data is loaded. */
    public static IntegratedServer launch(Path worldDir, Map<String, Path> modRoots, Consumer<String> console) {
        IntegratedServer server = new IntegratedServer(worldDir, console);
        CompletableFuture<Void> ready = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            try {
                ConsoleVerbs.register(server.getCommands().getDispatcher(), server);
                server.start(modRoots);
                ready.complete(null);
                long next = System.nanoTime();
                while (server.isRunning()) {
                    server.tickServer();
                    next += 50_000_000L;
                    long wait = next - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    else next = System.nanoTime();
                }
                server.stopServer();
            } catch (Throwable e) {
                if (!ready.completeExceptionally(e)) LOGGER.error("The world's server stopped", e);
            } finally {
                server.stopped.countDown();
            }
        }, "Server thread");
        t.setContextClassLoader(IntegratedServer.class.getClassLoader());
        t.start();
        ready.join();
        return server;
    }

    /** A server tick; then the client's connection hears of the overworld's changes. */
    @Override
    public void tickServer() {
        super.tickServer();
        ServerLevel overworld = overworld();
        if (overworld.watcher != null) overworld.watcher.tickEnd(overworld);
    }

    /** Runs the task on the server thread; the future completes with its result. */
    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        CompletableFuture<T> out = new CompletableFuture<>();
        execute(() -> {
            try {
                out.complete(task.get());
            } catch (Throwable e) {
                out.completeExceptionally(e);
            }
        });
        return out;
    }

    /** Stops ticking, saves, and waits until the server thread has ended. */
    public void stopAndWait() {
        halt();
        try {
            stopped.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
