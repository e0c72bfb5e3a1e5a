/*
 * Lays out receipt text in fixed 32-character lines. wrap collapses whitespace and splits text
 * into lines at word boundaries, cutting words that are too long. line and centered join those
 * lines with newlines, keyValue right-aligns a value against a label, and divider gives a
 * full-width rule. Every helper is static and holds no state.
 */
package app.printer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ReceiptText {

    /**
     * Word-wrap teks ke dalam baris 32 karakter.
     */
    public static String line(String text) {
        StringBuilder sb = new StringBuilder();
        for (String line : wrap(text)) {
            sb.append("");
            sb.append(line);
            sb.append('\n');
        }
        sb.append("");
        return sb.toString();
    }

    /**
     * Pisahkan teks menjadi beberapa baris di batas kata pada 32 karakter;
     * kata yang lebih panjang dipotong per 32 karakter.
     */
    public static List<String> wrap(String text) {
        // Trimming, then collapsing each whitespace run (tabs and newlines included) to one space,
        // means the split below on single spaces never yields an empty word.
        String normalized = replacePattern(StringsKt.trim((CharSequence) text).toString(), " ");
        // Short text, including empty or all-whitespace input that has become "", comes back as a
        // single line without any splitting.
        if (normalized.length() <= 32) {
            return CollectionsKt.listOf(normalized);
        }
        List<String> words;
        // Splits by hand on single spaces with a case-sensitive search. The text after the last
        // space becomes the final word.
        int space = StringsKt.indexOf(normalized, " ", 0, false);
        if (space != -1) {
            ArrayList<String> parts = new ArrayList<>(10);
            int start = 0;
            do {
                parts.add(normalized.subSequence(start, space).toString());
                start = space + 1;
                space = StringsKt.indexOf(normalized, " ", start, false);
            } while (space != -1);
            parts.add(normalized.subSequence(start, normalized.length()).toString());
            words = parts;
        } else {
            words = CollectionsKt.listOf(normalized);
        }
        ArrayList<String> result = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String word : words) {
            // A word joins the current line only if the line, one space and the word total at most
            // 32. For example, a 13-character line plus a 19-character word gives 13+1+19=33, so
            // that word starts a new line.
            if (current.length() == 0) {
                current.append(word);
            } else if (current.length() + 1 + word.length() <= 32) {
                current.append(' ').append(word);
            } else {
                result.add(current.toString());
                current = new StringBuilder();
                current.append(word);
            }
            // Only the first word on a line can push it past 32, because joining beyond 32 is
            // refused above. A 70-character word becomes pieces of 32, 32 and 6, and the next word
            // starts a fresh line.
            if (current.length() > 32) {
                // a word longer than a line is cut into 32-character pieces
                for (int start = 0; start < current.length(); start += 32) {
                    result.add(current.substring(start, Math.min(start + 32, current.length())));
                }
                current = new StringBuilder();
            }
        }
        if (current.length() > 0) {
            result.add(current.toString());
        }
        // The list always has at least one entry, an empty string if nothing was collected.
        return result.isEmpty() ? CollectionsKt.listOf("") : result;
    }

    /**
     * Format dua kolom: label di kiri, nilai di kanan.
     * Jika label + nilai tidak muat dalam satu baris, pecah nilai ke baris
     * baru, rata kanan.
     */
    public static String keyValue(String label, String value) {
        String lbl = StringsKt.trim((CharSequence) label).toString();
        String val = StringsKt.trim((CharSequence) value).toString();
        StringBuilder sb = new StringBuilder();
        sb.append("");
        // Fits on one line when label and value together are at most 32 characters, with spaces
        // filling the gap. "Total" (5) and "15000" (5) are separated by 32-5-5=22 spaces.
        if (lbl.length() + val.length() <= 32) {
            int spaces = 32 - lbl.length() - val.length();
            String s = StringsKt.repeat(" ", spaces);
            sb.append(lbl).append(s).append(val).append('\n');
        } else {
            // Otherwise the label takes its own line, and each wrapped value line is padded on the
            // left so it ends at column 32. max(0, …) keeps the repeat count non-negative.
            sb.append(lbl).append('\n');
            Iterator<String> iterator = wrap(val).iterator();
            while (iterator.hasNext()) {
                String vl = iterator.next();
                String s = StringsKt.repeat(" ", Math.max(0, 32 - vl.length()));
                sb.append(s).append(vl).append('\n');
            }
        }
        return sb.toString();
    }

    /** Garis pemisah pada lebar 32 karakter. */
    public static String divider() {
        String s = StringsKt.repeat("=", 32);
        return "" + s + "";
    }

    /**
     * Seperti {@link #line(String)}; jika spaceWords aktif, setiap baris
     * mendapat awalan tambahan. Bit 2 pada defaultsMask membuat spaceWords
     * memakai nilai bawaan (false).
     */
    public static String centered(String body, boolean spaceWords, int defaultsMask) {
        // Only bit 2 of defaultsMask is read; other bits have no effect.
        if ((defaultsMask & 2) != 0) {
            spaceWords = false;
        }
        StringBuilder sb = new StringBuilder();
        for (String line : wrap(body)) {
            if (spaceWords) sb.append("");
            sb.append("").append(line).append('\n');
        }
        sb.append("");
        return sb.toString();
    }

    private static String replacePattern(String str, String what) {
        Pattern compiledPattern;

        // Each run of one or more whitespace characters becomes one copy of what. Because what is
        // a regex replacement string, a $ or backslash in it has special meaning.
        compiledPattern = Pattern.compile("\\s+");

        Pattern pattern = compiledPattern;
        Matcher matcher = pattern.matcher(str);
        String newStr = matcher.replaceAll(what);

        return newStr;
    }
}
