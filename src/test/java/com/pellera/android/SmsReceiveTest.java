/*
 * Feeds the app SMS-DELIVER broadcasts, as the system does for the default SMS app. It then checks
 * the notification, the inbox row and the server backup, and that the other default-SMS components
 * resolve and behave. deliverPdu builds each raw PDU byte by byte, and semiOctets packs its digit
 * fields as swapped nibbles. Both multipart delivery and single delivery put the PDUs in the
 * intent's "pdus" extra with "format" set to "3gpp".
 */
package com.pellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.GsmAlphabet;
import com.pellera.android.api.sms.ComposeSmsActivity;
import com.pellera.android.api.sms.HeadlessSmsSendService;
import com.pellera.android.app.activity.MainActivity;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The app as the default SMS app receives an SMS. */
public class SmsReceiveTest extends AppTest {

    /** An SMS-DELIVER TPDU (3GPP TS 23.040) from an international number, GSM 7-bit text, preceded by an empty SMSC address. */
    static byte[] deliverPdu(String from, String text) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                 // no SMSC address
        pdu.write(0x04);                 // SMS-DELIVER, no more messages to send
        // The length byte counts the address digits without the "+", not the bytes that follow.
        String digits = from.replace("+", "");
        pdu.write(digits.length());      // originating address: its digits, international, swapped semi-octets
        pdu.write(0x91);
        // An odd digit count gets an "F" filler, so "123" becomes bytes 0x21 and 0xF3.
        pdu.writeBytes(semiOctets(digits.length() % 2 == 0 ? digits : digits + "F"));
        pdu.write(0x00);                 // protocol identifier
        pdu.write(0x00);                 // data coding: GSM 7-bit default alphabet
        pdu.writeBytes(semiOctets("2505141230000")); // service centre time stamp 25-05-14 12:30:00, GMT+0
        pdu.writeBytes(GsmAlphabet.stringToGsm7BitPacked(text)); // user data length in septets, then the packed septets
        return pdu.toByteArray();
    }

    /**
     * Each pair of digits becomes one byte with the second digit in the high nibble: "4206" gives
     * 0x24 and 0x60.
     */
    private static byte[] semiOctets(String digits) {
        // An odd-length string gets a trailing "0", so the 13-digit time stamp fills 7 bytes.
        if (digits.length() % 2 != 0) digits += "0";
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit with radix 16 turns the "F" filler into 15.
            out[i] = (byte) (Character.digit(digits.charAt(2 * i + 1), 16) << 4 | Character.digit(digits.charAt(2 * i), 16));
        }
        return out;
    }

    @Test
    public void deliveredSmsIsStoredNotifiedAndBackedUp() throws Exception {
        // setUpAndSync from BackgroundTest returns the user, so the count taken next is the
        // server's count before the delivery.
        String user = BackgroundTest.setUpAndSync();
        int before = server.smsCount(user);
        // The PDUs go as an array of byte arrays under "pdus", with "format" naming the 3GPP
        // encoding they use.
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{deliverPdu("+420601234567", "See you at eight")}).putExtra("format", "3gpp");
        app().sendBroadcast(deliver);
        Notification n = BackgroundTest.notification("+420601234567");
        assertEquals("See you at eight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"address", "body", "date"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("+420601234567", c.getString(0));
            assertEquals("See you at eight", c.getString(1));
            // The stored date is the epoch milliseconds of the PDU's service centre time stamp,
            // not the time of receipt.
            assertEquals("the centre's time stamp", 1747225800000L, c.getLong(2));
        }
        BackgroundTest.syncNow();
        // The next sync adds exactly one message to the server.
        assertEquals(before + 1, server.smsCount(user));
    }

    @Test
    public void smsInTwoPartsIsStoredAndNotifiedAsOne() throws Exception {
        // Two complete PDUs from the same sender arrive in one broadcast with no concatenation
        // header, and the app joins their bodies in order: "See you " plus "at eight".
        app().sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{deliverPdu("+420601234567", "See you "), deliverPdu("+420601234567", "at eight")}));
        Notification n = BackgroundTest.notification("+420601234567");
        assertEquals("See you at eight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        try (Cursor c = app().getContentResolver().query(Uri.parse("content://sms/inbox"), new String[]{"body"}, null, null, null)) {
            // Only one inbox row is written for both parts.
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("See you at eight", c.getString(0));
        }
    }

    @Test
    public void defaultSmsComponentsDoWhatTheirCodeSays() {
        Intent compose = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+420601234567"));
        // An SMSTO intent resolves to ComposeSmsActivity, which hands over to MainActivity once it
        // is set up.
        assertEquals(ComposeSmsActivity.class.getName(), app().getPackageManager().resolveActivity(compose, 0).activityInfo.name);
        ComposeSmsActivity activity = Robolectric.buildActivity(ComposeSmsActivity.class, compose).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Intent respond = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+420601234567"));
        assertEquals(HeadlessSmsSendService.class.getName(), app().getPackageManager().resolveService(respond, 0).serviceInfo.name);
        // The headless send service resolves for respond-via-message and returns no binder.
        assertNull(Robolectric.buildService(HeadlessSmsSendService.class, respond).create().get().onBind(respond));

        Intent mms = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message");
        assertTrue(shadowOf(app()).hasReceiverForIntent(mms));
        // The MMS push has no assertion after it, so this only shows the registered receiver takes
        // it without throwing.
        app().sendBroadcast(mms);
    }
}
