/*
 * Builds Authorization header values signed with HMAC-SHA1 over the API key and the current time
 * in seconds.
 */
package com.ixmelor.sdk;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {

    public static final String TAG = RequestSigner.class.getSimpleName();

    public static String getSessionInitAuth() {
        return buildAuthHeader("YOUR_SESSION_API_KEY", "YOUR_SESSION_API_SECRET");
    }

    public static String getStatsAuth() {
        return buildAuthHeader("YOUR_STATS_API_KEY", "YOUR_STATS_API_SECRET");
    }

    private static String buildAuthHeader(String key, String secret) {
        long now = System.currentTimeMillis()/1000;

        String signature = "";
        try {
            String data = key + ":" + now;

            // The signed data is "key:now"; Base64 with NO_WRAP keeps the signature on one line
            // for the header.
            SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(data.getBytes());
            signature = new String(Base64.encode(rawHmac, Base64.NO_WRAP));

        } catch (NoSuchAlgorithmException e) {
            // An empty string is returned instead of a header when HMAC-SHA1 is unavailable or the
            // key is rejected.
            return "";
        } catch (InvalidKeyException e) {
            return "";
        }
        // The format is "IXMELOR key:signature:now", e.g. key k at second 1000 gives "IXMELOR
        // k:<sig>:1000".
        return "IXMELOR " + key + ":" + signature + ":" + now;
    }
}
