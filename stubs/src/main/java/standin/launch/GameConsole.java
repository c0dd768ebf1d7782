// Stand-in for the console of a game a loader stand-in started: typed lines go in, the lines the
// game printed come back. Shared by the launcher and the game's class loader, so tests can drive
// the game without naming its classes.
package standin.launch;

import java.util.List;

public interface GameConsole {
    /** Runs one console line on the game's thread and returns what it printed meanwhile. */
    List<String> run(String line);

    /** Everything printed so far. */
    List<String> log();

    /** Waits until the game has stopped. */
    void awaitStop();
}
