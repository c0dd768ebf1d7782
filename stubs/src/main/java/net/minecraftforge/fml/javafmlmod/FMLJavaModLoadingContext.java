// Stand-in for Forge's FMLJavaModLoadingContext: handed to a mod's constructor, holds its mod bus
// group and takes the extension points it registers for its container.
package net.minecraftforge.fml.javafmlmod;

import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.ModContainer;

public final class FMLJavaModLoadingContext {
    private final BusGroup modBusGroup;
    private final ModContainer container;

    public FMLJavaModLoadingContext(BusGroup modBusGroup, ModContainer container) {
        this.modBusGroup = modBusGroup;
        this.container = container;
    }

    public BusGroup getModBusGroup() {
        return modBusGroup;
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        container.registerExtensionPoint(point, extension);
    }
}
