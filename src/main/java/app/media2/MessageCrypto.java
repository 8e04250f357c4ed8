package app.media2;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens the push messages: {@code cipher_data} with the app's {@code cipher_key}, and the end-to-end
 * text with the chat's round key. Both are Base64 of AES/ECB/PKCS5Padding over a UTF-8 JSON object,
 * the key being the 32 characters' UTF-8 bytes (AES-256).
 */
public final class MessageCrypto {

    private MessageCrypto() {
    }

    /** The push's {@code cipher_data} as a map, or null when it does not open. */
    public static Map<String, Object> decrypt(String key, String cipherText) {
        return decryptData(key, cipherText);
    }

    /** End-to-end data opened with a round key, as a map (numbers as Double), or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> decryptData(String key, String data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] json = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
            return new Gson().fromJson(new String(json, StandardCharsets.UTF_8), Map.class);
        } catch (Exception e) {
            return null;
        }
    }
}
