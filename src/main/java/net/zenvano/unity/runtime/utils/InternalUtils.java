/*
 * Groups static helpers for the runtime: paths under the working directory, an OS check, file
 * reading, hashing and recursive copying, form-encoded HTTP POSTs through one shared client, stack
 * trace text, and writers that append vectors, quaternions, colours and strings to a ByteBuffer.
 * The stream helpers never close the stream they read, so the caller keeps ownership of it.
 */
package net.zenvano.unity.runtime.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.stream.Collectors;

import net.risingworld.api.utils.ColorRGBA;
import net.risingworld.api.utils.Quaternion;
import net.risingworld.api.utils.Vector2f;
import net.risingworld.api.utils.Vector3f;
import net.risingworld.api.utils.Vector4f;

/**
 * Helpers used inside the runtime.
 */
public final class InternalUtils {

    /** The game folder: the working directory the game starts in. */
    public static final String ROOT_DIR = new File("").getAbsolutePath();

    /**
     * Built with a forward slash, which java.io.File also accepts on Windows.
     */
    public static final String PLUGINS_FOLDER = ROOT_DIR + "/Plugins";

    public static final class SystemUtils {

        public static boolean isWindowsOS() {
            // Lowercases the os.name property first, so both "Windows 10" and "windows" match.
            return System.getProperty("os.name").toLowerCase().startsWith("windows");
        }
    }

    public static final class FileUtils {

        public static String readFromFile(File file) {
            try {
                // Files.readString decodes as UTF-8 and fails on malformed bytes; any IOException
                // is rethrown unchecked, so callers need no throws clause.
                return Files.readString(file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public static byte[] readBytesFromResource(InputStream is) throws IOException {
            return is.readAllBytes();
        }

        public static String getMd5(InputStream is) throws Exception {
            // Reads the rest of the stream into memory, digests it, and returns the 16-byte digest
            // as 32 lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(is.readAllBytes()));
        }

        /**
         * Copies a folder's content into the folder dst, a file into dst when dst is an existing
         * folder, or else a file to the path dst.
         */
        public static void copy(File src, File dst) throws IOException {
            if (src.isDirectory()) {
                // Creates dst and any missing parents first, so each child copy has a folder to
                // land in; copying folder a that holds x.txt to b yields b/x.txt.
                dst.mkdirs();
                for (File f : src.listFiles()) {
                    copy(f, new File(dst, f.getName()));
                }
            } else if (dst.isDirectory()) {
                copy(src, new File(dst, src.getName()));
            } else {
                // Parents come from the absolute path because a relative dst such as "x.txt" has
                // no parent of its own.
                dst.getAbsoluteFile().getParentFile().mkdirs();
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    public static final class StringUtils {

        public static String readString(InputStream is) throws IOException {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static final class HttpUtils {

        private static final HttpClient CLIENT = HttpClient.newHttpClient();

        public static String sendPost(String url) throws Exception {
            return sendPost(url, Map.of());
        }

        /** Sends the pairs url-encoded as a form and returns the response body. */
        public static String sendPost(String url, Map<String, String> postData) throws Exception {
            // URLEncoder turns spaces into '+' and reserved characters into percent codes, so name
            // mapped to "a b&c" becomes "name=a+b%26c"; several pairs are joined with '&' in the
            // map's iteration order.
            String body = postData.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            // Blocks until the response arrives and returns its body whatever the status code.
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString()).body();
        }
    }

    public static final class GeneralUtils {

        public static String stackTraceToString(Throwable t) {
            StringWriter sw = new StringWriter();
            // printStackTrace also writes every cause, so the text matches what the console would
            // show.
            t.printStackTrace(new PrintWriter(sw));
            return sw.toString();
        }
    }

    /** Byte counts match what PluginGameObjectManager.serializeParameters reserves. */
    public static final class ByteBufferUtils {

        public static void putVector2f(ByteBuffer bb, Vector2f v) {
            // Each float takes four bytes in the buffer's byte order, so this writes 8 bytes, the
            // Vector3f writer 12, and the four-component writers 16; a buffer without room throws
            // BufferOverflowException.
            bb.putFloat(v.x).putFloat(v.y);
        }

        public static void putVector3f(ByteBuffer bb, Vector3f v) {
            bb.putFloat(v.x).putFloat(v.y).putFloat(v.z);
        }

        public static void putVector4f(ByteBuffer bb, Vector4f v) {
            bb.putFloat(v.x).putFloat(v.y).putFloat(v.z).putFloat(v.w);
        }

        public static void putQuaternion(ByteBuffer bb, Quaternion q) {
            bb.putFloat(q.x).putFloat(q.y).putFloat(q.z).putFloat(q.w);
        }

        public static void putColorRGBA(ByteBuffer bb, ColorRGBA c) {
            bb.putFloat(c.r).putFloat(c.g).putFloat(c.b).putFloat(c.a);
        }

        /** A short length, then two bytes a char. */
        public static void putString(ByteBuffer bb, String s) {
            // Writes 2 + 2 × length bytes, so "ab" takes 6; a length above 32767 does not fit the
            // short and wraps to a negative value.
            bb.putShort((short) s.length());
            for (int i = 0; i < s.length(); i++) {
                bb.putChar(s.charAt(i));
            }
        }
    }
}
