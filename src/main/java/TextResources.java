import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * UTF-8 text resources made of tagged sections, <key>...</key>. A resource is read once and kept
 * until evict.
 */
public final class TextResources {

    private static Hashtable cache = new Hashtable();

    /**
     * Returns the section of resource path between <key> and </key>, reading at most max
     * characters of it.
     */
    public static String loadText(String path, int max, String key) {
        String text = (String) cache.get(path);
        if (text == null) {
            StringBuffer buffer = new StringBuffer();
            try {
                InputStreamReader reader = new InputStreamReader("a".getClass().getResourceAsStream(path), "UTF-8");
                int c;
                while (buffer.length() < max && (c = reader.read()) != -1) {
                    buffer.append((char) c);
                }
                reader.close();
            } catch (IOException e) {
                throw new IllegalArgumentException(path + ": " + e);
            }
            text = buffer.toString();
            cache.put(path, text);
        }
        return extractTag(text, key);
    }

    public static void evict(String path) {
        cache.remove(path);
    }

    /**
     * The text between the first <tag> and the </tag> after it, trimmed; null when either is
     * missing.
     */
    public static String extractTag(String s, String tag) {
        int start = s.indexOf("<" + tag + ">");
        int end = s.indexOf("</" + tag + ">", start);
        if (start < 0 || end < 0) {
            return null;
        }
        return s.substring(start + tag.length() + 2, end).trim();
    }
}
