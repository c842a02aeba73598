/*
 * A sealed result holding either a success value or an Exception, whose toString names which case
 * applies.
 */
package com.pellera.android.app

sealed class Result<out T> {
    data class Success<out T>(val data : T) : Result<T>()
    data class Error(val exception : Exception) : Result<Nothing>()

    override fun toString(): String {
        return when (this) {
            is Success<*> -> "Success[data=$data]"
            is Error -> "Error[exception=$exception]"
        }
    }
}
