package akme

class Akme {

    /**
     * The empty companion gives a receiver for extension members called as Akme.name(), like
     * Akme.upperOrEqualToLollipop() or Akme.logException(e).
     */
    companion object
}
