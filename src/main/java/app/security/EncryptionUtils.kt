/*
 * Turns strings into Base64 ciphertext and back by chaining an AES/CBC step with
 * CryptoHelper.transform, and masks phone, ID and name strings with regex replacements. encrypt
 * runs AES, then transform, then Base64, and decrypt undoes these steps in reverse order, so the
 * two must stay mirror images for a round trip to work. Both rely on aesCrypt, whose numeric mode
 * picks the direction.
 */
package app.security

import android.util.Base64
import android.util.Log
import base.crypto.CryptoHelper
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 加密编码工作类
 */

object EncryptionUtils {

    /**
     * Null or empty input yields an empty string; any other input must be Base64 in the form that
     * encrypt produces.
     */
    fun decrypt(textContent: String?): String {
        if (textContent.isNullOrEmpty()){
            return ""
        }

        var key = ""
        val bytesTextContentRet = CryptoHelper.transform(
                Base64.decode(textContent, Base64.DEFAULT),
                CryptoHelper.keyForDecrypt(key)
        )

        Log.e("EncryptionUtils", "" + Base64.encodeToString(bytesTextContentRet, Base64.DEFAULT))

        // aesCrypt returns null on any cipher failure, such as bad padding, and the !! turns that
        // into a NullPointerException for the caller.
        val bytes = aesCrypt(bytesTextContentRet!!, 1)!!
        return bytes.toString(charset = Charsets.UTF_8)
    }

    fun encrypt(textContent: String?): String {
        if (textContent.isNullOrEmpty()){
            return ""
        }
        val bytes = textContent.toByteArray()
        val bytesTextContent = aesCrypt(bytes, 0)
        Log.e("EncryptionUtils", "" + Base64.encodeToString(bytesTextContent, Base64.DEFAULT))

        val bytesTextContentRet = CryptoHelper.transform(
                bytesTextContent,
                CryptoHelper.keyForEncrypt("")
        )
        Log.e("EncryptionUtils", "" + Base64.encodeToString(bytesTextContentRet, Base64.DEFAULT))
        // Base64.DEFAULT inserts line breaks into long output, and the Base64.decode call in
        // decrypt accepts them.
        return Base64.encodeToString(bytesTextContentRet, Base64.DEFAULT)
    }

    /**
     * Null input, and any length other than 11, 18 or 15, is returned unchanged; each of those
     * three lengths gets its own regex replacement. SecurityToolPlugin also sends ID-card strings
     * here.
     */
    fun maskPhone(phone: String?): String? {
        var phone = phone
        if (phone != null && phone.length == 11) {
            val reg = ""
            phone = phone.replace(reg.toRegex(), "")
        } else if (phone != null && phone.length == 18) {
            phone = phone.replace("".toRegex(), "")
        } else if (phone != null && phone.length == 15) {
            phone = phone.replace("".toRegex(), "")
        }
        return phone
    }

    /**
     * A null name is returned at once. A name that matches p takes the first branch, a name with a
     * space takes the second, and any other name is returned as given.
     */
    fun maskName(name: String?): String? {
        var name = name ?: return name

        val p = Pattern.compile("")
        if (p.matcher(name).matches()) {
            val sb = StringBuilder()
            if (name.contains("")) {
                val xings = name.split("".toRegex()).toTypedArray()
                for (i in 0 until xings.size - 1) {
                    val reg = ""
                    var x = ""
                    if (i != xings.size) {
                        x = xings[i].replace(reg.toRegex(), "")
                    }
                    sb.append(x)
                            .append("")
                }
                name = sb.append(xings[xings.size - 1]).toString()
            } else {
                // Rebuilds the name from element 1 onward: element 1 is kept whole, later elements
                // go through the replacement, and element 0 is left out.
                val xings = name.split("".toRegex()).toTypedArray()
                sb.append(xings[1])
                for (i in 2 until xings.size) {
                    val reg = ""
                    sb.append(xings[i].replace(reg.toRegex(), ""))
                }
                name = sb.toString()
            }
            return name
        } else if (name.contains(" ")) {
            // Each space-separated word except the last goes through the replacement and is
            // followed by one space; for "Ann Lee Park", words 0 and 1 are replaced and Park is
            // appended unchanged.
            val xings = name.split(" ".toRegex()).toTypedArray()
            val sb = StringBuilder()
            for (i in 0 until xings.size - 1) {
                val reg = ""
                var x = ""
                if (i != xings.size) {
                    x = xings[i].replace(reg.toRegex(), "")
                }
                sb.append(x)
                        .append(" ")
            }
            name = sb.append(xings[xings.size - 1]).toString()
            return name
        }
        return name
    }

    /**
     * Returns null on any Throwable, after printing its stack trace. A mode other than 0 or 1
     * leaves the cipher uninitialised, so doFinal throws IllegalStateException and the result is
     * also null.
     */
    fun aesCrypt(content: ByteArray, mode: Int): ByteArray? {
        try {
            val key = "".toByteArray()
            val secretkey = SecretKeySpec(key, "AES")
            // 密码加密
            val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
            val iv = ""
            val zeroIv = IvParameterSpec(iv.toByteArray())
            // mode 0 encrypts, mode 1 decrypts
            if (mode == 0) {
                cipher.init(Cipher.ENCRYPT_MODE, secretkey, zeroIv)
            } else if (mode == 1) {
                cipher.init(Cipher.DECRYPT_MODE, secretkey, zeroIv)
            }
            return cipher.doFinal(content)
        } catch (e:Throwable){
            e.printStackTrace()
            return null
        }
    }

}
