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
    private static final String ACTION_SMS_DELIVER = "android.provider.Telephony.SMS_DELIVER";

	private static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	private static final String SMS_AUTH_PREFIX_PARTNERS = "Verifikacni kod PelleRa: ";
	private static final String SMS_AUTH_PREFIX_SPECIAL = "Overovaci kod PelleRa: ";

	/**
	 * Builds one SmsMessage per entry in the "pdus" extra. A missing extra throws a
	 * NullPointerException at messages.length.
	 */
	public static SmsMessage[] getMessagesFromIntent(Intent intent) {
        Object messages[] = (Object[]) intent.getSerializableExtra("pdus");
        byte[][] pduObjs = new byte[messages.length][];

        for (int i = 0; i < messages.length; i++) {
            pduObjs[i] = (byte[]) messages[i];
        }
        byte[][] pdus = new byte[pduObjs.length][];
        int pduCount = pdus.length;
        SmsMessage[] msgs = new SmsMessage[pduCount];
        for (int i = 0; i < pduCount; i++) {
            pdus[i] = pduObjs[i];
            msgs[i] = SmsMessage.createFromPdu(pdus[i]);
        }
        return msgs;
    }

	// Extracts the code that directly follows one of the known verification prefixes
	private static String getVerificationCodeFromSms(String messageBody) {
		if (messageBody.contains(SMS_AUTH_PREFIX_PARTNERS)) {
			return messageBody.substring(27, 34);
		} else if (messageBody.contains(SMS_AUTH_PREFIX_SPECIAL)) {
			return messageBody.substring(25, 32);
		} else {
			return "";
		}
	}

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {

        // Only SMS_DELIVER is handled, and other actions are ignored. A null action throws and is
        // caught below.
        if (intent.getAction().equals(ACTION_SMS_DELIVER)) {
			// Read the SMS message passed in
			final SmsMessage[] messagesFromIntent = getMessagesFromIntent(intent);
			if (messagesFromIntent != null) {
				// Each PDU is stored and notified separately, so a multi-part message becomes
				// several records and notifications.
				for (SmsMessage smsMessage: messagesFromIntent) {
					final Sms sms = new Sms();
					sms.setFolder("received");
					// String.valueOf turns a null body or address into the text "null" instead of
					// failing.
					final String messageBody = String.valueOf(smsMessage.getMessageBody());
					sms.setText(messageBody);
					sms.setCreated(Tools.INSTANCE.formatDateFromLong(smsMessage.getTimestampMillis()));
					final String senderNum = String.valueOf(smsMessage.getOriginatingAddress());
					sms.setNumber(senderNum);
					SmsSyncAdapter smsSyncAdapter = new SmsSyncAdapter(context);
					smsSyncAdapter.createSms(sms);

					Notifications.INSTANCE.showReceivedSMSNotification(context, smsMessage.getDisplayOriginatingAddress(), smsMessage.getMessageBody());
				}
			}
        }

        } catch(Exception e) {
            // Exceptions are logged and swallowed so the receiver does not crash. PDUs after the
            // failing one are not stored.
            Log.i("SmsReceiver(onReceive)", "Exception! Receipt of incoming SMS aborted... " + e.getMessage());
        } catch(OutOfMemoryError e) {
            Log.i("SmsReceiver(onReceive)", "OutOfMemoryError! Receipt of incoming SMS aborted..." + e.getMessage());
        }
    }
}
