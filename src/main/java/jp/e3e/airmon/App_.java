/*
 * App subclass that stores itself in a static field at startup, with a setter that lets tests
 * replace it.
 */
package jp.e3e.airmon;

public final class App_ extends App {
    private static App INSTANCE_;

    public static App getInstance() {
        return INSTANCE_;
    }

    public static void setForTesting(App app) {
        INSTANCE_ = app;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so code run during startup can already get the instance.
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
    }
}
