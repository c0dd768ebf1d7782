/*
 * A Script is an ordered list of steps that SelfTest plays one client tick at a time. It repeats a
 * step until it reports done, and a step that throws fails it. The builder methods return the
 * script, so a scene is written as one chain. Step kinds: immediate client actions, server actions
 * awaited across ticks, fixed waits, polls with a limit, recorded checks, and frame-capture
 * control.
 */
package io.github.evmefen.veinminer.selftest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/**
 * A self-test script: steps built in order, then played one client tick at a time by
 * {@link SelfTest}.
 */
final class Script {
    /** One step. {@code tick} returns true once the step is done; false tries again next tick. */
    interface Step {
        boolean tick(Minecraft mc);
    }

    final List<Step> steps = new ArrayList<>();

    /** A client-thread action, done at once. */
    Script run(final Consumer<Minecraft> action) {
        // An immediate step always finishes on its first tick.
        steps.add(mc -> {
            action.accept(mc);
            return true;
        });
        return this;
    }

    /**
     * An action on the integrated server's thread. The step is done only once the action has
     * finished, so later steps see its results; its exception fails the step.
     */
    Script server(final Consumer<MinecraftServer> action) {
        steps.add(new Step() {
            private CompletableFuture<Void> done;

            @Override
            public boolean tick(final Minecraft mc) {
                // The server action is scheduled only on the first tick; later ticks only poll the
                // future.
                if (done == null) {
                    final MinecraftServer server = mc.getSingleplayerServer();
                    // Throwing here fails the step when no singleplayer world is running, such as
                    // on a remote server.
                    if (server == null) throw new IllegalStateException("no integrated server");
                    done = new CompletableFuture<>();
                    server.execute(() -> {
                        try {
                            action.accept(server);
                            done.complete(null);
                        } catch (Throwable t) {
                            // Throwable is caught so that even an Error reaches the client thread
                            // through the future instead of being lost on the server thread.
                            done.completeExceptionally(t);
                        }
                    });
                }
                if (!done.isDone()) return false;
                // join rethrows the action's failure, which SelfTest records as this step's.
                done.join();
                return true;
            }
        });
        return this;
    }

    /** Done after {@code n} client ticks. */
    Script waitTicks(final int n) {
        steps.add(new Step() {
            private int left = n;

            @Override
            public boolean tick(final Minecraft mc) {
                // Post-decrement: with n = 2 the ticks see 2, 1 and 0, so the step finishes on the
                // third tick; n = 0 finishes on the first.
                return left-- <= 0;
            }
        });
        return this;
    }

    /**
     * Polls once per client tick until the condition holds; after {@code maxTicks} ticks the step
     * fails, and with it the run.
     */
    Script until(final String what, final int maxTicks, final Predicate<Minecraft> condition) {
        steps.add(new Step() {
            private int waited;

            @Override
            public boolean tick(final Minecraft mc) {
                if (condition.test(mc)) return true;
                // With maxTicks = 3, a condition false three times fails on the third tick, and a
                // condition true on that tick still passes.
                if (++waited >= maxTicks) throw new IllegalStateException("timed out waiting for " + what);
                return false;
            }
        });
        return this;
    }

    /** A check: null passes, anything else is the failure's detail. */
    Script check(final String name, final Function<Minecraft, String> check) {
        return run(mc -> {
            final String detail = check.apply(mc);
            // The check always finishes after one tick; a failure is recorded, not thrown, so
            // later steps still run.
            SelfTest.record(name, detail == null, detail == null ? "" : detail);
        });
    }

    /** Starts a frame capture; callers wait for it with {@code until(... !SelfTest.capturing())}. */
    Script capture(final String name, final int frames) {
        return run(mc -> SelfTest.startCapture(name, frames));
    }

    Script stopCapture() {
        // The step does no waiting: it finishes on the tick it asks the capture to stop.
        return run(mc -> SelfTest.stopCapture());
    }
}
