package io.github.evmefen.veinminer.client.preview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of block cells parsed from a layer diagram. Layer i is y = i, rows
 * are separated by '/', '#' and 'd' mark cells ('d' the alternate kind), and
 * an 'S' in the first layer marks the origin. The origin cell is always
 * included as the first cell.
 */
final class Patch {
    /** The cells, (x, y, z) relative to the origin, and which of them are the alternate kind. */
    final int[][] at;
    final boolean[] alt;
    private final Map<Long, Integer> index = new HashMap<>();

    private Patch(List<int[]> cells, List<Boolean> alts) {
        at = cells.toArray(new int[0][]);
        alt = new boolean[at.length];
        for (int i = 0; i < at.length; ++i) {
            alt[i] = alts.get(i);
            // A later cell with the same key would replace an earlier one in index, but never in
            // at.
            index.put(key(at[i][0], at[i][1], at[i][2]), i);
        }
    }

    static Patch of(String... layers) {
        // Without an 'S', sx and sz stay -1, so every cell shifts by +1 and none lands on the
        // origin.
        int sx = -1, sz = -1;
        // indexOf finds the first 'S' in a row. If several rows have one, the last row wins.
        for (int z = 0; z < layers[0].split("/").length; ++z)
            if (layers[0].split("/")[z].indexOf('S') >= 0) { sz = z; sx = layers[0].split("/")[z].indexOf('S'); }
        List<int[]> cells = new ArrayList<>();
        List<Boolean> alts = new ArrayList<>();
        // The origin is always cell 0 and never the alternate kind.
        cells.add(new int[]{0, 0, 0});
        alts.add(false);
        for (int y = 0; y < layers.length; ++y) {
            String[] rows = layers[y].split("/");
            for (int z = 0; z < rows.length; ++z)
                for (int x = 0; x < rows[z].length(); ++x) {
                    char c = rows[z].charAt(x);
                    if (c == '#' || c == 'd') {
                        cells.add(new int[]{x - sx, y, z - sz});
                        alts.add(c == 'd');
                    }
                }
        }
        return new Patch(cells, alts);
    }

    int size() { return at.length; }

    int find(int x, int y, int z) {
        Integer i = index.get(key(x, y, z));
        return i == null ? -1 : i;
    }

    private static long key(int x, int y, int z) {
        // x, y and z are each offset by 64. Keys stay unique only while y and z + 64 fit in 0..255
        // and x + 64 is non-negative.
        return (long) (x + 64) << 16 | (long) (y + 64) << 8 | (z + 64);
    }
}
