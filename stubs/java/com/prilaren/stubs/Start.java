package com.prilaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.prilaren.cvc.R;
import com.prilaren.cvc.VoiceCommander;
import com.prilaren.cvc.VoiceCommanderActivity;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.engine.VCUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on the phone stand-in: opens the launcher activity as its user would and lets
 * the dialogue run, printing each screen and every intent the app starts. Run it with
 * mvn -B -q test -Dtest=Start and:
 * -Dsay="turn;turn;..." what the user says, one turn per recognition (the dialogue is restarted
 * with the restart button while turns are left);
 * -Dtouch=N touches row N of the first list the screen shows;
 * -Dmenu=TITLE chooses that options menu item as soon as the screen offers it (Confirm, Cancel,
 * Settings, Help, About, Exit);
 * -Dphone=FILE the phone's content, stubs/phone.txt if not given;
 * -Dchange="line;line" changes the phone's content after the start (see PhoneHost.change); the
 * first dialogue then goes by in silence and -Dsay begins at the next;
 * -Dboot starts the phone instead of the app;
 * -Dlanguage=DIR installs a language pack; -Dlocale=QUALIFIERS switches the phone's language at
 * the first greeting.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private String mTouch = System.getProperty("touch");
	private String mMenu = System.getProperty("menu");

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PhoneHost.setUp();
		if (System.getProperty("language") != null) {
			PhoneHost.installLanguage(new File(System.getProperty("language")));
		}
		if (System.getProperty("boot") != null) {
			System.out.println("[start] the phone starts");
			PhoneHost.boot();
			PhoneHost.runUntil(() -> DatabaseMgr.isDatabaseExist(app), 600);
			System.out.println("[vocabulary] " + vocabulary(app));
			PhoneHost.tearDown();
			return;
		}
		String say = System.getProperty("say", "");
		String change = System.getProperty("change");
		// With changes to make, the first dialogue goes by in silence while the phone changes
		System.setProperty("vcutil.utterance", change == null ? say : "");
		String later = change == null ? null : say;
		String locale = System.getProperty("locale");
		boolean switched = false;
		System.out.println("[start] saying \"" + say + "\"");
		ActivityController<VoiceCommanderActivity> screen = PhoneHost.open(VoiceCommanderActivity.class, null);
		for (int i = 0; change != null && i < change.split(";").length; i++) {
			System.out.println("[start] changing the phone: " + change.split(";")[i].trim());
			PhoneHost.change(change.split(";")[i].trim());
		}
		String shown = null;
		String words = null;
		for (int step = 0; step < 3000; step++) {
			PhoneHost.runUntil(() -> false, 1);
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
				System.out.println("[intent] " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
						+ (intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString() : ""));
			}
			if (screen.get().isFinishing()) {
				if (!switched) {
					break;
				}
				// The voice service comes back in the new language
				PhoneHost.runUntil(() -> VCUtil.getSpecifiedLanguage() != 0x0409 && VoiceCommander.isRunning(), 600);
				System.out.println(String.format("[start] the language is now %04X; opening the app again",
						VCUtil.getSpecifiedLanguage()));
				screen = PhoneHost.open(VoiceCommanderActivity.class, null);
				switched = false;
			}
			String now = describe(screen.get());
			if (!now.equals(shown)) {
				System.out.println("[screen] " + now);
				shown = now;
			}
			if (DatabaseMgr.isDatabaseExist(app) && !vocabulary(app).equals(words)) {
				words = vocabulary(app);
				System.out.println("[vocabulary] " + words);
			}
			int state = ReflectionHelpers.getField(screen.get(), "mState");
			ListView list = shownList(screen.get());
			if (mTouch != null && list != null) {
				int row = Integer.parseInt(mTouch);
				System.out.println("[start] touching row " + row);
				list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
				mTouch = null;
			} else if (mMenu != null && choose(screen.get(), mMenu)) {
				mMenu = null;
			} else if (locale != null && state == 3) {
				System.out.println("[start] switching the phone's language to " + locale);
				PhoneHost.setLocale(locale);
				locale = null;
				switched = true;
			} else if (state == 21 && later != null) {
				System.setProperty("vcutil.utterance", later);
				later = null;
				restart(screen.get());
			} else if (state == 21 && !System.getProperty("vcutil.utterance", "").isEmpty()) {
				restart(screen.get());
			} else if (state == 21 && mTouch == null && mMenu == null && locale == null && !switched) {
				break;
			}
		}
		PhoneHost.tearDown();
	}

	private static void restart(Activity activity) {
		System.out.println("[start] pressing Restart");
		activity.findViewById(R.id.BTN_RESTART).performClick();
		PhoneHost.runUntil(() -> (int) ReflectionHelpers.getField(activity, "mState") != 21, 600);
	}

	/** The words of the vocabulary files: contacts, apps, songs, albums, artists, playlists. */
	private static String vocabulary(Application app) {
		StringBuilder text = new StringBuilder();
		DatabaseMgr db = new DatabaseMgr(app);
		for (int type = 1; type <= 32; type <<= 1) {
			text.append(type == 1 ? "" : " | ");
			for (DBObjectInfo object : db.getAllObject(type, false)) {
				text.append(object.command).append(object.selected ? "" : " (unselected)")
						.append(object.trained ? " (voice tag)" : "").append(", ");
			}
		}
		return text.toString();
	}

	/** Chooses the options menu item of that title, if the screen offers it now. */
	private static boolean choose(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				System.out.println("[start] choosing " + title + " in the menu");
				activity.onOptionsItemSelected(menu.getItem(i));
				return true;
			}
		}
		return false;
	}

	private static ListView shownList(Activity activity) {
		for (int id : new int[] { R.id.LIST, R.id.NBEST_LIST, R.id.MPHONE_LIST, R.id.DIGIT_LIST }) {
			ListView list = (ListView) activity.findViewById(id);
			if (list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getCount() > 0) {
				return list;
			}
		}
		return null;
	}

	/** The state, the message and the rows of the list the screen shows. */
	private static String describe(Activity activity) {
		StringBuilder text = new StringBuilder();
		text.append("state ").append((int) ReflectionHelpers.getField(activity, "mState")).append(": ");
		text.append(((TextView) activity.findViewById(R.id.TEXT_MESSAGE)).getText().toString().replace('\n', ' '));
		ListView list = shownList(activity);
		for (int i = 0; list != null && i < list.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(list.getAdapter().getView(i, null, list), row);
			text.append("\n  [").append(i).append("]").append(row);
		}
		return text.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.append(' ').append(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
