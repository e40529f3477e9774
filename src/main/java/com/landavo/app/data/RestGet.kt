/*
 * Parses a path and returns the rows that listFor finds for it.
 */
package com.landavo.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Lista de filas que corresponden al path.
 */
suspend fun restGet(path: String): List<JsonObject> = withContext(Dispatchers.IO) {
    AppwriteClient.listFor(AppwriteClient.parsePath(path))
}
