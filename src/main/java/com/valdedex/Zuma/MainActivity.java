/*
 * Runs the game's activity: it sizes the game to the screen, restores the player's cleared-stage
 * count and point balance from shared preferences, and keeps the balance in step with the
 * AppConnect points service. onCreate sets the static mContext, mPrefs and mEditor that the static
 * helpers rely on, so it must run before any of them. Each stored value is checked against a
 * getRightSn string and reset when the two differ. onResume requests the server balance, and the
 * two notifier callbacks then set MySurfaceView.mUserMoney. dealUserMoney charges a life on the
 * server, or offline locally with a pending-deduction counter that the next successful callback
 * settles.
 */
package com.valdedex.Zuma;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.io.File;

public class MainActivity extends Activity implements UpdatePointsNotifier {

	/**
	 * Preference keys and their defaults. SEC_CODE holds the check string for USER_MONEY, and
	 * SEC_CODE_STAGE the one for PLAYER_STAGE. USER_MONEY_DEC counts points deducted locally while
	 * the server could not be reached.
	 */
	public static final String SEC_CODE = "sec_code";
	public static final String SEC_CODE_DEFAULT = "";
	public static final String PLAYER_STAGE = "player_stage";
	public static final int PLAYER_STAGE_DEFAULT = 0;
	public static final String USER_MONEY = "user_money";
	public static final int USER_MONEY_DEFAULT = 0;
	public static final String USER_MONEY_DEC = "user_money_dec";
	public static final int USER_MONEY_DEC_DEFAULT = 0;
	public static final String SEC_CODE_STAGE = "sec_code1";
	public static final String SEC_CODE_STAGE_DEFAULT = "";

	private MySurfaceView mMySurfaceView;

	/**
	 * The base frame that screen sizes are divided by; for example, a 480-pixel-tall screen gives
	 * a height factor of 2.0.
	 */
	private static float mBaseScreenW = 320; // 定义基准宽
	private static float mBaseScreenH = 240; // 定义基准高
	private static int FIRST_MONEY = 60;
	public static int MONEY_PER_LIFE = 20;
	/**
	 * Set by the last points callback: true after a success, false after a failure. dealUserMoney
	 * uses it to choose between the server and the local pending counter.
	 */
	private static boolean mNetOk = false;
	public static boolean mExitFlag = false;
	public static int mLostFocusPauseFlag = 0; // 0－其它状态 1－暂停 2－静音 3－即暂停又静音


	/**
	 * Static so the static helpers can reach the activity and preferences; mContext is also cast
	 * to UpdatePointsNotifier, which holds because this class implements it.
	 */
	public static Context mContext;
	public static SharedPreferences mPrefs;
	public static SharedPreferences.Editor mEditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		// Hide status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Get rid off title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 自适应屏幕
		initMySurfaceViewData();

		// The window feature is requested and the scale fields are filled before the layout is
		// set; Android rejects requestWindowFeature once content has been set.
		setContentView(R.layout.main);

		mMySurfaceView = findViewById(R.id.zuma_view);

		if (mMySurfaceView == null) {
			Log.e("waga", "mMySurfaceView = null");
		} else {
			Log.e("waga", "mMySurfaceView != null");
		}

		// 初始化万普平台
		AppConnect.getInstance(this);

		// 共享参数
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mEditor = mPrefs.edit();

		// 读取玩家已通过关卡数
		MySurfaceView.mPlayerStage = mPrefs.getInt(PLAYER_STAGE,
				PLAYER_STAGE_DEFAULT);

		// 防止修改存储的关卡信息
		if (MySurfaceView.mPlayerStage > 0) {
			// A stored stage count above 0 must come with a matching check string; if they differ,
			// the count returns to 0 both in preferences and in memory.
			String secCord = mPrefs.getString(SEC_CODE_STAGE,
					SEC_CODE_STAGE_DEFAULT);
			String rightCord = getRightSn(MySurfaceView.mPlayerStage);
			if (!secCord.equals(rightCord)) {
				// 恢复玩家通过关卡数
				mEditor.putInt(PLAYER_STAGE, PLAYER_STAGE_DEFAULT);
				mEditor.commit();
				MySurfaceView.mPlayerStage = PLAYER_STAGE_DEFAULT;
			}
		}

