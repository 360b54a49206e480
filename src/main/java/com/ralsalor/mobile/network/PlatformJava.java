/*
 * Plain-Java platform that logs at INFO through the "Network" java.util.logging logger and runs
 * callbacks directly.
 */
package com.ralsalor.mobile.network;

import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

final class PlatformJava extends Platform {

    private Executor executor = new JavaExecutor();

    private Logger logger = Logger.getLogger("Network");

    @Override
    Executor getCallbackExecutor() {
        return executor;
    }

    @Override
    void log(String message) {
        logger.log(Level.INFO, message);
    }

    private static class JavaExecutor implements Executor {
        @Override
        public void execute(Runnable r) {
            // Runs r synchronously on the calling thread with no hand-off, so execute returns only
            // after r finishes.
            r.run();
        }
    }

}
