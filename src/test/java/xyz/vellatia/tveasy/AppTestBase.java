package xyz.vellatia.tveasy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity against a FakeServer that stands for the backend and the services. */
abstract class AppTestBase {
    FakeServer server;
    ActivityController<MainActivity> controller;

    @Before public void startServer() throws Exception {
        server = new FakeServer();
        System.setProperty("tveasy.api.url", server.url());
        System.setProperty("tveasy.migu.url", server.url() + "/migu");
        System.setProperty("tveasy.tianjin.url", server.url() + "/tianjin");
    }

    @After public void stopServer() {
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper, moving the clock 100 ms a step, until the condition holds. */
    static void idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }
}
