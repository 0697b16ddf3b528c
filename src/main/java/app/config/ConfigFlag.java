package app.config;

/**
 * Posted on the EventBus when the VPN came up (true) or failed (false).
 */
public class ConfigFlag {
    public final boolean isEnabled;

    public ConfigFlag(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }
}
