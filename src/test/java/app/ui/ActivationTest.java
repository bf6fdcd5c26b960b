/*
 * Drives the activation dialog through Robolectric and checks the error texts set on its two
 * fields. submit opens the dialog, fills the code and number fields, clicks Activate and polls
 * until the button is enabled again. The tests then read the fields' errors and the activation
 * state. TunnelHelper.useEnglish is static and shared, so tearDown resets it after every test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import net.calnorix.geny.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import wireguard.WireGuardStandIn;

/** The activation form refuses a malformed code or WhatsApp number with its own texts. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Restored after each test so later classes are not left with English texts.
        TunnelHelper.useEnglish = false;
    }
    /** Fills the form of showActivation, taps Activate and waits for ActivationUpdater. */
    private static EditText[] submit(MainActivity activity, String code, String number) throws Exception {
        // Each call opens a fresh dialog, so a second submit in the same test reads the newest one
        // via getLatestDialog.
        activity.showActivation();
        ShadowLooper.idleMainLooper();
        StyledDialog dialog = (StyledDialog) ShadowDialog.getLatestDialog();
        EditText[] fields = new EditText[2];
        findFields(dialog.body, fields, 0);
        fields[0].setText(code);
        fields[1].setText(number);
        dialog.positiveButton.performClick();
        // The button stays disabled while the submission runs; 600 rounds of 50 ms bound the wait
        // at about 30 s, and a button that never re-enables just ends the loop.
        for (int i = 0; i < 600 && !dialog.positiveButton.isEnabled(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return fields;
    }

    /**
     * Depth-first walk in child order that fills out with the first EditTexts found and returns
     * how many are stored; in this form the first is the code field, the second the number field.
     */
    private static int findFields(android.view.View view, EditText[] out, int found) {
        // Extra EditTexts past out.length are ignored rather than overflowing the array.
        if (view instanceof EditText && found < out.length) out[found++] = (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found = findFields(group.getChildAt(i), out, found);
        }
        return found;
    }

    @Test
    public void malformedCodeAndNumberAreRefused() throws Exception {
        TunnelHelper.useEnglish = true;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TunnelHelper.useEnglish = true;
        // An empty number with a malformed code puts the error on the code field, and the field is
        // enabled again afterwards.
        EditText[] fields = submit(activity, "GENY-not-a-link", "");
        assertEquals("Check your code and your Internet access.", String.valueOf(fields[0].getError()));
        assertTrue(fields[0].isEnabled());
        // With a number of only two digits, the error moves to the number field and must match
        // describeError for that input.
        fields = submit(activity, "GENY-not-a-link", "12");
        assertEquals(MainActivity.describeError("12"), String.valueOf(fields[1].getError()));
        assertTrue(!DeviceAuth.isActivated(activity));
    }

    @Test
    public void wellFormedCodeIsSentAndALinkEndsInTheCodesOwnError() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TunnelHelper.useEnglish = true;
        // Software keys (DeviceAuth's keys.bin form: Robolectric has no AndroidKeyStore) and the
        // WireGuard keygen stand-in in nativeLibraryDir.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // DeviceAuth's keys.bin form needs a P-256 key pair plus 32 random bytes under box.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair keys = generator.generateKeyPair();
        byte[] box = new byte[32];
        new SecureRandom().nextBytes(box);
        // Written into the no-backup directory before submit, so DeviceAuth finds the keys on the
        // first attempt.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getNoBackupFilesDir(), "keys.bin"))) {
            out.write(new JSONObject()
                    .put("sign", Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP))
                    .put("public", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP))
                    .put("box", Base64.encodeToString(box, Base64.NO_WRAP)).toString().getBytes("UTF-8"));
        }
        activity.getApplicationInfo().nativeLibraryDir = tmp.newFolder("lib").getAbsolutePath();
        WireGuardStandIn.install(new File(activity.getApplicationInfo().nativeLibraryDir));
        // The code pattern is blanked in ActivationCode, so only an empty code is well-formed: it
        // goes as far as the enrolment (the tunnel key is made and kept for a retry) and ends in
        // the code's own error for the hidden server.
        EditText[] fields = submit(activity, " ", "");
        // The empty code passes the format check, yet still ends in the generic code error.
        assertEquals("Check your code and your Internet access.", String.valueOf(fields[0].getError()));
        assertTrue(new DeviceAuth(activity).readAccess().has("public_key"));
        assertFalse(DeviceAuth.isActivated(activity));
        // An activation link meets the hidden host and ends in ActivateTask's own catch.
        fields = submit(activity, "https://example.org/activate#code=GENY-0123456789abcdef0123456789abcdef", "");
        // Only the prefix is checked, since the rest of the text depends on the failure met.
        assertTrue(String.valueOf(fields[0].getError()).startsWith("Activation error ("));
        assertTrue(fields[0].isEnabled());
    }
}
