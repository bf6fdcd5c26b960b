package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import net.calnorix.geny.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Issue 10: the activation form refuses a malformed code or WhatsApp number with its own texts. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
    /** Fills the form of showActivation, taps Activate and waits for ActivationUpdater. */
    private static EditText[] submit(MainActivity activity, String code, String number) throws Exception {
        activity.showActivation();
        ShadowLooper.idleMainLooper();
        StyledDialog dialog = (StyledDialog) ShadowDialog.getLatestDialog();
        EditText[] fields = new EditText[2];
        findFields(dialog.body, fields, 0);
        fields[0].setText(code);
        fields[1].setText(number);
        dialog.positiveButton.performClick();
        for (int i = 0; i < 100 && !dialog.positiveButton.isEnabled(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return fields;
    }

    private static int findFields(android.view.View view, EditText[] out, int found) {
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
        EditText[] fields = submit(activity, "GENY-not-a-link", "");
        assertEquals("Check your code and your Internet access.", String.valueOf(fields[0].getError()));
        assertTrue(fields[0].isEnabled());
        fields = submit(activity, "GENY-not-a-link", "12");
        assertEquals(MainActivity.describeError("12"), String.valueOf(fields[1].getError()));
        assertTrue(!DeviceAuth.isActivated(activity));
    }
}
