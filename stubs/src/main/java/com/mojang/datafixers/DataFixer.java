// Stand-in for Mojang's datafixerupper DataFixer: the server's data upgrader, here only a type,
// since nothing is ever upgraded.
package com.mojang.datafixers;

public interface DataFixer {
}
