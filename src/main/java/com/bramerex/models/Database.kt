/*
 * Marker interface with no members, used only to tag types.
 */
package com.bramerex.models

interface Database
