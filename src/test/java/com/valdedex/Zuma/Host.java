package com.valdedex.Zuma;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The Android host's part of the start, on Robolectric: launches MainActivity, gives the game view
 * a surface drawn into a bitmap so that the game's own threads run, feeds it a player's input and
 * reads back its state. Play and the tests share it. Run under an 800x480 landscape mdpi display
 * with NATIVE graphics.
 */
public class Host {

	/** Thrown in place of System.exit, which would end the test JVM. */
	static class ExitCalled extends SecurityException {
	}

	static {
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement caller : Thread.currentThread().getStackTrace()) {
					if (caller.getClassName().equals(MainActivity.class.getName())) {
						throw new ExitCalled();
					}
				}
			}
		});
	}

	public final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	public MySurfaceView view;
	public boolean quit;
	private boolean surface;
	private final Bitmap frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
	private final ReentrantLock frameLock = new ReentrantLock();

	public Host() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		newProcess();
	}

	/** The statics that the app changes, as a new process has them. */
	private static void newProcess() {
		MainActivity.mExitFlag = false;
		MainActivity.mLostFocusPauseFlag = 0;
		set(MainActivity.class, "mNetOk", false);
		MySurfaceView.mGamePause = false;
		MySurfaceView.mMusicOff = false;
		MySurfaceView.mGameStop = false;
	}

	/** Launches MainActivity as Android does; with surface, the game's threads run and cut the balls. */
	public Host launch(boolean surface) {
		this.surface = surface;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.windowFocusChanged(true);
		idle();
		activity = controller.get();
		view = (MySurfaceView) activity.findViewById(R.id.zuma_view);
		view.requestFocus();
		if (surface) {
			SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { SurfaceHolder.class }, (p, m, a) -> {
						if (m.getName().equals("lockCanvas")) {
							frameLock.lock();
							return new Canvas(frame);
						}
						if (m.getName().equals("unlockCanvasAndPost") && frameLock.isHeldByCurrentThread()) {
							frameLock.unlock();
						}
						return m.getReturnType() == boolean.class ? false : null;
					});
			set(view, "sfh", holder);
			ShadowSurfaceView shadow = Shadow.extract(view);
			for (SurfaceHolder.Callback callback : shadow.getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
			}
			until(() -> (Boolean) get(view, "mResourceInitedFlag"), 60000);
		}
		return this;
	}

	/** Ends this run's process: the threads stop and the surface goes. */
	public void close() {
		MainActivity.mExitFlag = true;
		for (String name : new String[] { "threadDraw", "threadLogic" }) {
			Thread thread = (Thread) get(view, name);
			try {
				if (thread != null) {
					thread.join(5000);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The process ends and starts again on the same preferences and files. */
	public Host restart() {
		ShadowSurfaceView shadow = Shadow.extract(view);
		for (SurfaceHolder.Callback callback : shadow.getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(shadow.getFakeSurfaceHolder());
		}
		close();
		controller.pause().stop().destroy();
		newProcess();
		quit = false;
		return launch(surface);
	}

	/** Delivers what the game's threads posted to the main looper; a quit ends it. */
	public void idle() {
		try {
			shadowOf(Looper.getMainLooper()).idle();
		} catch (RuntimeException e) {
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t instanceof ExitCalled) {
					quit = true;
					return;
				}
			}
			throw e;
		}
	}

	/** Lets the game run ms milliseconds. */
	public void run(long ms) {
		until(() -> false, ms);
	}

	/** Lets the game run until the condition holds; false when ms pass first. */
	public boolean until(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end && !quit) {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		try {
			view.dispatchTouchEvent(event);
		} finally {
			event.recycle();
		}
		idle();
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public void drag(float x1, float x2, float y) {
		touch(MotionEvent.ACTION_DOWN, x1, y);
		touch(MotionEvent.ACTION_MOVE, x2, y);
		touch(MotionEvent.ACTION_UP, x2, y);
	}

	public void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Opens the options menu as the menu key does; picks name if it is visible. Gives the visible items. */
	public List<String> menu(String name) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		List<String> visible = new ArrayList<String>();
		MenuItem picked = null;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			String id = activity.getResources().getResourceEntryName(item.getItemId());
			if (item.isVisible()) {
				visible.add(id);
				if (id.equals(name)) {
					picked = item;
				}
			}
		}
		if (picked != null) {
			activity.onOptionsItemSelected(picked);
			idle();
		}
		return visible;
	}

	public void focus(boolean on) {
		controller.windowFocusChanged(on);
		idle();
	}

	/** The dialog on screen, or null. */
	public static AlertDialog dialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	public static String dialogTitle() {
		return dialogText().split(":")[0];
	}

	public static String dialogText() {
		AlertDialog dialog = dialog();
		if (dialog == null) {
			return "";
		}
		ShadowAlertDialog shadow = Shadow.extract(dialog);
		return shadow.getTitle() + ": " + shadow.getMessage();
	}

	/** Clicks a button of the dialog on screen: AlertDialog.BUTTON_POSITIVE, NEUTRAL or NEGATIVE. */
	public void button(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	public String state() {
		String[] modes = { "", "logo", "select", "play" };
		return "mode=" + modes[MySurfaceView.mGameMode] + " stage=" + ((Integer) get(view, "mStage") + 1)
				+ " coins=" + MySurfaceView.mUserMoney + " lives=" + MySurfaceView.mUserMoney / MainActivity.MONEY_PER_LIFE
				+ " cleared=" + MySurfaceView.mPlayerStage + " paused=" + MySurfaceView.mGamePause + " musicOff="
				+ MySurfaceView.mMusicOff + " stopped=" + MySurfaceView.mGameStop + " dialog=[" + dialogText() + "]";
	}

	/** A copy of the last frame drawn. */
	public Bitmap frame() {
		frameLock.lock();
		try {
			return frame.copy(Bitmap.Config.ARGB_8888, false);
		} finally {
			frameLock.unlock();
		}
	}

	public File shot(String name) throws Exception {
		File file = new File("target/play/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static Field field(Object target, String name) throws NoSuchFieldException {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** A field of the app's, by name (static when target is a Class). */
	public static Object get(Object target, String name) {
		try {
			return field(target, name).get(target instanceof Class ? null : target);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static void set(Object target, String name, Object value) {
		try {
			field(target, name).set(target instanceof Class ? null : target, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Calls one of the app's own methods by name. */
	public static Object call(Object target, String name, Object... args) {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				try {
					return method.invoke(target instanceof Class ? null : target, args);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
