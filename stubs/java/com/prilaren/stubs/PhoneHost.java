package com.prilaren.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothHeadset;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSystemClock;

import com.prilaren.CVCHopperClient.ClientService;

/**
 * Stand-in for the phone that hosts the app, on top of Robolectric: it installs the app's
 * engine files, gives it the phone's content (contacts, call log, music, launcher apps) and does
 * what Android would do while the app runs: it creates the services the app starts and lets the
 * posted work, the broadcasts and the clock go on.
 */
public final class PhoneHost {
	private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
	private static final List<ActivityController<? extends Activity>> sActivities = new ArrayList<>();
	private static PhoneContentProvider sContent;
	private static final Map<String, ComponentName> sApps = new HashMap<>();

	private PhoneHost() {
	}

	/**
	 * Sets up the phone with the content file named by the system property phone, or else
	 * stubs/phone.txt.
	 */
	public static void setUp() throws IOException, PackageManager.NameNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		sServices.clear();

		// The installer puts the engine's language files beside the app's native libraries
		File lib = new File(app.getFilesDir().getParentFile(), "lib");
		lib.mkdirs();
		Files.copy(new File("stubs/vcutil/libVSR8k.0409.so").toPath(), new File(lib, "libVSR8k.0409.so").toPath(),
				StandardCopyOption.REPLACE_EXISTING);

		// The app was written for Android 2.2, when its permissions were granted at install
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions);

		// The process starts with the app's own providers, before any of its services
		for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PROVIDERS).providers) {
			Robolectric.buildContentProvider(contentProvider(provider.name)).create(provider);
		}

		// The companion client, another program, answers the app's binding
		ComponentName client = new ComponentName("com.prilaren.CVCHopperClient", ClientService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindService(client,
				Robolectric.buildService(ClientService.class).create().get().onBind(null));

		ProviderInfo info = new ProviderInfo();
		info.authority = "com.android.contacts;call_log;media";
		sContent = Robolectric.buildContentProvider(PhoneContentProvider.class).create(info).get();
		try (BufferedReader in = new BufferedReader(new FileReader(System.getProperty("phone", "stubs/phone.txt")))) {
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (!line.isEmpty() && !line.startsWith("#")) {
					change(line);
				}
			}
		}

		// The songs are on the phone's storage card, which is in place
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Changes the phone's content as its user would, with a line of the phone's content file
	 * (contact, call, song, playlist, app) or "remove app PACKAGE".
	 */
	public static void change(String line) {
		Application app = RuntimeEnvironment.getApplication();
		String[] kindRest = line.split(" ", 2);
		String[] fields = kindRest[1].split("\\|");
		for (int i = 0; i < fields.length; i++) {
			fields[i] = fields[i].trim();
		}
		if (kindRest[0].equals("app")) {
			addLauncherApp(fields[0], fields[1], fields[2]);
			app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + fields[1])));
		} else if (kindRest[0].equals("remove")) {
			String packageName = kindRest[1].substring("app ".length()).trim();
			shadowOf(app.getPackageManager()).removeActivity(sApps.remove(packageName));
			shadowOf(app.getPackageManager()).removePackage(packageName);
			app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
		} else {
			sContent.add(kindRest[0], fields);
		}
		if (kindRest[0].equals("song")) {
			// The media scanner finds the new file and says so
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ContentUris.withAppendedId(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, sContent.lastSong())), new ShadowMediaPlayer.MediaInfo(180000, 0));
			app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
		}
	}

	/**
	 * Installs a language pack (its engine language file and data files) beside the app's own.
	 */
	public static void installLanguage(File pack) throws IOException {
		File res = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "res");
		for (File file : pack.listFiles()) {
			Files.copy(file.toPath(), new File(res, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Switches the phone's language, as its user does in the system settings.
	 */
	public static void setLocale(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
	}

	/**
	 * Tells the app that the phone has started.
	 */
	public static void boot() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
	}

	private static void addLauncherApp(String label, String packageName, String className) {
		ComponentName cn = new ComponentName(packageName, className);
		sApps.put(packageName, cn);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, filter);
	}

	/**
	 * Opens an activity of the app as Android does when the user starts it.
	 */
	public static <T extends Activity> ActivityController<T> open(Class<T> activity, Intent intent) {
		offerHeadsetProfile();
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
		sActivities.add(controller);
		return controller;
	}

	/**
	 * The phone has the Bluetooth headset profile, with no headset connected unless one was set.
	 */
	public static void offerHeadsetProfile() {
		if (!shadowOf(BluetoothAdapter.getDefaultAdapter()).hasActiveProfileProxy(BluetoothProfile.HEADSET)) {
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET,
					Shadow.newInstanceOf(BluetoothHeadset.class));
		}
	}

	/**
	 * Connects a Bluetooth headset to the phone, its audio link on; the app finds it when it next
	 * asks for the headset profile.
	 */
	public static BluetoothHeadset connectHeadset() {
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		((ShadowBluetoothHeadset) Shadow.extract(headset)).addConnectedDevice(
				BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
		((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setBluetoothScoOn(true);
		return headset;
	}

	/**
	 * Stops the app as Android does when its process ends: its activities and services are
	 * destroyed.
	 */
	public static void tearDown() {
		for (ActivityController<? extends Activity> activity : sActivities) {
			activity.pause().stop().destroy();
		}
		sActivities.clear();
		for (ServiceController<? extends Service> service : sServices.values()) {
			service.destroy();
		}
		sServices.clear();
	}

	/**
	 * Lets the phone run, 100 ms of its clock a step, until done says so or maxSteps have passed.
	 * Returns done's last answer.
	 */
	public static boolean runUntil(BooleanSupplier done, int maxSteps) {
		for (int i = 0; i < maxSteps; i++) {
			if (done.getAsBoolean()) {
				return true;
			}
			step();
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return done.getAsBoolean();
	}

	private static void step() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		for (Intent intent; (intent = app.getNextStartedService()) != null;) {
			String name = intent.getComponent().getClassName();
			if (!intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				continue;
			}
			ServiceController<? extends Service> service = sServices.get(name);
			if (service == null) {
				service = Robolectric.buildService(serviceClass(name), intent).create();
				sServices.put(name, service);
			}
			service.withIntent(intent).startCommand(0, 1);
		}
		for (Intent intent; (intent = app.getNextStoppedService()) != null;) {
			stopped(intent.getComponent().getClassName());
		}
		for (String name : sServices.keySet().toArray(new String[0])) {
			if (shadowOf(sServices.get(name).get()).isStoppedBySelf()) {
				stopped(name);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (Iterator<ActivityController<? extends Activity>> it = sActivities.iterator(); it.hasNext();) {
			ActivityController<? extends Activity> activity = it.next();
			if (activity.get().isFinishing()) {
				activity.pause().stop().destroy();
				it.remove();
			}
		}
	}

	private static void stopped(String name) {
		ServiceController<? extends Service> service = sServices.remove(name);
		if (service != null) {
			service.destroy();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		return (Class<? extends Service>) appClass(name);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends ContentProvider> contentProvider(String name) {
		return (Class<? extends ContentProvider>) appClass(name);
	}

	private static Class<?> appClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
