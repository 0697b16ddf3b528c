package app.config;

/**
 * Posted on the EventBus once a second while connected: code 0 carries the upload speed in label,
 * code 1 the download speed in detail.
 */
public class ConfigEntry {
    public final int code;
    public final String label;
    public final String detail;

    public ConfigEntry(int code, String label, String detail) {
        this.code = code;
        this.label = label;
        this.detail = detail;
    }
}
