/*
 * Exception that pairs a numeric status code with its message.
 */
package com.melnorel.tv

class LfxAccountError(val status: Int, message: String) : Exception(message)
