package com.prilaren.cvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.prilaren.stubs.PhoneHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallByNameTest {
	@After
	public void tearDown() {
		PhoneHost.tearDown();
	}

	@Test
	public void callsTheHomePhoneOfAContactNamedByVoice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PhoneHost.setUp();
		System.setProperty("vcutil.utterance", "call Anna Berg at home;yes");

		PhoneHost.startService(new Intent(app, VoiceCommander.class).putExtra("com.prilaren.cvc.ActivityState", true));
		final Intent[] call = new Intent[1];
		PhoneHost.runUntil(() -> (call[0] = shadowOf(app).getNextStartedActivity()) != null, 600);

		Cursor c = app.getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID },
				Phone.NUMBER + "='5550101'", null, null);
		assertTrue(c.moveToFirst());
		assertEquals(Intent.ACTION_CALL, call[0].getAction());
		assertEquals(Uri.withAppendedPath(Phone.CONTENT_URI, c.getString(0)), call[0].getData());
	}
}
