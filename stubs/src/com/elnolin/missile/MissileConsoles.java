/*
 * Stand-in for the maker's push long-connection client (com.elnolin.missile.MissileConsoles; a
 * server that commands devices, not rebuilt): opens no connection. It keeps the console status
 * (IDLE -> PREPARED on prepare -> LAUNCHED on startPush -> IDLE on shutDown), and deliver(body)
 * hands a message to the app the way a pushed one arrives: as an ACTION_PUSH_MESSAGE broadcast to
 * the configured context's package with the String extra "body".
 */
package com.elnolin.missile;

import android.content.Context;
import android.content.Intent;

public class MissileConsoles {
    public static final String ACTION_PUSH_MESSAGE = "com.elnolin.missile.action.PUSH_MESSAGE";
    public static final String EXTRA_BODY = "body";

    private static final MissileConsoles INSTANCE = new MissileConsoles();

    private ConsoleStatus mStatus = ConsoleStatus.IDLE;
    private Config mConfig;

    public enum ConsoleStatus {
        /** Not prepared, or shut down. */
        IDLE,
        /** Configured, not started. */
        PREPARED,
        /** Started; messages go both ways. */
        LAUNCHED
    }

    private MissileConsoles() {
    }

    public static MissileConsoles instance() {
        return INSTANCE;
    }

    public synchronized ConsoleStatus getConsoleStatus() {
        return mStatus;
    }

    /** Takes a new configuration; a running console is stopped and left PREPARED. */
    public synchronized void prepare(Config config) {
        mConfig = config;
        mStatus = config == null ? ConsoleStatus.IDLE : ConsoleStatus.PREPARED;
    }

    /** Launches a prepared console; does nothing when not prepared. */
    public synchronized void startPush() {
        if (mStatus == ConsoleStatus.PREPARED) {
            mStatus = ConsoleStatus.LAUNCHED;
        }
    }

    public synchronized void shutDown() {
        mStatus = ConsoleStatus.IDLE;
    }

    /** A message sent up by the app: with no server, it goes nowhere. */
    public void sendMessage(String message) {
    }

    /**
     * Delivers a pushed message to the app. Returns false (nothing sent) unless LAUNCHED with a
     * context.
     */
    public boolean deliver(String body) {
        Context context;
        synchronized (this) {
            if (mStatus != ConsoleStatus.LAUNCHED || mConfig == null || mConfig.context == null) {
                return false;
            }
            context = mConfig.context;
        }
        Intent intent = new Intent(ACTION_PUSH_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_BODY, body);
        context.sendBroadcast(intent);
        return true;
    }

    /**
     * Connection settings. The stand-in keeps them and uses only the context.
     */
    public static class Config {
        private String entityId;
        private String userId;
        private String missileKey;
        private String missileSecret;
        private String version;
        private String packageName;
        private String serverName;
        private int serverPort;
        private Context context;

        public Config entityId(String entityId) {
            this.entityId = entityId;
            return this;
        }

        public Config userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Config missileKey(String missileKey) {
            this.missileKey = missileKey;
            return this;
        }

        public Config missileSecret(String missileSecret) {
            this.missileSecret = missileSecret;
            return this;
        }

        public Config version(String version) {
            this.version = version;
            return this;
        }

        public Config packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Config serverName(String serverName) {
            this.serverName = serverName;
            return this;
        }

        public Config serverPort(int serverPort) {
            this.serverPort = serverPort;
            return this;
        }

        public Config context(Context context) {
            this.context = context;
            return this;
        }
    }
}
