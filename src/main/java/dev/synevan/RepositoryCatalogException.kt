/*
 * Carries a code string, which is also used as the exception message.
 */
package dev.synevan

class RepositoryCatalogException(val code: String) : IllegalStateException(code)
