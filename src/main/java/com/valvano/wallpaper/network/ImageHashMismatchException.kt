/*
 * Signals that a downloaded image's SHA-256 differs from the expected value.
 */
package com.valvano.wallpaper.network

class ImageHashMismatchException(message: String) : Exception(message)
