import ixvarex.urlhandling.archive.URLStreamRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Example caller: serves the files of FOLDER as archive:/files/[dir]name and reads each URL given.
 * java -cp target/url-resolver-1.0.0.jar example/ReadArchive.java FOLDER URL...
 */
public class ReadArchive {
    /** Handler object for "files": the name after "]", %-escapes decoded, is a file in the folder. */
    public static class FolderHandler {
        private final Path folder;

        public FolderHandler(final Path folder) {
            this.folder = folder;
        }

        public URLConnection createURLConnection(final URL url) throws IOException {
            final String name = URLDecoder.decode(URLStreamRegistry.extractPathFromURL(url), StandardCharsets.UTF_8);
            return folder.resolve(name).toUri().toURL().openConnection();
        }
    }

    public static void main(final String[] args) {
        URLStreamRegistry.registerHandler("files", new FolderHandler(Path.of(args[0])));
        for (int i = 1; i < args.length; i++) {
            try (InputStream in = new URL(args[i]).openStream()) {
                System.out.println(args[i] + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8).strip());
            } catch (IOException e) {
                System.out.println(args[i] + ": " + e.getMessage());
            }
        }
    }
}
