/*
 * Closed set of singleton gallery failure kinds: empty, missing permission and unknown.
 */
package com.bramerex.models

sealed class GalleryError {
    object EmptyError : GalleryError()
    object MissingPermissionError : GalleryError()
    object UnknownError : GalleryError()
}
