package com.selrofen.util

/**
 * Marks code that test coverage reports leave out (JaCoCo skips annotations whose name contains
 * "Generated").
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class ExcludeFromJacocoGeneratedReport
