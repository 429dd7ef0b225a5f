package com.telvenia.radioxdevel;

import org.junit.rules.ExternalResource;

import server.RadioServer;

/**
 * Starts the stand-in radio server (stubs/server) in the test's JVM, once; the app's config points at it.
 */
public class ServerRule extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        RadioServer.start();
    }
}
