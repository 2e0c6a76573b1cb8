/*
 * Checks the game's rules one method at a time on a Host launched without a surface, so no game
 * threads run and every step happens on the test thread. start fixes the ball size at 32 by 32 and
 * sets up stage 1 in play mode; chain lays out a chain of chosen colours on the path, and tick
 * calls a periodic step with mCount reset before each call. Coin and stage counts are checked
 * alongside the getRightSn codes stored with them, and saved state is checked across restarts of
 * the process.
 */
package com.valdedex.Zuma;

import static com.valdedex.Zuma.Host.call;
import static com.valdedex.Zuma.Host.get;
import static com.valdedex.Zuma.Host.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the jobs rest on. The game's threads don't run here: the tests call the game's own
 * methods, and set up through its own fields the states that play reaches only by chance (colours
 * are random).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {

	private Host h;
	private MySurfaceView v;

	@Before
	public void start() {
		// false leaves the surface uncreated, so launch does not wait for resources and the game's
		// threads never start.
		h = new Host().launch(false);
		v = h.view;
		set(v, "mBall_w", 32);
		set(v, "mBall_h", 32);
		stage(0);
	}

	@After
	public void stop() {
		h.close();
		Play.failOnThreadErrors(h);
	}

	private void stage(int stage) {
		set(v, "mStage", stage);
		// initStage works on the stage index set just before it; the mode is then forced to play.
		call(v, "initStage");
		MySurfaceView.mGameMode = MySurfaceView.GAME_PLAY;
	}

	@SuppressWarnings("unchecked")
	private List<Ball> balls() {
		return (List<Ball>) get(MySurfaceView.class, "mBallLink");
	}

	/** Puts a chain of these colours on the path, its head at waypoint head, 16 apart. */
	private void chain(int head, int... colours) {
		// The head sits at index 0 and each later ball 16 waypoints further back: head 300 with
		// three colours gives 300, 284 and 268.
		balls().clear();
		for (int i = 0; i < colours.length; i++) {
			Ball ball = new Ball();
			ball.mBallPoint = head - 16 * i;
			ball.mBallCol = colours[i];
			balls().add(ball);
		}
		set(v, "mGameState", 2);
	}

	private int points(int i) {
		return balls().get(i).mBallPoint;
	}

	private int integer(String field) {
		return (Integer) get(v, field);
	}

	/** Runs one of the game's periodic steps, on ticks where it acts, while the condition holds. */
	private void tick(String step, BooleanSupplier condition) {
		// The bound of 1000 calls ends a loop whose condition never clears, so the test fails on
		// its checks instead of hanging.
		for (int i = 0; i < 1000 && condition.getAsBoolean(); i++) {
			set(v, "mCount", 0);
			call(v, step);
		}
	}

	private void explodeAndUnite() {
		tick("changeBlastState", () -> (Boolean) get(v, "mBlastFlag"));
		tick("unionBalls", () -> (Boolean) get(v, "mUnionFlag"));
	}

	@Test
	public void rightSnAndTheForgedCoinBalanceReset() {
		String[] tab = Utils.mMatchTab;
		// Worked codes: 25 gives the table entries at 2, 5 and 8, 0 gives entry 0 twice, and a
		// negative count gives the empty string.
		assertEquals(tab[2] + tab[5] + tab[8], MainActivity.getRightSn(25));
		assertEquals(tab[0] + tab[0], MainActivity.getRightSn(0));
		assertEquals("", MainActivity.getRightSn(-3));
		// A balance of 500 stored with the code for 40 does not match, so after the restart it is
		// 0 both in the preferences and in the static.
		MainActivity.mEditor.putInt(MainActivity.USER_MONEY, 500)
				.putString(MainActivity.SEC_CODE, MainActivity.getRightSn(40)).commit();
		h = h.restart();
		h.idle();
		assertEquals(0, MainActivity.mPrefs.getInt(MainActivity.USER_MONEY, -1));
		assertEquals(0, MySurfaceView.mUserMoney);
	}

	@Test
	public void coinsSpentOfflineAreCountedAndSettledWhenTheServiceAnswers() {
		// Taking a life spends 20 of the 60 starting coins: 40 remain, 20 are counted as spent,
		// and the code for 40 is stored.
		MainActivity.dealUserMoney();
		assertEquals(40, MySurfaceView.mUserMoney);
		assertEquals(40, MainActivity.mPrefs.getInt(MainActivity.USER_MONEY, 0));
		assertEquals(20, MainActivity.mPrefs.getInt(MainActivity.USER_MONEY_DEC, 0));
		assertEquals(MainActivity.getRightSn(40), MainActivity.mPrefs.getString(MainActivity.SEC_CODE, ""));
		h.idle();
		assertEquals(40, MySurfaceView.mUserMoney);

		// A service balance of 100 less the 20 still counted as spent gives 80, and the spent
		// count goes back to 0.
		h.activity.getUpdatePoints("coins", 100);
		assertEquals(80, MySurfaceView.mUserMoney);
		assertEquals(0, MainActivity.mPrefs.getInt(MainActivity.USER_MONEY_DEC, -1));
		assertEquals(MainActivity.getRightSn(80), MainActivity.mPrefs.getString(MainActivity.SEC_CODE, ""));
		h.idle();
		assertEquals(80, MySurfaceView.mUserMoney);

		// A balance of 70 with nothing spent is stored as given; a failed update leaves it at 70,
		// and the next life taken counts 20 spent again.
		h.activity.getUpdatePoints("coins", 70);
		assertEquals(70, MainActivity.mPrefs.getInt(MainActivity.USER_MONEY, 0));
		h.activity.getUpdatePointsFailed("unreachable");
		assertEquals(70, MySurfaceView.mUserMoney);
		MainActivity.dealUserMoney();
		assertEquals(20, MainActivity.mPrefs.getInt(MainActivity.USER_MONEY_DEC, 0));
	}

	/** Fires at ball hit of a chain of three whose head is at waypoint head; dx is the side of the hit. */
	private void shoot(int head, int hit, float dx) {
		chain(head, 0, 1, 2);
		// The aim point is the hit ball's waypoint, moved dx to its side, with mBallSend_x set 16
		// to the left of it.
		Waypoint w = ((List<Waypoint>) get(v, "mWayPoint")).get(points(hit));
		set(v, "mBallSend_x", w.x + dx - 16);
		set(v, "mBallSend_y", w.y);
		set(v, "mBallSendCol", 5);
		set(v, "mBallSendState", 2);
		// A ball in flight, state 2, must find its hit within this one moveSendingBall call and go
		// to state 3.
		call(v, "moveSendingBall");
		assertEquals(3, integer("mBallSendState"));
	}

	private void assertLands(int index, int waypoint) {
		// mNeedMoveBallIndex is the index the shot ball takes in the chain and mDesWaypoints the
		// waypoint it lands on.
		assertEquals(index, integer("mNeedMoveBallIndex"));
		assertEquals(waypoint, integer("mDesWaypoints"));
	}

	@Test
	public void aShotBallLandsBesideTheBallItHits() {
		// Waypoint_0: waypoints 0-151 run left, 182-473 run right.
		shoot(120, 0, -5);
		// Head at 120 on a left-running stretch: the left side of ball 0 lands at 136 = 120 + 16,
		// and the right side of ball 2, at 88, lands at 72 = 88 - 16.
		assertLands(-1, 136);
		shoot(120, 2, 5);
		assertLands(-2, 72);
		// Head at 400 on a right-running stretch: the right side of ball 0 lands at 416, and the
		// left side of ball 2, at 368, lands at 352.
		shoot(400, 0, 5);
		assertLands(-1, 416);
		shoot(400, 2, -5);
		assertLands(-2, 352);

		set(v, "mPropTimeCountType", 2);
		set(v, "mPropPos", 2);
		// With a prop showing on ball 2, a hit on the right of ball 0 lands at index 0, waypoint
		// 120.
		shoot(120, 0, 5);
		assertLands(0, 120);
		// After the insert the new ball has colour 5 at index 1, the head has moved up to 136, and
		// the prop has moved with its ball from index 2 to 3.
		tick("insertSendBall", () -> integer("mBallSendState") == 3);
		assertEquals(4, balls().size());
		assertEquals(136, points(0));
		assertEquals(120, points(1));
		assertEquals(5, balls().get(1).mBallCol);
		assertEquals(3, integer("mPropPos"));
		assertEquals(1, integer("mBallSendState"));
	}

	@Test
	public void threeOrMoreExplodeAndScoreWithComboAndChainMultipliers() {
		chain(300, 0, 1, 1, 2);
		// A run of only two, colours 1 1, does not explode and scores nothing.
		call(v, "isNeedBlast", 1, true);
		assertFalse((Boolean) get(v, "mBlastFlag"));
		assertEquals(0, integer("mScore"));

		chain(300, 3, 3, 1, 1, 1, 3, 4);
		set(v, "mPropTimeCountType", 2);
		set(v, "mPropPos", 6);
		// The three 1s at indexes 2 to 4 explode for 300, 100 each; the prop at 6 lies behind the
		// run.
		call(v, "isNeedBlast", 3, true);
		assertEquals(2, integer("mBlastMinIndex"));
		assertEquals(4, integer("mBlastMaxIndex"));
		assertEquals(300, integer("mScore"));
		explodeAndUnite();
		// the gap closed, and the new run of 3 (two ahead, one behind) explodes as a chain: 3 * 100 * 2
		assertEquals(4, balls().size());
		assertEquals(300 + 600, integer("mScore"));
		// The prop index drops by the three balls removed, 6 to 3, and the balls ahead have closed
		// up 16 apart.
		assertEquals(3, integer("mPropPos"));
		assertEquals(points(2) + 16, points(1));
		assertEquals(points(1) + 16, points(0));
		explodeAndUnite();
		// The second explosion leaves a single ball, with mChainBase back at 1.
		assertEquals(1, balls().size());
		assertEquals(1, integer("mChainBase"));

		chain(300, 0, 1, 1, 1, 2);
		call(v, "isNeedBlast", 2, true);
		// A fresh run of three scores 300 * 2 here, bringing the total from 900 to 1500.
		assertEquals(900 + 300 * 2, integer("mScore"));
		chain(300, 0, 1, 1, 2);
		call(v, "isNeedBlast", 1, true);
		// A check that explodes nothing puts mComboBase back to 0.
		assertEquals(0, integer("mComboBase"));
	}

	/** Explodes the run of three at 4-6 with the prop of type in it; ball hidden is hidden (-1: none). */
	private void explodeProp(int type, int hidden, int... colours) {
		chain(300, colours);
		if (hidden >= 0) {
			balls().get(hidden).mBallState = 1;
		}
		set(v, "mPropTimeCountType", 2);
		set(v, "mCurPropType", type);
		set(v, "mPropPos", 5);
		// Index 5 is the middle of the run at 4 to 6; the prop is used up, so its count type goes
		// back to 0.
		call(v, "isNeedBlast", 5, true);
		assertEquals(0, integer("mPropTimeCountType"));
	}

	@Test
	public void propsPauseThePushBackAndWidenTheExplosion() {
		set(v, "mBallMoveRate", 1);
		// Prop type 0 holds the chain still: ten logic calls leave the head where it was, and with
		// the pause counter at 299 one more call ends the hold.
		explodeProp(0, -1, 0, 0, 2, 3, 1, 1, 1, 2);
		explodeAndUnite();
		assertTrue((Boolean) get(v, "mPropPauseWorking"));
		int head = points(0);
		for (int i = 0; i < 10; i++) {
			call(v, "logic");
		}
		assertEquals(head, points(0));
		set(v, "mPropPauseTimeCount", 299);
		call(v, "logic");
		assertFalse((Boolean) get(v, "mPropPauseWorking"));

		explodeProp(2, -1, 0, 0, 2, 3, 1, 1, 1, 2);
		explodeAndUnite();
		head = points(0);
		set(v, "mCount", 0);
		call(v, "ballsMove");
		// Prop type 2 moves the chain back 2 waypoints per move; with mCurBackWaypoints at 200 the
		// next move ends it and the move rate is 1 again.
		assertEquals(head - 2, points(0));
		set(v, "mCurBackWaypoints", 200);
		call(v, "ballsMove");
		assertFalse((Boolean) get(v, "mPropBackWorking"));
		assertEquals(1, integer("mBallMoveRate"));

		// PROP_BLAST widens the run at 4 to 6 to cover indexes 1 to 9.
		explodeProp(MySurfaceView.PROP_BLAST, -1, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2);
		assertEquals(1, integer("mBlastMinIndex"));
		assertEquals(9, integer("mBlastMaxIndex"));
		// widening stops before a ball hidden before the path's start
		explodeProp(MySurfaceView.PROP_BLAST, 7, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2);
		assertEquals(6, integer("mBlastMaxIndex"));
	}

	@Test
	public void onlyTheHighestOpenStageUnlocksAndTheLastClearsAll() {
		MySurfaceView.mPlayerStage = 3;
		set(v, "mStage", 1);
		// Clearing stage index 1 while 3 stages are already cleared leaves the count at 3.
		call(v, "gameWinOrCleared");
		h.idle();
		assertEquals("Stage cleared", Host.dialogTitle());
		assertEquals(3, MySurfaceView.mPlayerStage);
		set(v, "mStage", 3);
		// Clearing index 3, the highest open stage, stores 4 with its code.
		call(v, "gameWinOrCleared");
		assertEquals(4, MainActivity.mPrefs.getInt(MainActivity.PLAYER_STAGE, 0));
		assertEquals(MainActivity.getRightSn(4), MainActivity.mPrefs.getString(MainActivity.SEC_CODE_STAGE, ""));
		// Index 35 is the last stage: clearing it gives All stages cleared, keeps the count at 35,
		// and OK returns to stage select.
		MySurfaceView.mPlayerStage = 35;
		set(v, "mStage", 35);
		call(v, "gameWinOrCleared");
		h.idle();
		assertEquals("All stages cleared", Host.dialogTitle());
		assertEquals(35, MySurfaceView.mPlayerStage);
		h.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MySurfaceView.GAME_SELECT_STAGE, MySurfaceView.mGameMode);
	}

	@Test
	public void theLastLifeLostGivesTheGameOverDialog() {
		MainActivity.mEditor.putInt(MainActivity.USER_MONEY, 20).commit();
		MySurfaceView.mUserMoney = 20;
		// With 20 coins and one ball at waypoint 799, one move reaches the end and takes the last
		// 20 coins; the Game over dialog's negative button quits the app.
		chain(799, 1);
		set(v, "mBallMoveRate", 1);
		set(v, "mCount", 0);
		call(v, "ballsMove");
		h.idle();
		assertEquals(0, MySurfaceView.mUserMoney);
		assertEquals("Game over", Host.dialogTitle());
		h.button(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(h.quit);
	}

	@Test
	public void returningToStageSelectCostsALifeOnlyPastSixtyPercent() {
		// A head at 480 is exactly 60% of the 800 waypoints and leaving costs nothing; at 481 the
		// warning dialog appears and OK takes 20 coins.
		chain(480, 1);
		MySurfaceView.returnSelectStageEntry();
		h.idle();
		assertEquals("Stage select", Host.dialogTitle());
		h.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(60, MySurfaceView.mUserMoney);
		assertEquals(MySurfaceView.GAME_SELECT_STAGE, MySurfaceView.mGameMode);

		chain(481, 1);
		MySurfaceView.returnSelectStageEntry();
		h.idle();
		assertEquals("A life will be lost", Host.dialogTitle());
		h.button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(40, MySurfaceView.mUserMoney);
	}

	@Test
	public void aSavedGameComesBackAsItWasAndABrokenOneFallsBackToStageSelect() throws Exception {
		stage(4);
		chain(300, 1, 2, 2, 3);
		set(v, "mScore", 1234);
		String state = (String) call(v, "getSaveString");
		// Stage index 4 with a four-ball chain and score 1234 gives a 44-line save string, written
		// out for the restarts below.
		assertEquals(44, state.split("\n").length);
		String chain = (String) call(v, "getBallsStateString");
		call(v, "saveGameState");

		h = h.restart();
		v = h.view;
		// After a restart restoreGameState brings back the same save string and chain, in play
		// mode.
		assertTrue((Boolean) call(v, "restoreGameState"));
		assertEquals(state, call(v, "getSaveString"));
		assertEquals(chain, call(v, "getBallsStateString"));
		assertEquals(MySurfaceView.GAME_PLAY, MySurfaceView.mGameMode);

		h = h.restart();
		v = h.view;
		try (FileOutputStream out = h.activity.openFileOutput("game_state.txt", 0)) {
			// The regex drops the last line, leaving 43, and the restore refuses the file.
			out.write(state.replaceFirst("\n[^\n]*\n$", "\n").getBytes());
		}
		assertFalse((Boolean) call(v, "restoreGameState"));
		try (FileOutputStream out = h.activity.openFileOutput("game_state.txt", 0)) {
			// With the leading 4 line turned into a word, Start falls back to stage select.
			out.write(state.replaceFirst("^4\n", "four\n").getBytes());
		}
		set(v, "mProcessCurrent", 2576);
		h.tap(400, 380);
		assertEquals(MySurfaceView.GAME_SELECT_STAGE, MySurfaceView.mGameMode);
	}

	@Test
	public void focusUndoesOnlyWhatItsLossDid() {
		// The game was paused before focus went, so only the muting is recorded
		// (mLostFocusPauseFlag 2); focus back unmutes but leaves the pause.
		MySurfaceView.mGamePause = true;
		h.focus(false);
		assertTrue(MySurfaceView.mMusicOff);
		assertEquals(2, MainActivity.mLostFocusPauseFlag);
		h.focus(true);
		assertTrue(MySurfaceView.mGamePause);
		assertFalse(MySurfaceView.mMusicOff);
		MySurfaceView.mGameMode = MySurfaceView.GAME_SELECT_STAGE;
		// Outside play, losing focus does not mute.
		h.focus(false);
		assertFalse(MySurfaceView.mMusicOff);
	}

	@Test
	public void everyPathEndsAtItsStagesEndMarker() {
		for (int n = 0; n < 12; n++) {
			set(v, "mStage", n);
			call(v, "initWayPoints");
			assertEquals(800, get(MySurfaceView.class, "mTotalWayPointNumber"));
			@SuppressWarnings("unchecked")
			List<Waypoint> path = (List<Waypoint>) get(v, "mWayPoint");
			Waypoint end = path.get(799);
			// The last waypoint is the stage's end marker converted to pixels as (p + 8) * 2.
			assertEquals((Utils.mStageEndPoints[n][0] + 8) * 2, end.x, 0.01);
			assertEquals((Utils.mStageEndPoints[n][1] + 8) * 2, end.y, 0.01);
			for (int i = 1; i < path.size(); i++) {
				Waypoint a = path.get(i - 1), b = path.get(i);
				// Neighbouring waypoints are at most about 2 pixels apart, and every point lies
				// within x 0 to 640 and y 16 to 380.
				assertTrue(Math.hypot(a.x - b.x, a.y - b.y) <= 2.01);
				assertTrue(b.x >= 0 && b.x <= 640 && b.y >= 16 && b.y <= 380);
			}
		}
	}
}
