/*
 * Deletes every row id that the parsed path matches, one request at a time, and returns true once
 * the loop ends.
 */
package com.landavo.app.data

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Borra todas las filas que matchean el path (matchingIds).
 */
suspend fun restDelete(path: String): Boolean = withContext(Dispatchers.IO) {
    val parsed = AppwriteClient.parsePath(path)
    val ids = AppwriteClient.matchingIds(parsed)
    for (id in ids) {
        val req = AppwriteClient.base("${AppwriteClient.docsUrl(parsed.table)}/$id")
            .delete().build()
        try {
            AppwriteClient.execJson(req)
        } catch (e: Throwable) {
            // 404 ok (ya no existía)
            if (e is IOException && e.message?.contains("Appwrite 404") == true) continue
            // Any other failure ends the loop and propagates, and rows deleted before it stay
            // deleted.
            throw e
        }
    }
    true
}
