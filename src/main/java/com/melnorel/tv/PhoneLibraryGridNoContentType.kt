/*
 * Content-type function that ignores its input and always returns null.
 */
package com.melnorel.tv

object PhoneLibraryGridNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
