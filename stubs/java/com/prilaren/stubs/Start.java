package com.prilaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.prilaren.VocabSetting.SpinnerEx;
import com.prilaren.cvc.R;
import com.prilaren.cvc.VoiceCommander;
import com.prilaren.cvc.VoiceCommanderActivity;
import com.prilaren.cvc.enums.VCAction;
import com.prilaren.cvc.vcutil.DBObjectInfo;
import com.prilaren.cvc.vcutil.DatabaseMgr;
import com.prilaren.cvc.vcutil.Utility;
import com.prilaren.engine.VCUtil;
import com.prilaren.utility.DBObjListAdapter;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on the phone stand-in: opens the launcher activity as its user would and lets
 * the dialogue run, printing each screen, each dialog over it, what its music player does and
 * every intent the app starts; the app's own screens it starts (settings, help, about) are opened
 * and printed, then left for the main screen. Run it with mvn -B -q test -Dtest=Start and:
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
 * the first greeting; after a language change the app is opened again in the new language;
 * -Dheadset connects a Bluetooth headset before the app opens, -Dheadset=drop also drops it at
 * the first greeting;
 * -Dsettings="step,step,..." with -Dmenu=Settings, which it then chooses once the dialogue stands
 * by: the steps to perform on the settings list and its pages, each page and dialog printed as
 * it changes (see settings()).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private String mTouch = System.getProperty("touch");
	private String mMenu = System.getProperty("menu");
	private String mSettings = System.getProperty("settings");
	private String mShown = null;
	private String mShownDialog = "";
	private int mToasts = 0;
	private Dialog mScreenDialog = null;
	private boolean mSwitching = false;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PhoneHost.setUp();
		// The language page asks the daemon for a new language, which closes the main screen; an app
		// opened by voice closes it too, and ends the start
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				mSwitching = true;
			}
		}, new IntentFilter(VCAction.ACTION_CHANGE_LANGUAGE));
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
		// The phone's storage card, for backups, and the folder the digit training service writes to
		new File("/sdcard").mkdirs();
		new File("/data/anr").mkdirs();
		String say = System.getProperty("say", "");
		String change = System.getProperty("change");
		// With changes to make, the first dialogue goes by in silence while the phone changes
		System.setProperty("vcutil.utterance", change == null ? say : "");
		String later = change == null ? null : say;
		String locale = System.getProperty("locale");
		String headset = System.getProperty("headset");
		BluetoothHeadset connected = null;
		if (headset != null) {
			System.out.println("[headset] connecting a Bluetooth headset");
			connected = PhoneHost.connectHeadset();
		}
		System.out.println("[start] saying \"" + say + "\"");
		ActivityController<VoiceCommanderActivity> screen = PhoneHost.open(VoiceCommanderActivity.class, null);
		for (int i = 0; change != null && i < change.split(";").length; i++) {
			System.out.println("[start] changing the phone: " + change.split(";")[i].trim());
			PhoneHost.change(change.split(";")[i].trim());
		}
		String shown = null;
		String words = null;
		String music = "";
		String screenDialog = "";
		for (int step = 0; step < 3000; step++) {
			PhoneHost.runUntil(() -> false, 1);
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
				System.out.println("[intent]" + (intent.getAction() != null ? " " + intent.getAction() : "")
						+ (intent.getData() != null ? " " + intent.getData() : "")
						+ (intent.getComponent() != null ? " " + intent.getComponent().flattenToShortString() : ""));
				if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
					pages(screen, intent);
					mSettings = null;
				}
			}
			if (screen.get().isFinishing()) {
				if (!mSwitching) {
					break;
				}
				// The voice service comes back in the new language
				PhoneHost.runUntil(() -> VCUtil.getSpecifiedLanguage() != 0x0409 && VoiceCommander.isRunning(), 600);
				System.out.println(String.format("[start] the language is now %04X; opening the app again",
						VCUtil.getSpecifiedLanguage()));
				screen = PhoneHost.open(VoiceCommanderActivity.class, null);
				mSwitching = false;
			}
			String now = describe(screen.get());
			if (!now.equals(shown)) {
				System.out.println("[screen] " + now);
				shown = now;
			}
			String dialog = describe(ShadowDialog.getLatestDialog());
			if (!dialog.equals(screenDialog)) {
				System.out.print(dialog.isEmpty() ? "" : dialog + "\n");
				screenDialog = dialog;
			}
			String playing = music(app);
			if (!playing.equals(music)) {
				System.out.print(playing.isEmpty() ? "" : "[music] " + playing + "\n");
				music = playing;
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
			} else if (mMenu != null && (mSettings == null || state == 21) && choose(screen.get(), mMenu)) {
				mMenu = null;
			} else if (locale != null && state == 3) {
				System.out.println("[start] switching the phone's language to " + locale);
				PhoneHost.setLocale(locale);
				locale = null;
				mSwitching = true;
			} else if (connected != null && state == 3) {
				System.out.println("[headset] the dialogue " + (connected.isAudioConnected(connected.getConnectedDevices().get(0))
						&& !Utility.getCurrUse16kFlag() ? "listens over the headset at 8 kHz" : "does not use the headset"));
				connected = null;
				if (headset.equals("drop")) {
					// The app takes a drop for the end only once the headset's audio has been on for 500 ms
					Thread.sleep(600);
					System.out.println("[headset] the headset drops");
					((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothScoOn(false);
				}
			} else if (state == 21 && later != null) {
				System.setProperty("vcutil.utterance", later);
				later = null;
				restart(screen.get());
			} else if (state == 21 && !System.getProperty("vcutil.utterance", "").isEmpty()) {
				restart(screen.get());
			} else if (state == 21 && mTouch == null && mMenu == null && locale == null && !mSwitching) {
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

	/**
	 * Opens the app's screen that the main screen started (the settings list, help, about) and
	 * performs the steps of -Dsettings, if any, separated by ',', on the page in front, or on its
	 * dialog while one shows: open N or touch N (row N of the list), hold N (long-presses row N),
	 * choose TEXT (the row of that text, e.g. in a context menu or the file list), menu TEXT
	 * (options menu item), press TEXT (button), tick TEXT (check box), pick N TEXT (item TEXT of
	 * spinner N), name TEXT (the file name field), say TURNS (what the user says next, turns
	 * separated by ';') and back. Once the steps are done, the pages are left
	 * for the main screen, unless a language change has closed it.
	 */
	private void pages(ActivityController<VoiceCommanderActivity> screen, Intent intent) throws Exception {
		ArrayDeque<ActivityController<? extends Activity>> pages = new ArrayDeque<>();
		String[] steps = mSettings == null ? new String[0] : mSettings.split(",");
		mScreenDialog = ShadowDialog.getLatestDialog();
		screen.pause();
		pages.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup());
		for (int next = 0; !pages.isEmpty();) {
			quiet(pages.peek().get());
			if ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				System.out.println("[intent] " + intent.getComponent().flattenToShortString());
				pages.peek().pause();
				pages.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup());
			} else if (next == steps.length || pages.peek().get().isFinishing() || steps[next].trim().equals("back")) {
				if (next < steps.length && steps[next].trim().equals("back")) {
					System.out.println("[start] " + steps[next++].trim());
				}
				pages.pop().pause().stop().destroy();
				if (!pages.isEmpty()) {
					pages.peek().resume();
				} else if (!screen.get().isFinishing()) {
					screen.resume();
				}
				mShown = null;
			} else {
				System.out.println("[start] " + steps[next].trim());
				perform(steps[next++].trim(), pages.peek().get());
			}
		}
	}

	/**
	 * Lets the phone run until the page in front and its dialog have shown the same for 2 s,
	 * printing each change of either and each toast.
	 */
	private void quiet(Activity page) {
		for (long since = System.currentTimeMillis(); System.currentTimeMillis() - since < 2000;) {
			PhoneHost.runUntil(() -> false, 1);
			TextView left = (TextView) page.findViewById(R.id.title_left);
			TextView right = (TextView) page.findViewById(R.id.title_right);
			StringBuilder now = new StringBuilder("[page] ").append(left != null ? left.getText() + " / " + right.getText() : page.getTitle());
			describe(page.findViewById(android.R.id.content), now);
			String dialog = describe(shownDialog());
			if (!now.toString().equals(mShown) || !dialog.equals(mShownDialog)) {
				System.out.print((now.toString().equals(mShown) ? "" : now + "\n")
						+ (dialog.equals(mShownDialog) || dialog.isEmpty() ? "" : dialog + "\n"));
				mShown = now.toString();
				mShownDialog = dialog;
				since = System.currentTimeMillis();
			}
			for (; mToasts < ShadowToast.shownToastCount(); mToasts++) {
				System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
			}
		}
	}

	/** The dialog shown over the settings, if any. */
	private Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog != mScreenDialog && dialog.isShowing() ? dialog : null;
	}

	/** "[dialog]" and what the dialog shows, or "" when it does not show. */
	private static String describe(Dialog dialog) {
		StringBuilder text = new StringBuilder();
		if (dialog != null && dialog.isShowing()) {
			describe(dialog.getWindow().getDecorView(), text.append("[dialog]"));
		}
		return text.toString();
	}

	/**
	 * What the main screen's player plays or has paused, by the song's title in the phone's media
	 * content, or "".
	 */
	private static String music(Application app) {
		MediaPlayer player = ReflectionHelpers.getStaticField(VoiceCommanderActivity.class, "m_oPlayer");
		ShadowMediaPlayer.State state = player == null ? null : shadowOf(player).getState();
		if (state != ShadowMediaPlayer.State.STARTED && state != ShadowMediaPlayer.State.PAUSED) {
			return "";
		}
		try (Cursor songs = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE }, null, null, null)) {
			while (songs.moveToNext()) {
				if (shadowOf(player).getDataSource().equals(DataSource.toDataSource(app,
						ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs.getLong(0))))) {
					return (state == ShadowMediaPlayer.State.STARTED ? "playing " : "paused ") + songs.getString(1);
				}
			}
		}
		return "";
	}

	/** Each list row, spinner, check box, button, text and web page a view shows, one a line. */
	private static void describe(View view, StringBuilder out) {
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		String off = view.isEnabled() ? "" : " (off)";
		if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				StringBuilder row = new StringBuilder();
				View item = list.getAdapter().getView(i, null, list);
				texts(item, row);
				if (list.getAdapter() instanceof DBObjListAdapter) {
					DBObjListAdapter tags = (DBObjListAdapter) list.getAdapter();
					row.insert(0, tags.getChecked(i) ? " [x]" : " [ ]").append(tags.getTrained(i) ? " (voice tag)" : "");
				}
				out.append("\n  [").append(i).append("]").append(row).append(item.isEnabled() ? "" : " (off)");
			}
		} else if (view instanceof Spinner) {
			out.append("\n  <").append(((Spinner) view).getSelectedItem()).append(">").append(off);
		} else if (view instanceof CheckBox) {
			out.append("\n  [").append(((CheckBox) view).isChecked() ? "x" : " ").append("] ").append(((CheckBox) view).getText()).append(off);
		} else if (view instanceof Button) {
			out.append("\n  (").append(((Button) view).getText()).append(")").append(off);
		} else if (view instanceof WebView) {
			out.append("\n  page ").append(shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  ").append(((TextView) view).getText().toString().replace('\n', ' '));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The views of that class in a view, with that text when text is not null. */
	private static <T extends View> List<T> find(View view, Class<T> cls, String text, List<T> found) {
		if (cls.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
			found.add(cls.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			find(((ViewGroup) view).getChildAt(i), cls, text, found);
		}
		return found;
	}

	/** Performs a step of -Dsettings on the page, or on its dialog while one shows. */
	private void perform(String step, Activity page) {
		String[] words = step.split(" ", 2);
		String arg = words.length > 1 ? words[1] : "";
		View root = (shownDialog() != null ? shownDialog().getWindow() : page.getWindow()).getDecorView();
		List<ListView> lists = find(root, ListView.class, null, new ArrayList<>());
		ListView list = lists.isEmpty() ? null : lists.get(0);
		if (words[0].equals("say")) {
			System.setProperty("vcutil.utterance", arg);
		} else if (words[0].equals("open") || words[0].equals("touch")) {
			touch(list, Integer.parseInt(arg));
		} else if (words[0].equals("hold")) {
			int row = Integer.parseInt(arg);
			list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
			list.performLongClick();
		} else if (words[0].equals("choose")) {
			choose(list, arg);
		} else if (words[0].equals("menu")) {
			choose(page, arg);
		} else if (words[0].equals("press")) {
			find(root, Button.class, arg, new ArrayList<>()).get(0).performClick();
		} else if (words[0].equals("tick")) {
			find(root, CheckBox.class, arg, new ArrayList<>()).get(0).performClick();
		} else if (words[0].equals("pick")) {
			String[] which = arg.split(" ", 2);
			Spinner spinner = find(root, Spinner.class, null, new ArrayList<>()).get(Integer.parseInt(which[0]));
			int item = 0;
			while (!spinner.getAdapter().getItem(item).toString().equals(which[1])) {
				item++;
			}
			if (spinner instanceof SpinnerEx) {
				spinner.performClick();
				PhoneHost.runUntil(() -> false, 1);
				touch(find(shownDialog().getWindow().getDecorView(), ListView.class, null, new ArrayList<>()).get(0), item);
			} else {
				spinner.setSelection(item);
			}
		} else if (words[0].equals("name")) {
			find(root, EditText.class, null, new ArrayList<>()).get(0).setText(arg);
		} else {
			System.out.println("[start] unknown step: " + step);
		}
	}

	private static void touch(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
	}

	/** Touches the row of a list that shows that text. */
	private static void choose(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder row = new StringBuilder();
			texts(list.getAdapter().getView(i, null, list), row);
			if (row.toString().trim().equals(text)) {
				touch(list, i);
				return;
			}
		}
		System.out.println("[start] no row " + text);
	}

	/** Chooses the options menu item of that title, if the screen or page offers it now. */
	private static boolean choose(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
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
