package io.github.evmefen.blocklook;

// a still fixture: frames of a scene that does not move are to repeat exactly. Copies keep no
// state across frames, and Shadows replays only the frame before, so nothing here reads the
// flag yet; it records the request.
public final class Fixture {
    private static volatile boolean still;

    private Fixture() {}

    public static void still(boolean on) {
        still = on;
    }

}
