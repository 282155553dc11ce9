/*
 * Feeds one script resource to a Console and returns everything the Console printed as one string,
 * which the tests then search.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Plays a script from src/test/resources/scripts through the console host and returns what it
 * printed.
 */
public final class Scripts {

    private Scripts() {
    }

    public static String play(String script) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The PrintStream flushes on every write and encodes UTF-8, the same charset used to turn
        // the bytes back into a String.
        Console console = new Console(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Scripts.class.getResourceAsStream("/scripts/" + script), StandardCharsets.UTF_8))) {
            console.run(in);
        }
        // The output is read only after run returns and the reader is closed.
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
