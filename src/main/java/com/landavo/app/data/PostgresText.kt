/*
 * Keeps newline and tab as the only control characters; for example "a\r\nb" becomes "a\n\nb". DEL
 * (127) is not below 32, so it is kept.
 */
package com.landavo.app.data

/**
 * Reemplaza '\r' por '\n' y los demás caracteres de control (salvo '\n' y '\t')
 * por '·'.
 */
public fun String.sanitizeForPostgresText(): String = buildString(length) {
    for (ch in this@sanitizeForPostgresText) {
        when {
            ch == '\r' -> append('\n')
            ch == '\n' || ch == '\t' -> append(ch)
            ch.code < 32 -> append('·')
            else -> append(ch)
        }
    }
}
