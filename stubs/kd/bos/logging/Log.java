// Stand-in for the host platform's log, handing on to the JDK's logger (stubs/, not the real platform).
package kd.bos.logging;

import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message, Object... args) {
        logger.fine(() -> message + " " + java.util.Arrays.toString(args));
    }
}
