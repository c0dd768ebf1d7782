// Stand-in for the Mixin bootstrap a real mod loader performs before the game starts (Fabric Loader's
// FabricMixinBootstrap + Knot, ModLauncher's Mixin launch plugin): boots Mixin with the stand-in service,
// adds the mods' mixin configs, sets the side, creates the transformer, starts MixinExtras, enters the
// DEFAULT phase and returns the class loader the game and mods must be loaded through.
//
// Mixin's environment is global per JVM: one side and one set of configs per JVM. A second start() with the
// same side and configs (tests starting the server again) reuses the transformer and returns a fresh
// GameClassLoader, whose classes are defined and transformed anew. Another side, or other configs, throw:
// run those in another JVM (another surefire fork), since Mixin would keep applying the earlier configs.
package standin.launch;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinLaunch {
    private static volatile IMixinTransformer transformer;
    private static MixinEnvironment.Side side;
    private static Set<String> configs;

    static IMixinTransformer transformer() { return transformer; }

    /** Boots Mixin (first call only) for side "CLIENT" or "SERVER" and the config resource names (e.g.
     *  "veinminer.mixins.json"), and returns a new loader for the game and mod classes, which finds no
     *  class under the absent package prefixes. */
    public static synchronized GameClassLoader start(String side, List<String> mixinConfigs, List<String> absent) {
        MixinEnvironment.Side wanted = MixinEnvironment.Side.valueOf(side.toUpperCase(Locale.ROOT));
        Set<String> wantedConfigs = new LinkedHashSet<>(mixinConfigs);
        GameClassLoader loader = new GameClassLoader(MixinLaunch.class.getClassLoader(), absent);
        if (transformer != null) {
            if (wanted != MixinLaunch.side || !wantedConfigs.equals(configs)) throw new IllegalStateException(
                    "Mixin already started in this JVM as " + MixinLaunch.side + " " + configs
                            + "; cannot start as " + wanted + " " + wantedConfigs + " (use another JVM)");
            StandinMixinService.loader = loader;
            return loader;
        }
        StandinMixinService.loader = loader;
        // Named outright: with the Mixin jar first on the class path, its LaunchWrapper service breaks the lookup
        System.setProperty("mixin.service", StandinMixinService.class.getName());
        MixinBootstrap.init();
        for (String config : wantedConfigs) Mixins.addConfiguration(config);
        MixinEnvironment.getDefaultEnvironment().setSide(wanted);
        if (StandinMixinService.transformerFactory == null)
            throw new IllegalStateException("Mixin did not use the stand-in service (check META-INF/services)");
        MixinLaunch.side = wanted;
        configs = wantedConfigs;
        transformer = StandinMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init(); // needs the transformer; without it @WrapOperation etc. are silently skipped
        try { // package-private; without DEFAULT nothing is applied and nothing is logged
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot move Mixin to the DEFAULT phase", e);
        }
        return loader;
    }

    /** Loads mainClass through the loader and calls its static main(String[]) with the loader as context loader. */
    public static void runMain(ClassLoader loader, String mainClass, String... args) throws Exception {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class.forName(mainClass, true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception cause) throw cause;
            if (e.getCause() instanceof Error error) throw error;
            throw e;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
