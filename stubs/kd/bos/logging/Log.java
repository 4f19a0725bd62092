// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Writes through java.util.logging. */
public class Log {
    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    public void error(Throwable t) {
        logger.log(Level.SEVERE, String.valueOf(t), t);
    }
}
