package com.selrofen.bugreporter

/**
 * How serious a reported problem is.
 */
enum class Severity {
    INFO,
    WARNING,
    ERROR,
    FATAL
}
