// Stand-in for the Profet Settings library's Ctx: what a preview is drawn with besides the painter,
// the page's text size and clock (each preview clock key starts its loop when first seen).
package io.github.evmefen.profetsettings;

import java.util.HashMap;
import java.util.Map;

public final class Ctx {
    public final Size sz = new Size();
    /** The page's clock in ms, advanced 50 ms a client tick. */
    long ms;
    final Map<Integer, Long> starts = new HashMap<>();

    /** Text sizes of the page. */
    public static final class Size {
        /** Font scale of the preview texts. */
        public float fs = 1f;
    }
}
