/*
 * Variant of the people-search comparator with the match test written inline; elements are cast to
 * Profile.
 */
package com.landavo.app.data

import java.util.Comparator
import kotlin.comparisons.compareValues

// Ranks profiles whose folded username equals [tUser] before all others.
internal class ExactUsernameFirstInlineComparator<T>(private val tUser: String) : Comparator<T> {
    /**
     * tUser is compared unchanged, so only a value already in folded form can match; two
     * non-matching profiles return zero.
     */
    override fun compare(a: T, b: T): Int = // exact username first
        compareValues(
            AppwriteClient.foldUser((b as Profile).username) == tUser,
            AppwriteClient.foldUser((a as Profile).username) == tUser,
        )
}
