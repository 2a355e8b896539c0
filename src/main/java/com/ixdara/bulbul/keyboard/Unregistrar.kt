package com.ixdara.bulbul.keyboard

/**
 * To unregister a keyboard visibility listener call [unregister] method of this interface
 */
fun interface Unregistrar {
    /**
     * Unregisters keyboard visibility listener
     */
    fun unregister()
}
