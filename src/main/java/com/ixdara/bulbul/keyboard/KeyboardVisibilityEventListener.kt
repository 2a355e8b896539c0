package com.ixdara.bulbul.keyboard

/**
 * Keyboard visibility event listener interface
 */
fun interface KeyboardVisibilityEventListener {
    /**
     * Called when the keyboard is opened or closed
     *
     * @param isOpen [Boolean] `true` if the keyboard is opened, `false` if the keyboard is closed
     */
    fun onVisibilityChanged(isOpen: Boolean)
}
