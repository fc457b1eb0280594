// The engine stand-in's log: every call the game engine (libscarlet, not in this repository) would
// receive from the Java side is recorded here and printed.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Engine {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void record(String line) {
        calls.add(line);
        System.out.println("engine <- " + line);
    }
}
