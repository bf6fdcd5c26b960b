package app.ui;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;

/** EC key-agreement key in the Android Keystore (API 31+). */
public abstract class ProfileKeys {
    public static final byte[] profileTag = "geny/profile/v1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Replaces the keystore key and returns its Base64 public key, or null when unsupported or on failure.
     */
    public static String createAgreementKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            try {
                // The old key is deleted before the SDK check, so below API 31 any existing key is
                // removed and null is returned. A failed deletion is ignored.
                keyStore.deleteEntry("geny.profile.agree");
            } catch (Exception ignored) {
            }
            if (Build.VERSION.SDK_INT < 31) {
                return null;
            }
            // 64: key agreement purpose
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("geny.profile.agree", 64)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).build();
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            generator.initialize(spec);
            // getEncoded() yields the X.509 SubjectPublicKeyInfo form, Base64-encoded without line
            // breaks.
            return Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
