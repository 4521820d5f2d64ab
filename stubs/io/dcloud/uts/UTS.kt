// Stand-in for the uni-app runtime's UTS library: its Map, console and the Number operations that
// UTS code compiles to, doing the arithmetic on any Number.
package io.dcloud.uts

import android.util.Log

open class Map<K, V> : LinkedHashMap<K, V>() {
    fun set(key: K, value: V) {
        put(key, value)
    }
}

object console {
    fun log(vararg messages: Any?) {
        Log.i("console", messages.joinToString(" "))
    }
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun Number.numberEquals(other: Number): Boolean = toDouble() == other.toDouble()

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

fun Number.toString(radix: Int): String {
    val value = toDouble()
    return if (value % 1.0 == 0.0) java.lang.Long.toString(toLong(), radix) else value.toString()
}
