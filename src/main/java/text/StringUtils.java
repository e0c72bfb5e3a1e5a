package text;

import kotlin.text.StringsKt;

/** String helpers shared by the activity, the bridge and its tasks, and the app's base URL. */
public final class StringUtils {
    /** The shop's web app; WebClient treats its host as the app's own. */
    public static final String BASE_URL = "https://portal.example/";

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static CharSequence trim(String text) {
        return StringsKt.trim((CharSequence) text);
    }

    public static boolean contains(CharSequence text, CharSequence part, boolean ignoreCase) {
        return StringsKt.contains(text, part, ignoreCase);
    }

    public static String substringAfter(String text, String delimiter, String missing) {
        return StringsKt.substringAfter(text, delimiter, missing);
    }

    /** A path with one leading '/' and no trailing one; blank when the path is blank. */
    public static CharSequence normalizePath(String path) {
        String inner = StringsKt.trim(trim(path).toString(), '/');
        return inner.isEmpty() ? "" : "/" + inner;
    }

    /** The base URL without its trailing char, e.g. https://portal.example for '/'. */
    public static String trimEnd(char trailing) {
        return StringsKt.trimEnd(BASE_URL, trailing);
    }

    public static String pathPrefix(char trailing) {
        return trimEnd(trailing);
    }
}
