/*
 * Receives delivered SMS broadcasts and stores each one as a received Sms through SmsSyncAdapter,
 * then shows a notification. getMessagesFromIntent decodes the PDU extra for onReceive, which
 * joins the part bodies into one text. The prefix helpers cut a short code out of a body that
 * contains one of two fixed prefixes. Any exception or out-of-memory error during receipt is
 * logged, and the message is then dropped.
 */
package com.pellera.android.api.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;
import android.util.Log;

import com.pellera.android.app.Sms;
import com.pellera.android.toolkit.Notifications;
import com.pellera.android.toolkit.Tools;

public class SmsReceiver extends BroadcastReceiver {
    /**
     * onReceive handles only this action; broadcasts with any other action pass through without
     * effect.
     */
    private static final String ACTION_SMS_DELIVER = "android.provider.Telephony.SMS_DELIVER";

	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	private static final String SMS_AUTH_PREFIX_PARTNERS = "Verifikacni kod PelleRa: ";
	private static final String SMS_AUTH_PREFIX_SPECIAL = "Overovaci kod PelleRa: ";

	public static SmsMessage[] getMessagesFromIntent(Intent intent) {
        // A missing pdus extra leaves messages null, so the length read below throws; onReceive
        // catches and logs that.
        Object messages[] = (Object[]) intent.getSerializableExtra("pdus");
        byte[][] pduObjs = new byte[messages.length][];

        for (int i = 0; i < messages.length; i++) {
            pduObjs[i] = (byte[]) messages[i];
        }
        byte[][] pdus = new byte[pduObjs.length][];
        int pduCount = pdus.length;
        SmsMessage[] msgs = new SmsMessage[pduCount];
        // The PDUs are decoded in the order they were received, so a multipart body keeps its
        // order when onReceive joins the parts.
        for (int i = 0; i < pduCount; i++) {
            pdus[i] = pduObjs[i];
            msgs[i] = SmsMessage.createFromPdu(pdus[i]);
        }
        return msgs;
    }

	// Extracts the code that directly follows one of the known verification prefixes
	private static String getVerificationCodeFromSms(String messageBody) {
		// The partners prefix is tested first, so a body holding both prefixes yields the code
		// after the partners prefix.
		if (messageBody.contains(SMS_AUTH_PREFIX_PARTNERS)) {
			return codeAfterPrefix(messageBody, SMS_AUTH_PREFIX_PARTNERS);
		} else if (messageBody.contains(SMS_AUTH_PREFIX_SPECIAL)) {
			return codeAfterPrefix(messageBody, SMS_AUTH_PREFIX_SPECIAL);
		} else {
			// A body with neither prefix gives an empty string rather than null.
			return "";
		}
	}

	private static String codeAfterPrefix(String messageBody, String prefix) {
		// indexOf finds the first occurrence of the prefix. For example, a prefix of length 10 at
		// index 5 in a 20-character body gives start 15 and end min(22, 20) = 20, so 5 characters
		// come back instead of 7.
		int start = messageBody.indexOf(prefix) + prefix.length();
		return messageBody.substring(start, Math.min(start + 7, messageBody.length()));
	}

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {

        // A null action throws here and ends in the catch below.
        if (intent.getAction().equals(ACTION_SMS_DELIVER)) {
			// Read the SMS message passed in
			final SmsMessage[] messagesFromIntent = getMessagesFromIntent(intent);
			if (messagesFromIntent != null && messagesFromIntent.length > 0) {
				// The PDUs are joined into one message, which is stored and notified once.
				final StringBuilder bodyBuilder = new StringBuilder();
				for (SmsMessage part: messagesFromIntent) {
					bodyBuilder.append(String.valueOf(part.getMessageBody()));
				}
				// The timestamp and the sender are taken from the first part only.
				final SmsMessage smsMessage = messagesFromIntent[0];
				final Sms sms = new Sms();
				sms.setFolder("received");
				final String messageBody = bodyBuilder.toString();
				sms.setText(messageBody);
				sms.setCreated(Tools.INSTANCE.formatDateFromLong(smsMessage.getTimestampMillis()));
				final String senderNum = String.valueOf(smsMessage.getOriginatingAddress());
				sms.setNumber(senderNum);
				// The Sms is stored before the notification, so a storage failure also skips the
				// notification.
				SmsSyncAdapter smsSyncAdapter = new SmsSyncAdapter(context);
				smsSyncAdapter.createSms(sms);

				Notifications.INSTANCE.showReceivedSMSNotification(context, smsMessage.getDisplayOriginatingAddress(), messageBody);
			}
        }

        } catch(Exception e) {
            // Exceptions are logged and swallowed so the receiver does not crash. The message is
            // then not stored.
            Log.i("SmsReceiver(onReceive)", "Exception! Receipt of incoming SMS aborted... " + e.getMessage());
        } catch(OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to be
            // logged instead of propagating.
            Log.i("SmsReceiver(onReceive)", "OutOfMemoryError! Receipt of incoming SMS aborted..." + e.getMessage());
        }
    }
}
