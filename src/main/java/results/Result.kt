@file:JvmName("Result")

package results

// Java-callable forms of kotlin.Result's helpers, whose JVM names ("exceptionOrNull-impl",
// "box-impl") Java cannot spell. value is a raw result: a value or a kotlin.Result.Failure.

fun exceptionOrNull(value: Any?): Throwable? = kotlin.Result.success(value).exceptionOrNull()

fun box(value: Any?): Any = kotlin.Result.success(value)
