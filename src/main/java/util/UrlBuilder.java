package util;

import kotlin.text.StringsKt;

public final class UrlBuilder {
    /** Joins base and path with exactly one '/' between them. */
    public static String join(String base, String path) {
        return StringsKt.trimEnd(base, '/') + "/" + StringsKt.trimStart(path, '/');
    }
}
