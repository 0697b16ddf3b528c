package common.util.log.text;

import android.util.Log;

/**
 * Builds a log line; toString writes it to the log and returns it.
 */
public class LogMessage {
    public final StringBuilder text;

    public LogMessage(String start) {
        text = new StringBuilder(start);
    }

    public static LogMessage builder(String start) {
        return new LogMessage(start);
    }

    public LogMessage append(Object value) {
        text.append(value);
        return this;
    }

    @Override
    public String toString() {
        String message = text.toString();
        Log.i("LogMessage", message);
        return message;
    }
}
