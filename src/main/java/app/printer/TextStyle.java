/*
 * Enumerates three text styles: DOUBLE, DOUBLE_HEIGHT and BOLD.
 */
package app.printer;

public enum TextStyle {
    DOUBLE,
    DOUBLE_HEIGHT,
    BOLD
}
