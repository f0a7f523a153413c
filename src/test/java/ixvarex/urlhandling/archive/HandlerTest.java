/*
 * Tests for Handler's registration. One test checks that registering twice adds the parent package
 * to the JVM-wide java.protocol.handler.pkgs property only once, then restores that property. The
 * other checks the self-test and a URL under the TEST subprotocol.
 */
package ixvarex.urlhandling.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HandlerTest {

    @Test
    void registerAppendsTheParentPackageOnce() {
        // The property is JVM-wide, so it is saved here and put back in finally; a null result
        // means it was unset, and setProperty rejects a null value, so that case clears it
        // instead.
        final String saved = System.getProperty("java.protocol.handler.pkgs");
        try {
            System.setProperty("java.protocol.handler.pkgs", "other.pkg");
            Handler.register();
            // A second call must leave the value unchanged, with no duplicate entry.
            Handler.register();
            assertEquals("other.pkg|ixvarex.urlhandling", System.getProperty("java.protocol.handler.pkgs"));
        } finally {
            if (saved == null) {
                System.clearProperty("java.protocol.handler.pkgs");
            } else {
                System.setProperty("java.protocol.handler.pkgs", saved);
            }
        }
    }

    @Test
    void firstRegistrationRunsTheSelfTest() throws IOException {
        URLStreamRegistry.registerHandler("selftest", new URLTestHandler());
        assertTrue(Handler.testURLResolver());
        // The TEST handler echoes the path it is handed, so "//TEST" shows the doubled slash after
        // the subprotocol arrives intact.
        try (InputStream in = new URL("archive://X/TEST//TEST").openStream()) {
            assertEquals("//TEST", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
