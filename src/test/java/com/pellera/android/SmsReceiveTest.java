package com.pellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

import com.android.internal.telephony.GsmAlphabet;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** J51: the app as the default SMS app receives an SMS. */
public class SmsReceiveTest extends AppTest {

    /** An SMS-DELIVER TPDU (3GPP TS 23.040) from an international number, GSM 7-bit text, preceded by an empty SMSC address. */
    static byte[] deliverPdu(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                 // no SMSC address
        pdu.write(0x04);                 // SMS-DELIVER, no more messages to send
        String digits = from.replace("+", "");
        pdu.write(digits.length());      // originating address: its digits, international, swapped semi-octets
        pdu.write(0x91);
        pdu.writeBytes(semiOctets(digits.length() % 2 == 0 ? digits : digits + "F"));
        pdu.write(0x00);                 // protocol identifier
        pdu.write(0x00);                 // data coding: GSM 7-bit default alphabet
        pdu.writeBytes(semiOctets("2505141230000")); // service centre time stamp 25-05-14 12:30:00, GMT+0
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text)); // user data length in septets, then the packed septets
        return pdu.toByteArray();
    }

    private static byte[] semiOctets(String digits) {
        if (digits.length() % 2 != 0) digits += "0";
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (Character.digit(digits.charAt(2 * i + 1), 16) << 4 | Character.digit(digits.charAt(2 * i), 16));
        }
        return out;
    }

    @Test
    public void deliveredSmsIsStoredAndNotified() throws Exception {
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu("+420601234567", "See you at eight")}).putExtra("format", "3gpp");
        app().sendBroadcast(deliver);
        waitFor(() -> shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().size() == 1);
        Notification n = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("+420601234567", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("See you at eight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"address", "body"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("+420601234567", c.getString(0));
            assertEquals("See you at eight", c.getString(1));
        }
    }
}
