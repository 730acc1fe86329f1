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
import com.prilaren.cvc.VoiceCommanderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
 * -Dphone=FILE the phone's content, stubs/phone.txt if not given.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private String mTouch = System.getProperty("touch");
	private String mMenu = System.getProperty("menu");

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PhoneHost.setUp();
		String say = System.getProperty("say", "");
		System.setProperty("vcutil.utterance", say);
		System.out.println("[start] saying \"" + say + "\"");
		ActivityController<VoiceCommanderActivity> screen = Robolectric.buildActivity(VoiceCommanderActivity.class).setup();
		String shown = null;
		for (int step = 0; step < 3000 && !screen.get().isFinishing(); step++) {
			PhoneHost.runUntil(() -> false, 1);
			String now = describe(screen.get());
			if (!now.equals(shown)) {
				System.out.println("[screen] " + now);
				shown = now;
			}
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
				System.out.println("[intent] " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
						+ (intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString() : ""));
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
			} else if (state == 21 && !System.getProperty("vcutil.utterance", "").isEmpty()) {
				System.out.println("[start] pressing Restart");
				screen.get().findViewById(R.id.BTN_RESTART).performClick();
			} else if (state == 21 && mTouch == null && mMenu == null) {
				break;
			}
		}
		PhoneHost.tearDown();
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
