/*
 * Keeps a process-wide set of chat ids, held in memory only.
 */
package com.landavo.app

object AppLock {
    /** Chats individuales ya desbloqueados en la sesión actual. */
    val unlockedChats: MutableSet<String> = mutableSetOf()
}
