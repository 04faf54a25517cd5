package akme

/**
 * Domain errors raised by the services. Callers tell them apart with is checks and read only the
 * message.
 */
sealed class AkmeException(message: String) : Throwable(message) {

    class RepositoryException(message: String) : AkmeException(message)

    class ContextException(message: String) : AkmeException(message)

    class AlbumException(message: String) : AkmeException(message)

    class BillingException(message: String) : AkmeException(message)

    class ApiException(message: String) : AkmeException(message)

    class AppsException(message: String) : AkmeException(message)

    class JsonException(message: String) : AkmeException(message)

    class AndroidServiceException(message: String) : AkmeException(message)

    class RedeemedCodeException(message: String) : AkmeException(message)
}
