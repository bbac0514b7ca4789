package br.com.tallavo.player.nativecore

import java.io.IOException

/**
 * A request failed on the connection itself; cause keeps the I/O error (timeout, TLS, refused).
 */
class TransportFailure(cause: IOException) : Exception("TG09 connection failed", cause)
