package adsupport;

/** Whether a splash ad is on show; the splash turns it off before each request. */
public class SplashAdSettings {

    private static final SplashAdSettings INSTANCE = new SplashAdSettings();
    private boolean enabled;

    public static SplashAdSettings getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