		// Read before the first-run check. On first run preferences receive FIRST_MONEY while this
		// in-memory value keeps what was read here, until a points callback sets it.
		MySurfaceView.mUserMoney = mPrefs.getInt(USER_MONEY, USER_MONEY_DEFAULT);

		// It is a first run only when neither PLAYER_STAGE nor USER_MONEY has been stored.
		// Otherwise a balance whose check string differs is set to 0 in preferences.
		if (appFirstRun()) {
			mEditor.putInt(USER_MONEY, FIRST_MONEY);
			mEditor.commit();
		} else {
			String secCord = mPrefs.getString(SEC_CODE, SEC_CODE_DEFAULT);
			String rightCord = getRightSn(MySurfaceView.mUserMoney);
			if (!secCord.equals(rightCord)) {
				// 闯关币置零
				mEditor.putInt(USER_MONEY, 0);
				mEditor.commit();
			}
		}

	}

	@Override
	protected void onResume() {

		// 获取积分余额
		getPoints();

		super.onResume();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// Only GAME_PLAY is handled. The flag records just what this method paused or muted,
		// so regaining focus undoes only that. For example, if the user had already paused with
		// music on, the flag becomes 2 and regaining focus only restarts the music.
		if (MySurfaceView.mGameMode == MySurfaceView.GAME_PLAY) {

			if (!hasFocus) {

				// Cleared first so that the flag reflects only what this loss of focus changes.
				mLostFocusPauseFlag = 0;

				// 如果当前游戏未暂停，则暂停游戏
				if (!MySurfaceView.mGamePause) {
					MySurfaceView.mGamePause = true;
					mLostFocusPauseFlag = 1;
				}

				// 如果当前音乐未关闭，则关闭音乐
				if (!MySurfaceView.mMusicOff) {
					MySurfaceView.mMusicOff = true;
					if (MySurfaceView.mMediaPlayer.isPlaying()) {
						MySurfaceView.mMediaPlayer.pause();
					}
					if (mLostFocusPauseFlag == 0) {
						mLostFocusPauseFlag = 2;
					} else {
						mLostFocusPauseFlag = 3;
					}
				}
			} else {
				if (mLostFocusPauseFlag == 1 || mLostFocusPauseFlag == 3) {
					MySurfaceView.mGamePause = false;
				}
				if (mLostFocusPauseFlag == 2 || mLostFocusPauseFlag == 3) {
					MySurfaceView.mMusicOff = false;
					MySurfaceView.mMediaPlayer.start();
				}
				mLostFocusPauseFlag = 0;
			}
		}
	}

	// 屏蔽回退键
	@Override
	public void onBackPressed() {
	}

	// 退出游戏
	public static void quitGame() {

		// 加入退出游戏标识
		mExitFlag = true;

		// 释放广告插件占用的资源
		AppConnect.getInstance(mContext).finalize();

		// 释放播放器
		MySurfaceView.mMediaPlayer.release();

		// 删除游戏执行情况文件
		if (MySurfaceView.mGameMode != MySurfaceView.GAME_PLAY
				|| MySurfaceView.mGameStop) {
			// The state file in the app's files directory is kept only while a level is
			// running in GAME_PLAY and not stopped.
			File file = new File(mContext.getFilesDir(), MySurfaceView.GAME_SAVE_FILE_NAME);
			if (file.exists()) {
				file.delete();
			}
		}

		// 短暂等待后退出
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}

		System.exit(0);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Stage selection is offered only during GAME_PLAY, and the settings item is always
		// hidden; returning true lets the menu be shown.
		MenuItem menuitem = menu.findItem(R.id.select_stage);

		if (MySurfaceView.mGameMode != MySurfaceView.GAME_PLAY) {
			menuitem.setVisible(false);
		} else {
			menuitem.setVisible(true);
		}

		// 隐藏游戏设置项
		menuitem = menu.findItem(R.id.setting);
		menuitem.setVisible(false);

		return true;
	}

	// 产生菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.game_menu, menu);
		return true;
	}

	// 使用menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.more_free_apps: // 免费增加生命
			MySurfaceView.confAddLife();
			break;
		case R.id.my_other_apps: // 我的其它应用
			AppConnect.getInstance(this).showMore(this);
			break;
		case R.id.user_feed_back: // 用户反馈
			AppConnect.getInstance(this).showFeedback();
			break;
		case R.id.select_stage: // 返回关卡选择
			MySurfaceView.returnSelectStageEntry();
			break;
		case R.id.about: // 相关信息
			about();
			break;
		}
		// Returning false lets the platform's normal menu handling continue after the item is
		// handled.
		return false;
	}

	// 自适应屏幕
	private void initMySurfaceViewData() {

		DisplayMetrics displayMetrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// 获得屏幕宽度
		MySurfaceView.mScreenW = displayMetrics.widthPixels;

		// 获得屏幕高度
		MySurfaceView.mScreenH = displayMetrics.heightPixels;

		// The height factor also scales the play width, which keeps the 320:240 shape. On an
		// 800x480 screen: mAdjust = 480/240 = 2.0, mAdjust_w = 800/320 = 2.5, and mGameScreenW =
		// 320*2.0 = 640, narrower than the 800-pixel screen.
		MySurfaceView.mAdjust = MySurfaceView.mScreenH / mBaseScreenH;

		MySurfaceView.mAdjust_w = MySurfaceView.mScreenW / mBaseScreenW;

		MySurfaceView.mGameScreenW = mBaseScreenW * MySurfaceView.mAdjust;
	}

	/**
	 * Leaves play for stage selection: it restores the pause and music state from the focus flag,
	 * loads the selection background and switches the mode. A true decLife also charges one life
	 * through dealUserMoney.
	 */
	public static void returnSelectStageWindow(boolean decLife) {

		// This uses the same restore as regaining focus, and clears the flag as it does.
		if (mLostFocusPauseFlag == 1 || mLostFocusPauseFlag == 3) {
			MySurfaceView.mGamePause = false;
		}
		if (mLostFocusPauseFlag == 2 || mLostFocusPauseFlag == 3) {
			MySurfaceView.mMusicOff = false;
			MySurfaceView.mMediaPlayer.start();
		}
		mLostFocusPauseFlag = 0;

		// 更新游戏背景图片
		MySurfaceView.mBgPic = BitmapFactory.decodeResource(
				mContext.getResources(), R.drawable.select_stage);

		// 切换到关卡选择状态
		MySurfaceView.mGameMode = MySurfaceView.GAME_SELECT_STAGE;

		// 从游戏过程达到成功或失败时，处理闯关币
		if (decLife) {
			dealUserMoney();
		}
	}

	// 判断应用是否为第一次运行
	private boolean appFirstRun() {
		// -1 tells an absent key apart from a stored 0, so a player who has saved a balance of 0
		// is not treated as new.
		int playerStage = mPrefs.getInt(PLAYER_STAGE, -1);
		int iUserMoney = mPrefs.getInt(USER_MONEY, -1);
		if (playerStage == -1 && iUserMoney == -1) {
			return true;
		}
		return false;
	}

	// 关于说明
	public static void about() {
		new AlertDialog.Builder(mContext).setTitle(R.string.about)
				.setMessage(R.string.about_detail)
				.setPositiveButton(R.string.string_ok, null).create().show();
	}

	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {

		Log.e("waga", "getUpdatePointsSucc");

		// Settles offline deductions against the server total. For example, with pointTotal 100
		// and 40 pending, the local balance becomes 60, 40 points are spent on the server, and the
		// pending count is cleared. The check string is then rebuilt for the new balance.
		mNetOk = true;

		// 如果不使用网络，直接扣除的闯关币未被处理
		int iUserMoneyDec = mPrefs.getInt(USER_MONEY_DEC, USER_MONEY_DEC_DEFAULT);

		// 没有直接扣除的闯关币，直接由服务器上的余额修正
		if (iUserMoneyDec == 0) {
			MySurfaceView.mUserMoney = pointTotal;
			mEditor.putInt(USER_MONEY, MySurfaceView.mUserMoney);
			mEditor.commit();
		} else {
			// step1:对修改过的余额进行处理
			MySurfaceView.mUserMoney = pointTotal - iUserMoneyDec;

			// step2:修改服务器上的余额
			AppConnect.getInstance(this).spendPoints(iUserMoneyDec, this);

			// step3:修改本地余额与计数
			mEditor.putInt(USER_MONEY, MySurfaceView.mUserMoney);
			mEditor.putInt(USER_MONEY_DEC, 0);
			mEditor.commit();
		}

		// step4:修改校验和
		mEditor.putString(SEC_CODE, getRightSn(MySurfaceView.mUserMoney));
		mEditor.commit();
	}

	@Override
	public void getUpdatePointsFailed(String error) {

		Log.e("waga", "getUpdatePointsFailed");

		// On failure the stored balance is kept, with 0 when none is stored, and its check string
		// is rebuilt so the stored pair still matches.
		mNetOk = false;

		// 原有闯关币未修改
		int iUserMoney = mPrefs.getInt(USER_MONEY, 0);
		if (iUserMoney == 0) {
			MySurfaceView.mUserMoney = 0;
		} else {
			MySurfaceView.mUserMoney = iUserMoney;
		}

		// 修改校验和
		mEditor.putString(SEC_CODE, getRightSn(MySurfaceView.mUserMoney));
		mEditor.commit();
	}

	// 闯关币的处理
	public static void dealUserMoney() {

		Log.e("waga", "dealUserMoney");

		// Online, the amount is subtracted in memory and spent on the server; preferences are not
		// changed here. Offline, both the stored balance and the pending count change. For
		// example, a stored 60 with 0 pending becomes 40 with 20 pending, and getPoints is called
		// again so a later success can settle it.
		if (mNetOk) {
			// 减少用户闯关币
			MySurfaceView.mUserMoney -= MONEY_PER_LIFE;
			AppConnect.getInstance(mContext).spendPoints(MONEY_PER_LIFE,
					(UpdatePointsNotifier) mContext);
		} else {
			// 由于没有网络，因此直接由本地闯关币减少,并增加直接扣除的闯关币计数
			int iUserMoney = mPrefs.getInt(USER_MONEY, USER_MONEY_DEFAULT);
			mEditor.putInt(USER_MONEY, iUserMoney - MONEY_PER_LIFE);
			MySurfaceView.mUserMoney = iUserMoney - MONEY_PER_LIFE;
			int iUserMoneyDec = mPrefs.getInt(USER_MONEY_DEC,
					USER_MONEY_DEC_DEFAULT);
			mEditor.putInt(USER_MONEY_DEC, iUserMoneyDec + MONEY_PER_LIFE);
			mEditor.commit();
			getPoints();
		}

		// 修改校验和
		mEditor.putString(SEC_CODE, getRightSn(MySurfaceView.mUserMoney));
		mEditor.commit();
	}

	// 判断网络是否畅通
	public boolean haveInternet() {
		ConnectivityManager cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cManager.getActiveNetworkInfo();
		// False when there is no active network or the active one reports that it is unavailable.
		if (info == null || !info.isAvailable()) {
			return false;
		}
		return true;
	}

	// 列出广告清单
	public static void showAdlist() {
		AppConnect.getInstance(mContext).showOffers(mContext);
	}

	// 获得积分金额
	public static void getPoints() {
		AppConnect.getInstance(mContext).getPoints(
				(UpdatePointsNotifier) mContext);
	}

	// 返回校验和
	public static String getRightSn(int money) {
		// Builds the check string from mMatchTab entries chosen by the decimal digits of money,
		// followed by those of money/3. For example, 25 picks entries 2 and 5 and then entry 8
		// (25/3 = 8); 0 picks entry 0 twice.
		String strTenp;
		String strSn = "";

		if (money < 0) {
			return strSn;
		}

		try {
			// 校验第一部分数据
			String strFirst = String.valueOf(money);
			for (int i = 0; i < strFirst.length(); i++) {
				strTenp = strFirst.substring(i, i + 1);
				strSn += Utils.mMatchTab[Integer.parseInt(strTenp)];
			}
			// 校验第二部分数据
			String strSecond = String.valueOf(money / 3);
			for (int i = 0; i < strSecond.length(); i++) {
				strTenp = strSecond.substring(i, i + 1);
				strSn += Utils.mMatchTab[Integer.parseInt(strTenp)];
			}
		} catch (NumberFormatException e) {
			strSn = "";
		}
		return strSn;
	}
}
