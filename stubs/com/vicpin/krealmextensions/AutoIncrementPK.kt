// Stand-in for krealmextensions' @AutoIncrementPK (not served by any registry): on a model class,
// makes save() give a null primary key the next free number. isAutoIncrementPK() reads it.
package com.vicpin.krealmextensions

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class AutoIncrementPK
