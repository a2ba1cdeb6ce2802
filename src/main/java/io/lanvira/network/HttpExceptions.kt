package io.lanvira.network

/** Any non-success HTTP response (3xx, 4xx, 5xx) raised by the client while expectSuccess is on. */
internal typealias HttpExceptions = io.ktor.client.plugins.ResponseException
