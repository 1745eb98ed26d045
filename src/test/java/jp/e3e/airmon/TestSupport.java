package jp.e3e.airmon;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Shared by the tests: one stand-in server for the run, and a wait that lets the app's background
 * tasks and the UI thread both make progress.
 */
public final class TestSupport {
    private static StandInServer server;

    private TestSupport() {
    }

    /** Starts the stand-in server once and points the app at it. */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty("airmon.server", server.url());
        return server;
    }

    /** Points the app at a closed port, as when there is no network. */
    public static void noNetwork() {
        System.setProperty("airmon.server", "http://127.0.0.1:9");
    }

    /** Runs the UI thread until the condition holds, at most about ten seconds of real time. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("condition not met in time");
    }
}
