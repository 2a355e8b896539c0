/*
 * Declares a file-private ratio constant, 0.15, in the keyboard package.
 */
package com.ixdara.bulbul.keyboard

private const val KEYBOARD_MIN_HEIGHT_RATIO = 0.15
