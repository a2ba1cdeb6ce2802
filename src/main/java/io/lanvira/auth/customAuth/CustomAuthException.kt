/*
 * Exception that carries only a message, returned inside failed custom-token login results.
 */
package io.lanvira.auth.customAuth

public class CustomAuthException(message: String) : Exception(message)
