// Stand-in for the game class loader of a real mod loader (Fabric's Knot, Forge/NeoForge's transforming
// loader): defines game and mod classes itself, child-first, passing each through the Mixin transformer.
// Everything else (JDK, Mixin, ASM, MixinExtras, libraries, the standin.* launchers, NeoForge's bus)
// comes from the parent. Resources always come from the parent. Classes of another loader's install
// (Fabric Loader, Fabric API and Mod Menu on Forge or NeoForge) are not there: they are not found.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.CodeSigner;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends ClassLoader {
    static { registerAsParallelCapable(); }

    private static final List<String> GAME_PREFIXES = List.of("net.minecraft.", "com.mojang.", "net.fabricmc.",
            "net.minecraftforge.", "net.neoforged.", "io.github.evmefen.", "com.terraformersmc.");
    /** Classes Mixin generates with no bytes on disk (the Args subclasses of @ModifyArgs). */
    private static final String SYNTHETIC = "org.spongepowered.asm.synthetic.";

    private final Map<String, ProtectionDomain> domains = new ConcurrentHashMap<>();
    /** Package prefixes of classes this game does not have. */
    private final List<String> absent;

    GameClassLoader(ClassLoader parent, List<String> absent) {
        super("standin-game", parent);
        this.absent = absent;
    }

    /** True for the classes this loader defines itself (and so passes through Mixin). */
    public static boolean isGameClass(String name) {
        return name.startsWith(SYNTHETIC)
                || !name.startsWith("net.neoforged.bus.") && GAME_PREFIXES.stream().anyMatch(name::startsWith);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (absent.stream().anyMatch(name::startsWith)) throw new ClassNotFoundException(name);
        if (!isGameClass(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = isGameClass(name) ? getParent().getResource(path) : null;
        if (url == null && !name.startsWith(SYNTHETIC)) throw new ClassNotFoundException(name);
        byte[] bytes = null; // null for a synthetic class: Mixin generates it
        if (url != null) try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        IMixinTransformer transformer = MixinLaunch.transformer();
        if (transformer == null) throw new IllegalStateException("Mixin not started yet, cannot load " + name);
        byte[] out = transformer.transformClassBytes(name, name, bytes);
        if (out == null) throw new ClassNotFoundException(name);
        return defineClass(name, out, 0, out.length, url == null ? null : domain(url.toString(), path));
    }

    /** The domain of the jar or folder the class file came from. */
    private ProtectionDomain domain(String url, String path) {
        String location = url.startsWith("jar:") && url.contains("!/") ? url.substring(4, url.indexOf("!/"))
                : url.endsWith(path) ? url.substring(0, url.length() - path.length()) : url;
        return domains.computeIfAbsent(location, loc -> {
            CodeSource source = null;
            try {
                source = new CodeSource(URI.create(loc).toURL(), (CodeSigner[]) null);
            } catch (MalformedURLException | IllegalArgumentException ignored) { // no location then
            }
            return new ProtectionDomain(source, null, this, null);
        });
    }
}
