// Stand-in for Mojang's brigadier Suggestions: the completions gathered for one argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

public class Suggestions {
    private final List<String> texts;

    Suggestions(List<String> texts) {
        this.texts = List.copyOf(texts);
    }
}
