/*
 * Declares an empty class whose only member is an empty companion object.
 */
package akme

class Firebase {

    companion object
}
