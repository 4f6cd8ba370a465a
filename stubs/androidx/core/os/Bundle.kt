/*
 * Stand-in for androidx.core's bundleOf, which no registry reached here serves: the String and
 * null values the module passes, put into an android.os.Bundle.
 */
package androidx.core.os

import android.os.Bundle

fun bundleOf(vararg pairs: Pair<String, String?>): Bundle =
    Bundle(pairs.size).apply { pairs.forEach { (key, value) -> putString(key, value) } }
