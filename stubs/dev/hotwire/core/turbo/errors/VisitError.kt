// Hotwire Native stand-in (not served here): the errors of a visit.
package dev.hotwire.core.turbo.errors

sealed interface VisitError

sealed interface WebError : VisitError {
    data object Timeout : WebError
    data class Other(val errorCode: Int, val description: String?) : WebError
}
