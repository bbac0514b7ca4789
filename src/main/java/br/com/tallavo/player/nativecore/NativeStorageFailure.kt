/*
 * Exception for unusable private storage, optionally wrapping its cause.
 */
package br.com.tallavo.player.nativecore

internal class NativeStorageFailure(cause: Throwable? = null) : Exception("Private storage unavailable", cause)
