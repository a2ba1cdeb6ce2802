package io.lanvira.network

/** The device was offline, so the request was not sent. */
object NoNetworkException : Exception("No network connection")
