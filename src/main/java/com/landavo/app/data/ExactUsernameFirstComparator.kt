/*
 * People-search comparator; every element is cast to Profile, so other types throw
 * ClassCastException.
 */
package com.landavo.app.data

import java.util.Comparator
import kotlin.comparisons.compareValues

// Ranks profiles whose folded username equals [tUser] before all others.
internal class ExactUsernameFirstComparator<T>(private val tUser: String) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        fun Profile.match() = AppwriteClient.foldUser(username) == tUser // exact username first
        // Booleans order false before true, so passing (b, a) puts matches first: a matching and b
        // not gives compareValues(false, true) < 0.
        return compareValues((b as Profile).match(), (a as Profile).match())
    }
}
