package com.bramerex.billing

import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks that a purchase was signed by Google Play: the purchase JSON must carry a SHA1withRSA
 * signature made with the private key whose public half is the app's Base64 Play key.
 */
object Security {

    private const val keyAlgorithm = "RSA"

    private const val signatureAlgorithm = "SHA1withRSA"

    /**
     * False when any part is empty or the signature does not match. A key that is not a Base64
     * X.509 RSA public key throws IOException.
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (base64PublicKey.isEmpty() || signedData.isEmpty() || signature.isEmpty()) return false
        return verify(publicKey(base64PublicKey), signedData, signature)
    }

    private fun publicKey(base64PublicKey: String): PublicKey =
        try {
            val keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT)
            KeyFactory.getInstance(keyAlgorithm).generatePublic(X509EncodedKeySpec(keyBytes))
        } catch (e: IllegalArgumentException) {
            throw IOException("Public key is not Base64", e)
        } catch (e: GeneralSecurityException) {
            throw IOException("Public key is not an RSA public key", e)
        }

    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }
        return try {
            Signature.getInstance(signatureAlgorithm).run {
                initVerify(publicKey)
                update(signedData.toByteArray())
                verify(signatureBytes)
            }
        } catch (e: GeneralSecurityException) {
            false
        }
    }
}
