/* Stand-in of the Kingdee platform (kd.bos), which cannot be had: a plain replacement that lets the module run. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logging through java.util.logging; "{}" placeholders are filled in order. */
public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            public void info(String msg) {
                logger.fine(msg);
            }

            public void info(String format, Object... args) {
                if (!logger.isLoggable(Level.FINE)) {
                    return;
                }
                StringBuilder sb = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = format.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    sb.append(format, from, at).append(arg);
                    from = at + 2;
                }
                logger.fine(sb.append(format.substring(from)).toString());
            }

            public void error(String msg, Throwable t) {
                logger.log(Level.WARNING, msg, t);
            }

            public void error(Throwable t) {
                logger.log(Level.WARNING, String.valueOf(t), t);
            }
        };
    }
}
