/*
 * Drives the Feedback screen against a local GreenMail SMTP server. The server's address and port
 * are stored in the "smtpHost" and "smtpPort" preferences, and two cameras are saved in
 * "cameraList" for the mail to list. Tests fill the name, address and text fields and press
 * confirm. They then wait for the result dialog and inspect the received mail or the shown
 * failure. The send button counts as active only when its background is the blue drawable.
 */
package com.melrozo.xjzshou.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.melrozo.xjzshou.R;
import com.melrozo.xjzshou.TestSupport;
import com.valterix.tools.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Port 0 is given here, and the real port is read after start.
     */
    private final GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
            .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());// takes the app's login
    private Feedback feedback;

    @Before
    public void setUp() {
        greenMail.start();
        SPUtil.putString(app, "smtpHost", "127.0.0.1", "atli");
        SPUtil.putString(app, "smtpPort", "" + greenMail.getSmtp().getPort(), "atli");
        // commit writes synchronously, so the list is stored before the activity reads it.
        app.getSharedPreferences("cameraList", 0).edit().putString("javaBean",
                "[{\"wifiSsid\":\"aTLi-one\",\"version\":\"2.1.0\"},{\"wifiSsid\":\"aTLi-two\",\"version\":\"1.9.3\"}]").commit();
        feedback = Robolectric.buildActivity(Feedback.class).setup().visible().get();
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private void type(int id, String text) {
        ((EditText) feedback.findViewById(id)).setText(text);
    }

    private boolean active() {
        // Activity is judged by the resource the button's background was created from.
        return shadowOf(feedback.findViewById(R.id.button_confirm).getBackground()).getCreatedFromResId() == R.drawable.button_bg_blue;
    }

    private Dialog sendAndWaitForResult() {
        feedback.findViewById(R.id.button_confirm).performClick();
        // The toast appears on the click; sending finishes later, so the dialog is polled for.
        assertEquals("Submitting...", ShadowToast.getTextOfLatestToast());
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void tapText(View root, String text) {
        // Only touchable views are searched, and a missing text fails with an AssertionError.
        for (View view : root.getTouchables()) {
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void feedbackIsMailedWithNameAddressTextPhoneVersionAndCamerasThenTheScreenCloses() throws Exception {
        type(R.id.name, "Ann");
        type(R.id.address, "ann@example.org");
        type(R.id.content, "The app is fine");
        Dialog result = sendAndWaitForResult();

        MimeMessage mail = greenMail.getReceivedMessages()[0];
        // The subject and body name the phone as brand and model joined by a comma.
        String phone = Build.BRAND + "," + Build.MODEL;
        assertEquals("From \"Ann< ann@example.org >\" " + phone, mail.getSubject());
        // Cameras appear as (SSID:version) pairs in saved order, separated by commas.
        assertEquals("Name: Ann\nEmail: ann@example.org\n\nDescription:\nThe app is fine\n\n\nDevice:\n" + phone + ";Android"
                        + Build.VERSION.RELEASE + "\n\nAppVersion:\n1.0.0\n\nCamera:\n(aTLi-one:2.1.0),(aTLi-two:1.9.3)",
                GreenMailUtil.getBody(mail).replace("\r\n", "\n"));
        assertEquals("support@mail.example", mail.getAllRecipients()[0].toString());
        assertTrue(TestSupport.texts(result.getWindow().getDecorView()).contains("Submission successful"));
        tapText(result.getWindow().getDecorView(), "OK");
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void sendIsActiveOnlyWithNameValidAddressAndTextAndABadAddressShowsItsError() {
        EditText address = feedback.findViewById(R.id.address);
        type(R.id.content, "Hello there");
        // The counter shows typed characters out of 3000; "Hello there" has 11.
        assertEquals("11/3000", ((TextView) feedback.findViewById(R.id.chars_count)).getText().toString());
        type(R.id.address, "ann@example");
        address.requestFocus();
        feedback.findViewById(R.id.name).requestFocus();// leaving the address checks it
        assertEquals(View.VISIBLE, feedback.findViewById(R.id.address_error).getVisibility());
        type(R.id.name, "Ann");
        assertFalse(active());
        feedback.findViewById(R.id.button_confirm).performClick();
        // With the button inactive, a click sends nothing, so no toast appears.
        assertNull(ShadowToast.getLatestToast());

        type(R.id.address, "ann@example.org");
        // A valid address hides the error as INVISIBLE, and the button turns active.
        assertEquals(View.INVISIBLE, feedback.findViewById(R.id.address_error).getVisibility());
        assertTrue(active());
        type(R.id.name, "");
        assertFalse(active());
    }

    @Test
    public void aServerThatIsDownShowsTheFailureWithItsReasonAndTheScreenStays() {
        // With the server stopped before sending, the connection fails.
        greenMail.stop();
        type(R.id.name, "Ann");
        type(R.id.address, "ann@example.org");
        type(R.id.content, "Hello");
        Dialog result = sendAndWaitForResult();

        String shown = String.join("\n", TestSupport.texts(result.getWindow().getDecorView()));
        // The dialog shows "Submission failed" and then the exception's class and message.
        assertTrue(shown, shown.startsWith("Submission failed\ncom.sun.mail.util.MailConnectException: Couldn't connect to host, port: 127.0.0.1"));
        tapText(result.getWindow().getDecorView(), "OK");
        assertFalse(feedback.isFinishing());
        // The screen stays open with the button active, so feedback can be sent again.
        assertTrue(active());
    }
}
