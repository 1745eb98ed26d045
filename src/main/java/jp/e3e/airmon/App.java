/*
 * Application subclass that runs only the platform's default startup.
 */
package jp.e3e.airmon;

import android.app.Application;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
