package ixvarex.urlhandling.archive;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler for URL's of the kind
 * archive:/subprotocol/path
 * which delegates to the handlers registered in {@link URLStreamRegistry}.
 */
public class Handler extends URLStreamHandler {
    private static final Logger logger = Logger.getLogger(Handler.class.getName());
    static final String PROTOCOLL = "archive";

    /**
     * Adds the parent package, for example "ixvarex.urlhandling", to java.protocol.handler.pkgs,
     * so the JDK finds this class as <pkg>.archive.Handler. A plain substring match skips the
     * append, and entries are joined with "|".
     */
    public static void register() {
        String packageName = Handler.class.getPackage().getName();
        final String pkg = packageName.substring(0, packageName.lastIndexOf('.'));
        final String protocolPathProp = "java.protocol.handler.pkgs";
        String uriHandlers = System.getProperty(protocolPathProp, "");
        if (uriHandlers.indexOf(pkg) == -1) {
            if (uriHandlers.length() != 0) {
                uriHandlers += "|";
            }
            uriHandlers += pkg;
            System.setProperty(protocolPathProp, uriHandlers);
        }
    }

    public static void testURLRegistration() {
        // register a URLHandler for testing
        logger.info("Registering a test handler for resolving URL");
        URLStreamRegistry.registerHandler("TEST", new URLTestHandler());

        if (!testURLResolver()) {
            logger.severe("Generic extension mechanism for resolving URL's didn't work. Please add the url-resolver-jar to your system classpath");
        }
    }

    static boolean testURLResolver() {
        try {
            URL url = URLStreamRegistry.makeURL("TEST", "X", -1, "/TEST", null);
            InputStream in = url.openConnection().getInputStream();
            in.close();
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to open the test URL", e);
            return false;
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        return URLStreamRegistry.openConnection(url);
    }
}
