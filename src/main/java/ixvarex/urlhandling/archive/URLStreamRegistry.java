package ixvarex.urlhandling.archive;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hilfsklasse zum Registrieren von Sub-Protokoll-Handlern.
 */
public class URLStreamRegistry {
    private static final Logger logger = Logger.getLogger(URLStreamRegistry.class.getName());
    private static Map<String, Object> urlHandlers = new HashMap<String, Object>();
    private static Map<String, Method> urlHandlersMethod = new HashMap<String, Method>();
    private static boolean isInitialized = false;

    private static void initialize() {
        // trigger the registration of archive:/protocol/...
        Handler.register();
    }

    /**
     * Registers a handler object in this class. On the first registration the archive protocol
     * is registered and the URL resolving is tested.
     *
     * @param handler The handler for this url
     * @param factory The handler object that is able to create an URL connection for a specific URL
     */
    public static void intRegisterHandler(
            final String handler,
            final Object factory) {
        boolean needTest = false;
        Method methodCreateURLConnection = null;
        synchronized (urlHandlers) {
            // The flag is set under the lock before the test runs, so the test's own nested
            // registration of "TEST" neither initializes nor tests again.
            if (!isInitialized) {
                initialize();
                isInitialized = true;
                needTest = true;
            }
        }
        try {
            // getMethod only finds public methods and throws NoSuchMethodException when none
            // matches, so a missing method ends in the catch branch.
            methodCreateURLConnection = factory.getClass().getMethod("createURLConnection", URL.class);

            if (methodCreateURLConnection == null) {
                logger.severe("Invalid handler object passed. it doen't provide a method createURLConnection(URL)");
                return;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to register url handler of type : " + handler + " and class " + factory.getClass().getName(), e);
            return;
        }
        synchronized (urlHandlers) {
            // A second registration under the same name replaces the first.
            urlHandlers.put(handler, factory);
            urlHandlersMethod.put(handler, methodCreateURLConnection);
        }
        if (needTest) {
            Handler.testURLRegistration();
        }
    }

    /**
     * To deal with multiple classloaders: if this class was not loaded by the system classloader,
     * the handler is registered in the copy of this class loaded by the system classloader.
     *
     * @param handler The handler for this url
     * @param factory The handler object that is able to create an URL connection for a specific URL
     */
    public static void registerHandler(
            final String handler,
            final Object factory) {
        // Delegating to the copy loaded by the system class loader keeps one set of maps no matter
        // which loader registers. The method is found by name only, and any failure is logged
        // before falling back to this copy.
        if (URLStreamRegistry.class.getClassLoader().equals(
                ClassLoader.getSystemClassLoader()) == false) {
            try {
                final Class<?> classFromSystem = ClassLoader.getSystemClassLoader().loadClass("ixvarex.urlhandling.archive.URLStreamRegistry");
                for (Method m : classFromSystem.getDeclaredMethods()) {
                    if (m.getName().equals("intRegisterHandler")) {
                        m.invoke(null, handler, factory);
                        return;
                    }
                }
            } catch (Throwable t) {
                logger.log(Level.SEVERE, "failed to register URL stream handler", t);
            }
        }
        intRegisterHandler(handler, factory);
    }

    public static URL makeURL(
            final String namespace,
            final String resouceClass,
            final int port,
            final String resourceId,
            final URLStreamHandler handler)
            throws MalformedURLException {
        // Namespace "TEST" and id "/TEST" give the path "/TEST//TEST". A null handler leaves the
        // lookup for "archive" to the JDK.
        return new URL(
                Handler.PROTOCOLL,
                resouceClass,
                port,
                "/" + namespace + "/" + resourceId,
                handler);
    }

    public static String extractPathFromURL(final URL url)
            throws MalformedURLException {
        final String path = url.getPath();
        // now the path is in our case [directory]xxx%20file.pdf
        // should only remove directory with square-brackets and escaped text in it
        int indexLast =url.getPath().indexOf("]");
        // "[dir]xxx%20file.pdf" gives "xxx%20file.pdf" with escapes still encoded. Without "]" the
        // index is -1 and the whole path is returned.
        return path.substring(indexLast+1);
    }

    static URLConnection openConnection(URL url) throws IOException {
        final String path = url.getPath();
        // the path is /subprotocol/rest
        final int indexLast =path.indexOf("/",1);
        Object handler;
        Method handlersMethod;
        if(indexLast>0) {
            final String subProtocoll = path.substring(1,indexLast);
            synchronized (urlHandlers) {
                handler = urlHandlers.get(subProtocoll);
                handlersMethod = urlHandlersMethod.get(subProtocoll);
            }
            if(handler == null)
                throw new IOException("Failed create handler for : " +url.toExternalForm());
        } else {
            throw new IOException("Failed to open resource for: " +url.toExternalForm());
        }

        // remove subprotocol part from path, keeping query and fragment
        url = new URL(Handler.PROTOCOLL,url.getHost(),url.getPort(),
                url.getFile().substring(indexLast) + (url.getRef() == null ? "" : "#" + url.getRef()));
        try {
            // call createURLConnection of the registered handler object
            return (URLConnection) handlersMethod.invoke(handler, url);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Failed to open connection for URL " + url.toExternalForm() + " due to " + e.getMessage(), e);
            throw new IOException("Failed to open connection for URL " + url.toExternalForm() + " due to " + e.getMessage());
        }
    }
}
