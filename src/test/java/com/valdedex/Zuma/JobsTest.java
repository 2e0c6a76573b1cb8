/*
 * Plays the whole app through Host with its draw and logic threads running on a bitmap surface,
 * and checks each result through the game's private fields, the stored preferences, the sounds
 * played on its SoundPool, the dialogs on screen and pixels of the last frame. Each test gets a
 * Host launched in start, and stop ends the threads and then fails the test if any uncaught
 * exception reached Host's error list. Fields are read and written by name through Host.get and
 * set, so renaming a field in the game breaks these tests at run time, not at compile time.
 */
package com.valdedex.Zuma;

import static com.valdedex.Zuma.Host.call;
import static com.valdedex.Zuma.Host.get;
import static com.valdedex.Zuma.Host.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** One test a job of ../shared/JOBS.md, played through the start command's host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

	/**
	 * restart relaunches and returns this same Host, so h = h.restart() keeps pointing at the one
	 * live host.
	 */
	private Host h;

	@Before
	public void start() {
		// With a surface, launch starts the game threads and waits up to 60 s until
		// mResourceInitedFlag is set.
		h = new Host().launch(true);
	}

	@After
	public void stop() {
		// close sets mExitFlag and joins each game thread for up to 5 s before the error check, so
		// errors raised while stopping are counted too.
		h.close();
		Play.failOnThreadErrors(h);
	}

	/** Taps Start, then the stage's slot on page 0, and waits until the chain has rushed in. */
	private void play(int slot) {
		h.tap(400, 380);
		// Slot coordinates in Utils are scaled to screen pixels by 2.5 in x and 2 in y; a slot at
		// (100, 90) is tapped at (250, 180).
		h.tap(Utils.mStagePicPoints[slot][0] * 2.5f, Utils.mStagePicPoints[slot][1] * 2);
		assertEquals(MySurfaceView.GAME_PLAY, MySurfaceView.mGameMode);
		// until idles the main looper and polls every 10 ms; it returns false after 20 s or once
		// the app has quit, which fails the assertion.
		assertTrue(h.until(() -> (Integer) get(h.view, "mGameState") == 2, 20000));
	}

	private List<Ball> balls() {
		// The chain is a static of MySurfaceView, so this is the live list the game threads walk,
		// and changes to it reach the running game.
		@SuppressWarnings("unchecked")
		List<Ball> balls = (List<Ball>) get(MySurfaceView.class, "mBallLink");
		return balls;
	}

	/** A chain whose first read past the head on the slow thread takes 200 ms. */
	@SuppressWarnings("serial")
	private static class SlowChain extends LinkedList<Ball> {
		/**
		 * Set by the test to the logic thread; cleared on first use, so only one get sleeps even
		 * though that thread keeps calling.
		 */
		volatile Thread slow;
		/**
		 * Set just before the sleep, so the test thread can wait until the logic thread is inside
		 * the walk; volatile because it is written on one thread and read on the other.
		 */
		volatile boolean inside;

		@Override
		public Ball get(int index) {
			// Index 0 passes at once, so the pause falls partway through a walk of the chain and
			// not at its start.
			if (index > 0 && Thread.currentThread() == slow) {
				slow = null;
				inside = true;
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			return super.get(index);
		}
	}

	private String dialogTitle() {
		// Dialogs arrive through the main looper, so until idles it while waiting up to 5 s; the
		// title is the text before the first colon of dialogText.
		return h.until(() -> Host.dialog() != null, 5000) ? Host.dialogTitle() : null;
	}

	private SharedPreferences prefs() {
		return MainActivity.mPrefs;
	}

	private boolean soundPlayed(int resId) {
		// The shadow of the view's private SoundPool tells whether the raw resource was played on
		// it at any time since launch.
		return shadowOf((SoundPool) get(h.view, "soundPool")).wasResourcePlayed(resId);
	}

	private int[] pixels(Bitmap frame, int x, int y, int w, int hh) {
		int[] pixels = new int[w * hh];
		// Copies a w by hh block from (x, y) row by row with stride w; 140 by 36 gives 5040 ARGB
		// values.
		frame.getPixels(pixels, 0, w, x, y, w, hh);
		return pixels;
	}

	@Test
	public void startShowsLogoLoadsBallsAndGrantsSixtyCoins() {
		assertNotNull(h.activity.findViewById(R.id.zuma_view));
		// FLAG_FULLSCREEN is one bit of the window flags, so it is masked out before the test.
		assertTrue((h.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Mode 1 is the one Host.state names logo.
		assertEquals(1, MySurfaceView.mGameMode);
		assertTrue(MySurfaceView.mMediaPlayer.isPlaying() && MySurfaceView.mMediaPlayer.isLooping());
		assertEquals(2576, get(h.view, "mProcessCurrent"));
		h.run(100);
		// Alpha is forced to opaque so only the RGB values are compared.
		assertEquals(Color.rgb(30, 140, 40), h.frame().getPixel(352, 368) | 0xff000000);
		assertEquals(60, MySurfaceView.mUserMoney);
		assertEquals(60, prefs().getInt(MainActivity.USER_MONEY, 0));
		// Leaving and coming back while the balls are being cut: the game runs on afterwards.
		SurfaceHolder holder = (SurfaceHolder) get(h.view, "sfh");
		h.view.surfaceDestroyed(holder);
		h.close();
		// close set the exit flag; it is cleared before the surface comes back, as newProcess
		// would do.
		MainActivity.mExitFlag = false;
		set(h.view, "mResourceInitedFlag", false);
		h.view.surfaceCreated(holder);
		assertTrue(h.until(() -> (Boolean) get(h.view, "mInitingPics"), 5000));
		// The surface goes and returns while mInitingPics is true, during loading, and loading
		// must still finish within 60 s.
		h.view.surfaceDestroyed(holder);
		h.view.surfaceCreated(holder);
		assertTrue(h.until(() -> (Boolean) get(h.view, "mResourceInitedFlag"), 60000));
		h.run(100);
		int count = (Integer) get(h.view, "mCount");
		h.run(100);
		// mCount read 100 ms apart must differ, showing the threads run on after the broken-off
		// load.
		assertTrue(count != (Integer) get(h.view, "mCount"));
	}

	@Test
	public void startButtonLeadsToStageSelect() {
		h.tap(400, 380);
		assertEquals(MySurfaceView.GAME_SELECT_STAGE, MySurfaceView.mGameMode);
	}

	@Test
	public void stageSelectTurnsNamedPagesLocksAndStarts() {
		h.tap(400, 380);
		h.run(100);
		int[] easy = pixels(h.frame(), 330, 92, 140, 36);
		// The 140 by 36 block at (330, 92) holds at least one black pixel, alpha ignored; after a
		// page turn the same block must differ.
		assertTrue(Arrays.stream(easy).anyMatch(p -> (p & 0xffffff) == 0));
		// (675, 252) turns a page forward and (80, 252) back: two forward taps reach page 2 and
		// two back taps return to 0.
		h.tap(675, 252);
		assertEquals(1, get(h.view, "mPage"));
		h.run(100);
		assertFalse(Arrays.equals(easy, pixels(h.frame(), 330, 92, 140, 36)));
		h.tap(675, 252);
		assertEquals(2, get(h.view, "mPage"));
		h.tap(80, 252);
		h.tap(80, 252);
		assertEquals(0, get(h.view, "mPage"));

		// On a fresh start the slot at (352, 182) is locked: the tap only plays the lock sound and
		// the mode stays stage select.
		h.tap(352, 182);
		assertTrue(soundPlayed(R.raw.select_lock));
		assertEquals(MySurfaceView.GAME_SELECT_STAGE, MySurfaceView.mGameMode);

		// Both the stored balance and the static copy are zeroed so they agree; with no coins the
		// open slot gives Game over instead of starting.
		MainActivity.mEditor.putInt(MainActivity.USER_MONEY, 0).commit();
		MySurfaceView.mUserMoney = 0;
		h.tap(242, 182);
		assertEquals("Game over", dialogTitle());
		assertEquals(MySurfaceView.GAME_SELECT_STAGE, MySurfaceView.mGameMode);
		h.button(AlertDialog.BUTTON_POSITIVE);

		MainActivity.mEditor.putInt(MainActivity.USER_MONEY, 60).commit();
		MySurfaceView.mUserMoney = 60;
		h.tap(242, 182);
		assertEquals(MySurfaceView.GAME_PLAY, MySurfaceView.mGameMode);
	}

	@Test
	public void playRollsSteersFiresAndInsertsTheBall() {
		play(0);
		assertEquals(800, get(MySurfaceView.class, "mTotalWayPointNumber"));
		assertEquals(1, get(h.view, "mBallMoveRate"));
		float sendX = (Float) get(h.view, "mSend_x");
		// Dragging from x 320 to 200 moves the shooter by the same amount: 200 - 320 = -120.
		h.drag(320, 200, 300);
		assertEquals(sendX - 120, (Float) get(h.view, "mSend_x"), 0.01);
		int balls = (Integer) get(h.view, "mCurrentBallNumber");
		h.tap(200, 300);
		// mBallSendState is 3 while the shot ball goes into the chain and 1 once it is in; each
		// wait allows 3 s.
		assertTrue(h.until(() -> (Integer) get(h.view, "mBallSendState") == 3, 3000));
		assertTrue(h.until(() -> (Integer) get(h.view, "mBallSendState") == 1, 3000));
		assertTrue((Integer) get(h.view, "mCurrentBallNumber") > balls);
		assertTrue(soundPlayed(R.raw.shot) && soundPlayed(R.raw.insert));
		h.run(100);
		Bitmap frame = h.frame();
		assertEquals(Color.rgb(40, 20, 20), frame.getPixel(600, 20) | 0xff000000);
		int[] status = pixels(frame, 0, 455, 300, 22);
		// A 300 by 22 strip at the foot of the frame must hold at least one pure yellow pixel,
		// alpha ignored.
		assertTrue(Arrays.stream(status).anyMatch(p -> (p & 0xffffff) == 0xffff00));
	}

	@Test
	public void propShowsOnOneOfTheFirstBallsThenHides() {
		play(0);
		// Writing mPropTimeCount 0 and mNextPropTime 3 while paused lets the test wait up to 3 s
		// for mPropTimeCountType 2, with the prop on one of the first ten balls.
		MySurfaceView.mGamePause = true;
		set(h.view, "mPropTimeCount", 0);
		set(h.view, "mNextPropTime", 3);
		MySurfaceView.mGamePause = false;
		assertTrue(h.until(() -> (Integer) get(h.view, "mPropTimeCountType") == 2, 3000));
		assertTrue((Integer) get(h.view, "mPropPos") < 10);
		MySurfaceView.mGamePause = true;
		set(h.view, "mPropTimeCount", 495);
		MySurfaceView.mGamePause = false;
		assertTrue(h.until(() -> (Integer) get(h.view, "mPropTimeCountType") == 1, 3000));
	}

	@Test
	public void clearingTheStageWinsAndUnlocksTheNext() {
		play(0);
		// Colours are random: the last three balls of one colour are set up, and the game's own
		// isNeedBlast takes them as a direct hit.
		MySurfaceView.mGamePause = true;
		set(h.view, "mCurrentBallNumber", get(h.view, "mTotalBallNumber"));
		balls().clear();
		for (int i = 0; i < 3; i++) {
			Ball ball = new Ball();
			// Waypoints 300, 284 and 268: 16 apart, as in a closed chain.
			ball.mBallPoint = 300 - 16 * i;
			balls().add(ball);
		}
		// The blast check runs at index 1, the middle of the three.
		call(h.view, "isNeedBlast", 1, true);
		MySurfaceView.mGamePause = false;
		assertEquals("Stage cleared", dialogTitle());
		assertTrue(soundPlayed(R.raw.win));
		assertEquals(1, MySurfaceView.mPlayerStage);
		assertEquals(1, prefs().getInt(MainActivity.PLAYER_STAGE, 0));
		// The cleared count is stored together with its getRightSn code.
		assertEquals(MainActivity.getRightSn(1), prefs().getString(MainActivity.SEC_CODE_STAGE, ""));
		h.button(AlertDialog.BUTTON_POSITIVE);
		// OK moves on to stage index 1, the next stage.
		assertEquals(1, get(h.view, "mStage"));
		assertFalse(MySurfaceView.mGameStop);
	}

	@Test
	public void chainReachingTheEndCostsALifeAndFails() {
		play(0);
		MySurfaceView.mGamePause = true;
		set(h.view, "mCurrentBallNumber", get(h.view, "mTotalBallNumber"));
		for (int i = 0; i < balls().size(); i++) {
			// The head is at 799, the last of the 800 waypoints, with the rest 16 apart behind it.
			balls().get(i).mBallPoint = 799 - 16 * i;
		}
		MySurfaceView.mGamePause = false;
		assertEquals("Stage failed", dialogTitle());
		assertTrue(soundPlayed(R.raw.lose));
		// Losing the life takes 20 coins: 60 becomes 40, and 20 is recorded as spent.
		assertEquals(40, MySurfaceView.mUserMoney);
		assertEquals(20, prefs().getInt(MainActivity.USER_MONEY_DEC, 0));
		// Retry lands while the logic thread is inside a tick's walk of the chain.
		SlowChain chain = new SlowChain();
		chain.addAll(balls());
		set(MySurfaceView.class, "mBallLink", chain);
		// The chain is swapped for a SlowChain copy and the logic thread is marked, so the test
		// waits up to 1 s until that thread sleeps inside get, then presses Retry mid-walk.
		chain.slow = (Thread) get(h.view, "threadLogic");
		assertTrue(h.until(() -> chain.inside, 1000));
		h.button(AlertDialog.BUTTON_POSITIVE);
		assertFalse(MySurfaceView.mGameStop);
		// After Retry the stage is not stopped and the chain field now holds a single ball.
		assertEquals(1, balls().size());
	}

	@Test
	public void sideIconsAddLifePauseMuteHelpAndGoBack() {
		play(0);
		// The side icons sit at x 720, 92 pixels apart from y 52 to 420: free lives, pause, music,
		// stage select and help.
		h.tap(720, 52);
		assertEquals("Free lives", dialogTitle());
		h.button(AlertDialog.BUTTON_POSITIVE);
		h.tap(720, 144);
		assertTrue(MySurfaceView.mGamePause);
		h.tap(720, 144);
		assertFalse(MySurfaceView.mGamePause);
		h.tap(720, 236);
		assertTrue(MySurfaceView.mMusicOff && !MySurfaceView.mMediaPlayer.isPlaying());
		h.tap(720, 236);
		assertTrue(!MySurfaceView.mMusicOff && MySurfaceView.mMediaPlayer.isPlaying());
		h.tap(720, 420);
		assertEquals("Help", dialogTitle());
		h.button(AlertDialog.BUTTON_POSITIVE);
		h.tap(720, 328);
		assertEquals("Stage select", dialogTitle());
		h.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MySurfaceView.GAME_SELECT_STAGE, MySurfaceView.mGameMode);
		// Leaving this early in the stage costs no coins, so the balance stays 60.
		assertEquals(60, MySurfaceView.mUserMoney);
	}

	@Test
	public void optionsMenuShowsStageSelectOnlyInPlay() {
		// Outside play the menu shows these four items and no select_stage; picking about must
		// open its dialog.
		assertEquals(Arrays.asList("more_free_apps", "my_other_apps", "user_feed_back", "about"), h.menu("about"));
		assertEquals("About", dialogTitle());
		h.button(AlertDialog.BUTTON_POSITIVE);
		// These two are picked only to run their handlers; an exception from either fails the
		// test.
		h.menu("my_other_apps");
		h.menu("user_feed_back");
		play(0);
		// In play select_stage joins the visible items, and more_free_apps opens Free lives,
		// closed with the negative button.
		assertTrue(h.menu("more_free_apps").contains("select_stage"));
		assertEquals("Free lives", dialogTitle());
		h.button(AlertDialog.BUTTON_NEGATIVE);
		h.menu("select_stage");
		assertEquals("Stage select", dialogTitle());
	}

	/** Plays a little of stage 1, then the back key and OK: saved, and quit. */
	private void saveAndQuit() {
		play(0);
		h.back();
		// dialogText joins title and message with ': '.
		assertEquals("Ball Shooter: Save this stage and quit the game?", Host.dialogText());
		MySurfaceView.mGamePause = true;
		h.button(AlertDialog.BUTTON_POSITIVE);
		// The app's exit arrives as ExitCalled while the main looper idles, which Host records as
		// quit.
		assertTrue(h.quit);
	}

	@Test
	public void backKeySavesTheStageAndQuits() throws Exception {
		saveAndQuit();
		File dir = h.activity.getFilesDir();
		// game_state.txt holds 44 lines, and balls_state.txt one line per ball of the chain.
		assertEquals(44, Files.readAllLines(new File(dir, "game_state.txt").toPath()).size());
		assertEquals(balls().size(), Files.readAllLines(new File(dir, "balls_state.txt").toPath()).size());
	}

	@Test
	public void startResumesTheSavedStageAfterARestart() {
		saveAndQuit();
		// The chain string is taken from the paused game just saved, before the process restarts.
		String chain = (String) call(h.view, "getBallsStateString");
		h = h.restart();
		MySurfaceView.mGamePause = true;
		h.tap(400, 380);
		// Start resumes play directly within 1 s, with the same chain string as was saved.
		assertTrue(h.until(() -> MySurfaceView.mGameMode == MySurfaceView.GAME_PLAY, 1000));
		assertEquals(chain, call(h.view, "getBallsStateString"));
	}

	@Test
	public void clearedStagesPersistAndAForgedCountIsClosed() {
		// A cleared count stored with its matching code survives a restart; 5 stored without a new
		// code is reset to 0 in both the static and the preferences.
		MainActivity.mEditor.putInt(MainActivity.PLAYER_STAGE, 3)
				.putString(MainActivity.SEC_CODE_STAGE, MainActivity.getRightSn(3)).commit();
		h = h.restart();
		assertEquals(3, MySurfaceView.mPlayerStage);
		MainActivity.mEditor.putInt(MainActivity.PLAYER_STAGE, 5).commit();
		h = h.restart();
		assertEquals(0, MySurfaceView.mPlayerStage);
		assertEquals(0, prefs().getInt(MainActivity.PLAYER_STAGE, -1));
		h.tap(400, 380);
		// With nothing cleared, the slot at (352, 182) is locked again.
		h.tap(352, 182);
		assertTrue(soundPlayed(R.raw.select_lock));
		assertEquals(MySurfaceView.GAME_SELECT_STAGE, MySurfaceView.mGameMode);
	}

	@Test
	public void focusLossPausesAndMutesAndFocusUndoesIt() {
		play(0);
		// Losing window focus in play pauses and mutes; regaining it undoes both and the music
		// plays again.
		h.focus(false);
		assertTrue(MySurfaceView.mGamePause && MySurfaceView.mMusicOff);
		assertFalse(MySurfaceView.mMediaPlayer.isPlaying());
		h.focus(true);
		assertFalse(MySurfaceView.mGamePause || MySurfaceView.mMusicOff);
		assertTrue(MySurfaceView.mMediaPlayer.isPlaying());
	}

	@Test
	public void haveInternetTellsWhetherANetworkIsAvailable() {
		assertTrue(h.activity.haveInternet());
		ConnectivityManager manager = h.activity.getSystemService(ConnectivityManager.class);
		// With no active network info on the shadow ConnectivityManager, haveInternet gives false.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(h.activity.haveInternet());
	}
}
