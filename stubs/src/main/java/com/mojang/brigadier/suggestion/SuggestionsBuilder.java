// Stand-in for Mojang's brigadier SuggestionsBuilder: gathers completions for the text typed so far.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> texts = new ArrayList<>();

    /** Completes {@code input} from {@code start} on. Nothing asks for completions yet, hence not public. */
    SuggestionsBuilder(String input, int start) {
        this.remaining = input.substring(start);
    }

    /** The typed text being completed. */
    public String getRemaining() {
        return remaining;
    }

    /** Offers {@code text}; what is already typed in full is no completion. */
    public SuggestionsBuilder suggest(String text) {
        if (!text.equals(remaining)) {
            texts.add(text);
        }
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(texts));
    }
}
