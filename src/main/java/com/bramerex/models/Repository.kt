/*
 * Empty marker interface; implementers take on no required members.
 */
package com.bramerex.models

interface Repository
