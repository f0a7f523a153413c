/*
 * Tests for URLStreamRegistry, which sends archive:/name/... URLs to the factory object registered
 * under name. RecordingFactory keeps the URL it was handed and echoes its path, so a test can
 * check both what was read and the URL with the subprotocol segment removed. The registry is
 * static and shared by all tests, so each test registers under its own name.
 */
package ixvarex.urlhandling.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class URLStreamRegistryTest {

    /** A caller's factory: records the URL it is handed, refuses paths with "fail", else serves through URLTestHandler. */
    public static class RecordingFactory {
        /**
         * Only the most recent call's URL is kept.
         */
        URL handed;

        public URLConnection createURLConnection(final URL url) throws IOException {
            handed = url;
            // Refusing on "fail" lets a test show that a factory's exception reaches the caller as
            // an IOException.
            if (url.getPath().contains("fail")) {
                throw new IOException("refused " + url);
            }
            return new URLTestHandler().createURLConnection(url);
        }
    }

    private static String read(final URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void registeredHandlerServesItsUrlsAndIsReplacedByALaterOne() throws IOException {
        final RecordingFactory first = new RecordingFactory();
        final RecordingFactory second = new RecordingFactory();
        URLStreamRegistry.registerHandler("replaced", first);
        // "/x" is read because the factory is handed "archive:/x", with the "/replaced" segment
        // already removed.
        assertEquals("/x", read(new URL("archive:/replaced/x")));
        URLStreamRegistry.registerHandler("replaced", second);
        read(new URL("archive:/replaced/y"));
        // first still holds "archive:/x", so the later registration replaced it and it never saw
        // the y request.
        assertEquals("archive:/x", first.handed.toExternalForm());
        assertEquals("archive:/y", second.handed.toExternalForm());

        // The registry accepts any object; one without a createURLConnection method fails only
        // when a URL is opened.
        URLStreamRegistry.registerHandler("nomethod", new Object());
        assertThrows(IOException.class, () -> read(new URL("archive:/nomethod/x")));
    }

    @Test
    void openingStripsTheSubprotocolAndReportsErrorsAsIOException() throws IOException {
        final RecordingFactory factory = new RecordingFactory();
        URLStreamRegistry.registerHandler("strip", factory);
        assertEquals("/a/b", read(new URL("archive:/strip/a/b")));
        assertEquals("archive:/a/b", factory.handed.toExternalForm());

        // The three cases are an unregistered name, a URL with nothing after the name, and a
        // factory that throws.
        assertThrows(IOException.class, () -> read(new URL("archive:/unknown/a")));
        assertThrows(IOException.class, () -> read(new URL("archive:/strip")));
        assertThrows(IOException.class, () -> read(new URL("archive:/strip/fail")));
    }

    @Test
    void makeURLBuildsAnArchiveUrlThatOpensThroughTheFactory() throws IOException {
        final RecordingFactory factory = new RecordingFactory();
        URLStreamRegistry.registerHandler("made", factory);
        // The subprotocol is placed before the path, so "made" and "res" give /made/res, and host
        // and port stay in the handed URL.
        final URL url = URLStreamRegistry.makeURL("made", "host", 8080, "res", null);
        assertEquals("archive://host:8080/made/res", url.toExternalForm());
        assertEquals("/res", read(url));
        assertEquals("archive://host:8080/res", factory.handed.toExternalForm());
    }

    @Test
    void extractPathFromURLDropsTheBracketedDirectory() throws IOException {
        // The text up to "]" is dropped and the %20 escape is left undecoded; a path without
        // brackets comes back whole.
        assertEquals("xxx%20file.pdf", URLStreamRegistry.extractPathFromURL(new URL("file:/[dir]xxx%20file.pdf")));
        assertEquals("/dir/file.pdf", URLStreamRegistry.extractPathFromURL(new URL("file:/dir/file.pdf")));
    }

    @Test
    void registrationFromAnotherClassLoaderLandsInTheSystemCopy() throws Exception {
        final URL classes = URLStreamRegistry.class.getProtectionDomain().getCodeSource().getLocation();
        final RecordingFactory factory = new RecordingFactory();
        // A null parent stops delegation, so this loader defines a second, separate
        // URLStreamRegistry class from the same classes location.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{classes}, null)) {
            final Class<?> copy = loader.loadClass(URLStreamRegistry.class.getName());
            assertNotSame(URLStreamRegistry.class, copy);
            copy.getMethod("registerHandler", String.class, Object.class).invoke(null, "system", factory);
        }
        // The read goes through this test's own loader, so it succeeds only if the copy's
        // registration reached the registry that archive: URLs use.
        assertEquals("/x", read(new URL("archive:/system/x")));
    }
}
