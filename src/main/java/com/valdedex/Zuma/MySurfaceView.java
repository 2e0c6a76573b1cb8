/*
 * Runs a chain-shooting ball game on a SurfaceView: a draw thread repaints every 20 ms, and a
 * logic thread first cuts the ball images and then ticks the game every 20 ms. mGameMode picks
 * what both threads do: the loading logo, the stage-select pages, or play. In play, each ball in
 * mBallLink holds an index into mWayPoint, a path read from an asset file. Each tick moves the
 * chain, flies or inserts the fired ball, blasts runs of three or more of one colour, closes the
 * gaps and runs timed props. Touches move the launcher, fire and press icons. Dialogs are
 * requested through a Handler, and a game can be saved to two private files and restored from
 * them.
 */
package com.valdedex.Zuma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.waps.AppConnect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Implements SurfaceHolder.Callback so that both worker threads are started in surfaceCreated and
 * their loops end once surfaceDestroyed clears flag.
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder sfh;
	private Paint paint;
	private Canvas canvas;
	/**
	 * Loop condition shared by DrawThread and LogicThread; set true when the surface appears and
	 * false when it is destroyed.
	 */
	private boolean flag;

	/**
	 * mAdjust scales design-space vertical values (getRealValue_V, waypoint x and y, launcher and
	 * stat bar y), and mAdjust_w scales horizontal ones (getRealValue_H, stage-select tiles and
	 * arrows); initGame already reads both, so they must be set before the view is built.
	 */
	public static float mAdjust; // 调整系数
	public static float mAdjust_w; //调整宽系数                   
	private static final int MAX_STAGES = 36;
	private DrawThread threadDraw;
	private LogicThread threadLogic;

	private boolean mResourceInitedFlag;
	private int mGameState;
	/**
	 * Ball states: SIGHTLESS balls are hidden and skipped by movement, collisions and colour
	 * counts; BLAST balls show the explosion frames until changeBlastState hides them.
	 */
	private static int BALLS_STATE_SIGHTLESS = 1;
	public static int BALLS_STATE_NORMAL = 2;
	private static int BALLS_STATE_BLAST = 3;

	/**
	 * Parking y far below the screen; the send and prepare balls are moved here to hide them
	 * between stages and after a loss or win.
	 */
	private static final int HIDE_BALL_Y = 5000; // 隐藏球

	private int mBallStateInc = 1;
	/**
	 * Rolling-animation frame 0..15, shared by every normal ball; changeBallsState counts it down
	 * and wraps 0 back to 15.
	 */
	private int mBallState; // 球状态
	/**
	 * Waypoints added to each ball per move: BALL_MAX_RATE during the opening rush, the stage rate
	 * later, -BACK_RATE while the back prop runs, and up to SPEED_UP_MAX after a ball leaves the
	 * path.
	 */
	private int mBallMoveRate; // 球移动速度
	private int mBallMoveRateStage; // 球移动速度
	/**
	 * The chain moves only on ticks where mCount is a multiple of this value; larger means slower.
	 */
	private int mBallMoveFreq; // 球移动频率
	/**
	 * Tick counter that wraps from 399 to 0 in logic(); every frequency check in the play logic
	 * takes a modulo of it.
	 */
	private int mCount; // 时间
	private int mScore; // 分数
	private int mChainBase;// 连新倍数 每成功连携一次就增加一倍
	private int mComboBase; // 连击倍数

	private static final int GAME_LOGO = 1;
	public static final int GAME_SELECT_STAGE = 2; // 选择关卡
	static final int GAME_PLAY = 3; // 游戏

	public static int mScreenW;
	public static int mScreenH;

	private static final int ROW_R_X = 262;
	private static final int STAGE_X = 4;
	private static final int LIFE_X = 54;
	private static final int SCORE_X = 84;
	private static final int TEXT_Y = 236;
	private static final int ROW_Y = 116;
	private static final int ROW_L_X = 24;
	private static final float STAT_Y = TEXT_Y - 11;
	

	public static int START_GAME_X = 138; // 开始游戏
	public static int START_GAME_Y = 180;

	private static final int PAGE_STAGES = 12;

	private Bitmap mProcessPic;
	private Bitmap mStartGamePic;

	public static Bitmap mBgPic;
	private Bitmap mFilterPic;

	private int mBall_w; 
	private int mBall_h; 
	private Bitmap[][][] mBallsPic; // 球图片 ，第一个下标表示颜色，第二个下标表示4×4中的状态，第三个下标表示角度。
	private Bitmap mSendPic; // 发射框
	
	private Bitmap mOpenStagePic;
	private Bitmap mLockStagePic;
	private Bitmap mArrowLeftPic;
	private Bitmap mArrowRightPic;
	private Bitmap mStatPic;

	private Bitmap[] mBlastPic; // 爆炸图片
	
	private Bitmap[] mEndPic; //每关终点图片
	private int mSend_w; //发射框宽度，用于计算居中发射中心
	private float mSend_x; //发射框X坐标，也即发射中心的X坐标
	private float mSend_y; //发射框Y坐标
	private float mStat_y; //分数文字Y坐标

	private float mBallSend_x;
	private float mBallSend_y; //左上角坐标
	private float mBallPrepare_x; //左上角坐标
	private float mBallPrepare_y;
	
	private float mBallSendHit_x;
	private float mBallSendHit_y; // 碰撞时发射球左上角坐标


	/**
	 * Life of the fired ball: NOT_SEND on the launcher, MOVE after a tap, INSERT after a hit;
	 * usePrepareBall returns it to NOT_SEND. The chain does not move while it is INSERT, so it
	 * stands still through the insertion, any blast and the closing of the gap.
	 */
	private int mBallSendState;
	private static final int BALLSEND_STATE_NOT_SEND = 1;
	private static final int BALLSEND_STATE_MOVE = 2;
	private static final int BALLSEND_STATE_INSERT = 3;

	/**
	 * mCurrentBallNumber grows for spawned balls and for every inserted shot, so fired balls also
	 * count toward mTotalBallNumber; spawning stops and a clear can happen once it reaches the
	 * total.
	 */
	private int mTotalBallNumber; //此关卡总共的球的数目
	private int mCurrentBallNumber; // 当前球的数目

	private static final float BALL_SEND_OFFSET_X = 20; // 发射球X偏移量
	private static final float BALLSEND_SEND_OFFSET_Y = 6; // 发射球Y中心与发射框Y中心距离
	private static final float BALLPREPARE_SEND_OFFSET_Y = 10; // 准备球Y中心与发射框Y中心距离

	private float mPreTouch_x; // 上一个点触屏的X		

	/**
	 * Distinct colours of the visible balls, rebuilt by getExistColor so that the send and prepare
	 * balls only take colours still on the path.
	 */
	private LinkedList<Integer> mExistColorLink;
	/**
	 * The chain from head (index 0, furthest along the path) to tail. It is static so that the
	 * static returnSelectStageEntry can read the head position.
	 */
	private static LinkedList<Ball> mBallLink;
	/**
	 * Path points in screen pixels after initWayPoints scales them; a ball's mBallPoint indexes
	 * this list.
	 */
	private LinkedList<Waypoint> mWayPoint;

	/**
	 * The same offset is also kept off the end of the path: mTotalWayPointNumber is the point
	 * count minus 16, so the head can still index 16 points past the exit.
	 */
	private static final int NEI_BALL_WAYPOINTS_OFFSET = 16; // 相邻两个球之间的航点间隔
	private static final int BALL_X_COUNT = 4; // 球状态图片列数
	private static final int BALL_Y_COUNT = 4; // 球状态图片行数
	private static final int BALL_MAX_STATE = 16; // 球状态数目
	private static final int BALL_MAX_RATE = 4; // 开局时球的移动速度
	private static final int BALL_MAX_ANGLE = 24; // 球旋转角度数目
	private static final int BALL_MAX_COL = 7; // 最大颜色数(总计)
	private int mMaxBallColor;

	/**
	 * Waypoint index at which a ball counts as leaving the path; the opening rush ends at a
	 * quarter of it, and the costly-quit check uses 0.6 of it.
	 */
	private static int mTotalWayPointNumber; // 总的航点数目
	private int mCurBackWaypoints; // 当前需要恢复的航点数目
	/**
	 * Waypoint given to the inserted ball; mNeedMoveBallIndex is -1 to put it in front of the
	 * head, -2 to append it 16 behind the tail, or k to insert after ball k while balls 0..k are
	 * pushed forward.
	 */
	private int mDesWaypoints; // 发射目标航点位置
	private int mNeedMoveBallIndex; // 需要移动球的索引,即发射目标球
	private float mNeedMoveTo_x;
	private float mNeedMoveTo_y; //移动到的目标位置
	/**
	 * Counts 0..4 through the insertion; after the last step it stays at 4 until the next hit
	 * resets it.
	 */
	private int mInsertStep; // 插入一个球的步数
	private static final int INSERT_STEPS = 4; // 一个球插入的步数
	private int mLastCol;

	/**
	 * mBlastState is the explosion frame 0..3; mBlastMinIndex..mBlastMaxIndex is the inclusive
	 * chain range being blasted and later removed.
	 */
	private int mBlastState;
	private boolean mBlastFlag;
	private int mBlastMinIndex;
	private int mBlastMaxIndex;
	private static final int BLAST_MAX_STATE = 4; // 爆炸状态数目
	private static final int CHAIN_SCORE_BASE = 100;
	private static final float SENDING_BALL_RATE = 8; // 发射球移动的速率 每次移动的像素
	private boolean mUnionFlag; // 联结球的标志
	private boolean mBlastTailFlag; // 拆爆尾部球的标志

	/**
	 * Loading bar ratio: mProcessCurrent counts rotated ball images made by initBallPic against
	 * mProcessTotal; the Start button appears and works only when they are equal.
	 */
	private int mProcessTotal; // 进度条分母
	private int mProcessCurrent; // 进度条分子
	private boolean mInitingPics;

	private static final float MAX_ERROR = 4; // 点击时移动的最大距离

	private static final float SEND_Y = 208; //发射框基准坐标
	private static final float SEND_MOVE_RATE = 3; // 发射器移动速度

	/**
	 * Icon ids index both mFunctionsPics and mFuncIconsCenter, and are stored in mPressIndex while
	 * an icon is held.
	 */
	public static int ICON_ADD_LIFE = 0;
	public static int ICON_PLAY_PAUSE = 1;
	public static int ICON_MUSIC_SWITCH = 2;
	public static int ICON_RETURN_SELECT_STAGE = 3;
	public static int ICON_HELP = 4;
	public static int ICON_MAX = 5;
	/**
	 * Message codes the logic thread posts to handler to open the matching result dialog.
	 */
	public static final int CHOOSE_LIFE_IS_ZERO = 0;
	public static final int CHOOSE_WHEN_CLEAR_STAGE = 1;
	public static final int CHOOSE_WHEN_FAILED = 2;
	public static final int CHOOSE_WHEN_CLEAR_ALL_STAGE = 3;

	
	public static final String GAME_SAVE_FILE_NAME = "game_state.txt";
	private final String BALLS_SAVE_FILE_NAME = "balls_state.txt";

	/**
	 * Maps the SOUND_* constants to the sample ids returned by SoundPool.load.
	 */
	private HashMap<Integer, Integer> soundPoolMap;
	public static final int PROP_BLAST = 1;
	private static final int PROP_INDEX_MAX = 10;
	private static final int PROP_TOTAL = 4;
	private static final int MIN_SHOW_PROP_INTERVAL = 200; //帧
	private static final int MAX_SHOW_PROP_INTERVAL = 500; //帧	
	/**
	 * mNextPropTime is drawn from 200..699 ticks; a prop appears when mPropTimeCount reaches it
	 * exactly.
	 */
	private int mNextPropTime; //下一个道具的时机
	private static final int PROP_LAST_TIME = 500; //道具持续时间
	private int mPropTimeCount; //道具计时
	private static final int PROP_TIME_COUNT_WAIT = 0; //道具被击中,等待生效
	private static final int PROP_TIME_COUNT_TYPE_TO_SHOW = 1; //等待道具出现
	private static final int PROP_TIME_COUNT_TYPE_TO_HIDE = 2; //道具准备隐藏
	private int mPropPos; //道具位置索引
	private Bitmap[][] mPropPic;
	private static final int PROP_BACK_WAYPOINTS = 200; //道具回退的航点数
	private static final int BACK_RATE = 2; //回退速度
	private static final int PROP_PAUSE_LAST_TIME = 300; 
	private static final int PROP_POINT_LAST_TIME = 400;
	private boolean mPropPauseWorking;
	private boolean mPropBackWorking;

	private boolean mPropPointWorking;
	/**
	 * Prop phase: TO_SHOW counts down to the next prop, TO_HIDE shows it on ball mPropPos for up
	 * to PROP_LAST_TIME ticks, and WAIT means the prop ball is blasting and propWorking will run
	 * once the run is removed.
	 */
	private int mPropTimeCountType;
	private Bitmap[] mFunctionsPics;

	private int mBallPrepareCol; // 准备球的颜色
	private int mBallSendCol; // 发射球颜色

	Vibrator mVibrator;
	public int mFuncIconHalfHeight; //正方形功能按钮的一半边长
	public int[][] mFuncIconsCenter; // 功能按钮的中心点坐标数组（第一下标功能按钮，第二下标（0：X；1：Y））

	private static final int SLOW_DOWN_BALL_MOVE_FREQ = 3; //减速
	private static final int SLOW_DOWN_WAYPOINTS = 200;
	private static final int SPEED_UP_FREQ = 20; //加速
	private static final int SPEED_UP_MAX = 8;
	private static final int PROP_PAUSE = 0;
	private static final int PROP_POINT = 3;
	private static final int PROP_BACK = 2;
	private static final int PROP_BLAST_BOUNTY_BALLS = 3; // 爆炸额外球

	public static MediaPlayer mMediaPlayer = null;
	public static boolean mGamePause = false;
	public static boolean mMusicOff = false;

	/**
	 * Stage-select page 0..2; page p shows stages p*12 .. p*12+11.
	 */
	private int mPage = 0; //0,1,2
	// function icon
	public static int ICON_GAP = 12; //游戏功能按钮开始时候的垂直间隔(单位:像素)
	public static int ICON_ENLARGE_NUMBER = 8;
	public static int PROCESS_X = 112; // 进度条
    public static int PROCESS_Y = 155; // 进度条
    public static int PROCESS_LENGTH = 113;
    public static int PROCESS_PERCENT_X = 238; // 进度条显示百分比
    public static int PROCESS_PERCENT_Y = 160; // 进度条显示百分比

	/**
	 * Lets the logic thread ask for dialogs: each message code runs the matching choose method on
	 * the looper of the thread that built this Handler.
	 */
	private Handler handler=new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case CHOOSE_LIFE_IS_ZERO:
				chooseAddLifeOrQuitGame();
				break;
			case CHOOSE_WHEN_CLEAR_STAGE:
				chooseWhenClearStage();
				break;
			case CHOOSE_WHEN_FAILED:
				chooseWhenFailed();
				break;
			case CHOOSE_WHEN_CLEAR_ALL_STAGE:
				chooseWhenClearAllStage();
				break;
			}			
		}
	};




	/**
	 * Besides icon ids in play, stage select stores tiles 0..11 and arrows 12 (back) and 13
	 * (forward), and the logo screen stores 0 for the Start button.
	 */
	private int mPressIndex = -1; //-1为没有功能按钮被按下,等于icon类型的常量表示被按下的icon


	private SoundPool soundPool;
	private static final int SOUND_SHOT = 1;
	private static final int SOUND_INSERT = 2;
	private static final int SOUND_BLAST = 3;
	private static final int SOUND_WIN = 4;
	private static final int SOUND_LOSE = 5;
	private static final int SOUND_CHANGE_PAGE = 6;
	private static final int SOUND_SELECT_STAGE = 7;
	private static final int SOUND_SELECT_LOCK = 8;

	private static final int THREAD_INTERVAL = 20;
	/**
	 * Lives are derived from this: getLeftLife divides it by MainActivity.MONEY_PER_LIFE.
	 */
	public static int mUserMoney;
	/**
	 * Once the head is past this fraction of the path, leaving the stage shows the warning dialog
	 * instead of the plain one.
	 */
	public static float mCannotQuitStand = 0.6f;
	/**
	 * A third value of mGameState, after GAME_STAGE_START (1) and GAME_PLAYING (2): some ball has
	 * reached the end, and the rest are drained faster.
	 */
	private static final int GAME_BALL_OUT_PATH = 3;

	/**
	 * Registers for surface callbacks, sets up the white anti-aliased paint, takes focus so that
	 * key events such as Back arrive, and loads the logo-screen resources through initGame; no
	 * thread runs until the surface exists.
	 */
	public MySurfaceView(Context context, AttributeSet attr) {
		super(context, attr);
		sfh = getHolder();
		sfh.addCallback(this);
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setKeepScreenOn(true);

		initGame();		
	}

	private static final int GAME_STAGE_START = 1;
	private static final int GAME_PLAYING = 2;

	/**
	 * Width of the play field; the panel from here to mScreenW holds the function icons, and
	 * touches there never steer the launcher.
	 */
	public static float mGameScreenW;

	/**
	 * Highest unlocked stage index; every stage up to and including it is open on the select
	 * screen.
	 */
	public static int mPlayerStage = 0;

	/**
	 * Synchronized like initStage, so that a stage restarted from a dialog click cannot interleave
	 * with a running tick.
	 */
	private synchronized void logic() {

		mCount++;
		if(mCount >= 400){
			mCount = 0;
		}

		switch (mGameMode) {
		case GAME_LOGO:
			logicLogo();
			break;
		case GAME_SELECT_STAGE:
			logicSelectStage();
			break;
		case GAME_PLAY:
			logicGamePlay();
			break;
		}
	}

	private void logicLogo(){

	}

	private void logicSelectStage(){

	}
	/**
	 * The order matters: prop timers expire first, the pause prop then freezes animation and
	 * movement, a hit found by moveSendingBall is handled by insertSendBall, and blasts finish
	 * before unionBalls closes the gap. redisplayHidedBalls runs last so that balls pushed below
	 * waypoint 0 return at the end of the tick.
	 */
	private void logicGamePlay(){
		if(mPropPauseWorking){
			mPropPauseTimeCount++;
			if(mPropPauseTimeCount >= PROP_PAUSE_LAST_TIME){
				mPropPauseWorking = false;
				startNextPropTimer();
			}
		}
		if(mPropPointWorking){
			mPropPointTimeCount++;
			if(mPropPointTimeCount >= PROP_POINT_LAST_TIME){
				mPropPointWorking = false;
				startNextPropTimer();
			}
		}
		speedUpAtStageStart();
		if(!mPropPauseWorking){
			changeBallsState();
		}
		if(!mPropPauseWorking){
			ballsMove();
		}
		allBallsRunEnd();
		addNewBallOnTail();
		moveSendingBall();
		insertSendBall();
		changeBlastState();
		unionBalls();
		propFunction();
		redisplayHidedBalls();
	}

	/* 游戏状态 */

	public static int mGameMode;

	/**
	 * The draw methods use the canvas field that myDraw has just locked, which is the same object
	 * passed in here.
	 */
	public void drawGame(Canvas canvas, Paint paint) {
		switch (mGameMode) {
		case GAME_LOGO:
			drawLogo();
			break;
		case GAME_SELECT_STAGE:
			drawSelectStage();
			break;
		case GAME_PLAY:
			drawGamePlay();
			break;
		}
	}
	/**
	 * Stretches the background to the screen and draws the bar with its right edge at PROCESS_X +
	 * 113*current/total; at 1288 of 2576 that is 112 + 56 = 168 design units and the text reads
	 * 50%. While held, the Start button is drawn 4 units larger on each side.
	 */
	private void drawLogo(){
		canvas.drawBitmap(mBgPic,                // 设置背景图片 
				new Rect(0, 0, mBgPic.getWidth(), mBgPic.getHeight()),
				new Rect(0, 0, mScreenW, mScreenH),
				paint);

		//画进度条
		canvas.drawBitmap(mProcessPic,
				new Rect(0, 0, mProcessPic.getWidth(), mProcessPic.getHeight()),
				new Rect(getRealValue_H(PROCESS_X),
						getRealValue_V(PROCESS_Y),
						getRealValue_H((PROCESS_X + PROCESS_LENGTH * mProcessCurrent / mProcessTotal)),
						getRealValue_V(PROCESS_Y) + mProcessPic.getHeight()),
						paint);

		//画进度百分比
		paint.setColor(Color.BLACK);
		paint.setTextSize(getRealValue_V(15));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// Integer division, so the percentage only reaches 100 when loading is complete.
		int processPercent = (mProcessCurrent * 100 / mProcessTotal);
		canvas.drawText(processPercent + "%",
				getRealValue_H(PROCESS_PERCENT_X),
				getRealValue_V(PROCESS_PERCENT_Y),
				paint);

		//画"开始游戏"按钮
		if(mProcessCurrent == mProcessTotal){
			if(mPressIndex == 0){
				canvas.drawBitmap(mStartGamePic,
		                new Rect(0, 0, mStartGamePic.getWidth(), mStartGamePic.getHeight()),
		                new Rect(getRealValue_H(START_GAME_X - 4), getRealValue_V(START_GAME_Y - 4),
		                		getRealValue_H(START_GAME_X) + mStartGamePic.getWidth() + getRealValue_H(4),
		                		getRealValue_V(START_GAME_Y) + mStartGamePic.getHeight() + getRealValue_H(4)),
		                paint);
			}else{
				canvas.drawBitmap(mStartGamePic,
		                new Rect(0, 0, mStartGamePic.getWidth(), mStartGamePic.getHeight()),
		                new Rect(getRealValue_H(START_GAME_X), getRealValue_V(START_GAME_Y),
		                		getRealValue_H(START_GAME_X) + mStartGamePic.getWidth(), getRealValue_V(START_GAME_Y) + mStartGamePic.getHeight()),
		                paint);
			}
		}		
	}

	/**
	 * Lays out up to 12 tiles from Utils.mStagePicPoints, stopping after stage 36. Open stages
	 * show their 1-based number and locked ones a lock, and the tile picture is decoded again on
	 * each frame so that a held tile shows its pressed image.
	 */
	private void drawSelectStage(){
		canvas.drawBitmap(mBgPic,                         // 设置背景图片 
				new Rect(0, 0, mBgPic.getWidth(), mBgPic.getHeight()),
				new Rect(0, 0, mScreenW, mScreenH),
				paint);
		paint.setColor(Color.BLACK);
		paint.setTextSize(getRealValue_V(15));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		for(int i=0; i<PAGE_STAGES; i++){
			if(mPage * PAGE_STAGES + i > MAX_STAGES - 1){
				break;
			}
			if(mPlayerStage >= mPage * PAGE_STAGES + i){//关卡已开放
				if(mPressIndex == i){
					mOpenStagePic = BitmapFactory.decodeResource(getResources(), R.drawable.open_stage_press);
				}else{
					mOpenStagePic = BitmapFactory.decodeResource(getResources(), R.drawable.open_stage);
				}
				canvas.drawBitmap(mOpenStagePic, Utils.mStagePicPoints[i][0]*mAdjust_w - mOpenStagePic.getWidth()/2, Utils.mStagePicPoints[i][1]*mAdjust - mOpenStagePic.getHeight()/2, paint);
				float fig_x;
				// Stage indices 0..8 have one-digit labels (1 to 9), so the text shifts 4 units
				// left of the tile centre; two-digit labels shift 6.
				if(mPage * PAGE_STAGES + i < 9){
					fig_x = (Utils.mStagePicPoints[i][0] - 4) * mAdjust_w;
				}else
				{
					fig_x = (Utils.mStagePicPoints[i][0] - 6) * mAdjust_w;
				}
				canvas.drawText(""+(mPage * PAGE_STAGES + i + 1), fig_x, (Utils.mStagePicPoints[i][1]+8)*mAdjust, paint);
			}else{// 关卡未开放				
				canvas.drawBitmap(mLockStagePic, Utils.mStagePicPoints[i][0]*mAdjust_w - mLockStagePic.getWidth()/2, Utils.mStagePicPoints[i][1]*mAdjust - mLockStagePic.getHeight()/2, paint);
			}			
		}

		// Arrows appear only when there is a page in that direction; the pressed picture is drawn
		// a few units up and to the side of the normal position.
		if(mPage > 0){//上一页
			if(mPressIndex == 12){//按下状态
				mArrowLeftPic = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_left_press);
				canvas.drawBitmap(mArrowLeftPic, 21*mAdjust_w, 113*mAdjust, paint);
			}else{//未按下状态
				mArrowLeftPic = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_left);
				canvas.drawBitmap(mArrowLeftPic, ROW_L_X*mAdjust_w, ROW_Y*mAdjust, paint);
			}
		}

		if(mPage < MAX_STAGES/PAGE_STAGES - 1){//下一页
			if(mPressIndex == 13){//按下状态
				mArrowRightPic = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_right_press);
				canvas.drawBitmap(mArrowRightPic, (ROW_R_X - 3)*mAdjust_w, 113*mAdjust, paint);
			}else{//未按下状态
				mArrowRightPic = BitmapFactory.decodeResource(this.getResources(), R.drawable.arrow_right);
				canvas.drawBitmap(mArrowRightPic, ROW_R_X*mAdjust_w, ROW_Y*mAdjust, paint);
			}
		}


		// Page 0 is titled easy, page 1 middle and the last page difficult.
		String levelName = "";
		if(mPage == 0){
			levelName = MainActivity.mContext.getString(R.string.easy_level);
		}else if(mPage == 1){
			levelName = MainActivity.mContext.getString(R.string.middle_level);
		}else if(mPage == (MAX_STAGES/PAGE_STAGES - 1)){
			levelName = MainActivity.mContext.getString(R.string.difficult_level);
		}
		canvas.drawText(levelName, getRealValue_H(141), getRealValue_V(60), paint);

	}

	/**
	 * Paint order sets the layering: background, prepare ball, launcher, stat bar, chain, path end
	 * marker, fired ball, the filter over the icon panel, text, then icons. The fired ball is
	 * therefore drawn above the chain.
	 */
	private void drawGamePlay(){
		canvas.drawBitmap(mBgPic,                         // 设置背景图片 
                0, 
                0,
                paint);
		canvas.drawBitmap(mBallsPic[mBallPrepareCol][0][0], mBallPrepare_x, mBallPrepare_y, paint);
		
		canvas.drawBitmap(mSendPic, mSend_x, mSend_y, paint);
		
		canvas.drawBitmap(mStatPic, 0, mStat_y, paint);
		
		

		for (int i = 0; i < mBallLink.size(); i++) {
			
			// The ball that carries a visible prop is drawn from mPropPic by prop type and ball
			// colour, with no rotation, unless it is already blasting.
			if(mGameState == GAME_PLAYING && i == mPropPos && mPropTimeCountType == PROP_TIME_COUNT_TYPE_TO_HIDE && mBallLink.get(i).mBallState != BALLS_STATE_BLAST){
				float prop_x = mWayPoint.get(mBallLink.get(i).mBallPoint).x;
				float prop_y = mWayPoint.get(mBallLink.get(i).mBallPoint).y;				
				canvas.drawBitmap(mPropPic[mCurPropType][mBallLink.get(i).mBallCol], prop_x - mBall_w/2, prop_y - mBall_h/2, paint);
			}else if (mBallLink.get(i).mBallState == BALLS_STATE_NORMAL) {
				float ball_x = mWayPoint.get(mBallLink.get(i).mBallPoint).x;
				float ball_y = mWayPoint.get(mBallLink.get(i).mBallPoint).y;
				int rotate = mWayPoint.get(mBallLink.get(i).mBallPoint).angle;	

				// The frame is the shared mBallState; the rotation index comes from the waypoint
				// angle and matches the 15° steps made in initBallPic.
				canvas.drawBitmap(mBallsPic[mBallLink.get(i).mBallCol][mBallState][rotate], ball_x - mBall_w/2, ball_y - mBall_h/2, paint);
			} else if (mBallLink.get(i).mBallState == BALLS_STATE_BLAST) {
				float ball_x = mWayPoint.get(mBallLink.get(i).mBallPoint).x;
				float ball_y = mWayPoint.get(mBallLink.get(i).mBallPoint).y;
				canvas.drawBitmap(mBlastPic[mBlastState], ball_x - mBlastPic[mBlastState].getWidth()/2, ball_y  - mBlastPic[mBlastState].getHeight()/2, paint);
			}
		}

		
			// The 36 stages reuse 12 paths (mStage % 12). The third entry of the end point selects
			// one of the three end pictures.
			canvas.drawBitmap(mEndPic[Utils.mStageEndPoints[mStage % 12][2]], Utils.mStageEndPoints[mStage % 12][0]*mAdjust, Utils.mStageEndPoints[mStage % 12][1]*mAdjust, paint);
			canvas.drawBitmap(mBallsPic[mBallSendCol][0][0], mBallSend_x, mBallSend_y, paint);
		canvas.drawBitmap(mFilterPic,
				new Rect(0, 0, mFilterPic.getWidth(), mFilterPic.getHeight()),
				new Rect((int)mGameScreenW, 0, mScreenW, mScreenH),
				paint);


		paint.setColor(Color.YELLOW);
		paint.setTextSize(getRealValue_V(PLAY_GAME_TEXT_SIZE));
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		String strText = MainActivity.mContext.getString(R.string.level, (mStage+1));
		canvas.drawText(strText, getRealValue_V(STAGE_X), getRealValue_V(TEXT_Y), paint);
		strText = "× " + getLeftLife(); ////剩余生命数
		canvas.drawText(strText, getRealValue_V(LIFE_X), getRealValue_V(TEXT_Y), paint);
		strText = MainActivity.mContext.getText(R.string.score).toString() + mScore;
		canvas.drawText(strText, getRealValue_V(SCORE_X), getRealValue_V(TEXT_Y), paint);

		// Icons are drawn only when getFunctionIconHalfHeight found room (not -1); the held icon
		// grows by ICON_ENLARGE_NUMBER pixels on each side.
		if(mFuncIconHalfHeight != -1){
			//画功能按钮
			for(int i = 0; i < ICON_MAX; i++){
				if(mPressIndex == i){//放大图标
				canvas.drawBitmap(mFunctionsPics[i],
						new Rect(0, 0, mFunctionsPics[i].getWidth(), mFunctionsPics[i].getHeight()),
						new Rect(mFuncIconsCenter[i][0] - mFuncIconHalfHeight - ICON_ENLARGE_NUMBER,
								mFuncIconsCenter[i][1] - mFuncIconHalfHeight - ICON_ENLARGE_NUMBER,
								mFuncIconsCenter[i][0] + mFuncIconHalfHeight + ICON_ENLARGE_NUMBER,
								mFuncIconsCenter[i][1] + mFuncIconHalfHeight + ICON_ENLARGE_NUMBER),
								paint);
							
			}else{//原图标
						canvas.drawBitmap(mFunctionsPics[i],
								new Rect(0, 0, mFunctionsPics[i].getWidth(), mFunctionsPics[i].getHeight()),
								new Rect(mFuncIconsCenter[i][0] - mFuncIconHalfHeight,
										mFuncIconsCenter[i][1] - mFuncIconHalfHeight,
										mFuncIconsCenter[i][0] + mFuncIconHalfHeight,
										mFuncIconsCenter[i][1] + mFuncIconHalfHeight),
										paint);	
					}				
				}
			}
	}

	/**
	 * Sets up logo mode: logo background and looping music, the eight sound effects keyed by the
	 * SOUND_* constants, the static pictures and the launcher y; the ball images are cut later on
	 * the logic thread. It reads mAdjust, mScreenW, mScreenH and mGameScreenW, so these must
	 * already hold their values.
	 */
	private void initGame(){
		mGameMode = GAME_LOGO;
		mBgPic = BitmapFactory.decodeResource(getResources(),
				R.drawable.logo);
		mFilterPic = BitmapFactory.decodeResource(getResources(),
				R.drawable.filter);
		mMediaPlayer = MediaPlayer.create(MainActivity.mContext, R.raw.logo);
		mMediaPlayer.setLooping(true);
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}

		initSounds();
		loadSfx(R.raw.shot, SOUND_SHOT);
		loadSfx(R.raw.insert, SOUND_INSERT);
		loadSfx(R.raw.blast, SOUND_BLAST);
		loadSfx(R.raw.win, SOUND_WIN);
		loadSfx(R.raw.lose, SOUND_LOSE);
		loadSfx(R.raw.change_page, SOUND_CHANGE_PAGE);
		loadSfx(R.raw.select_stage, SOUND_SELECT_STAGE);
		loadSfx(R.raw.select_lock, SOUND_SELECT_LOCK);
		

		mVibrator = (Vibrator)MainActivity.mContext.getSystemService(Context.VIBRATOR_SERVICE);

		mProcessPic = BitmapFactory.decodeResource(getResources(),
				R.drawable.process);
		mStartGamePic = BitmapFactory.decodeResource(getResources(),
				R.drawable.start_game);
		mSendPic = BitmapFactory.decodeResource(getResources(),
				R.drawable.send);
		mOpenStagePic = BitmapFactory.decodeResource(getResources(),
				R.drawable.open_stage);
		mLockStagePic = BitmapFactory.decodeResource(getResources(),
				R.drawable.lock);
		mArrowLeftPic = BitmapFactory.decodeResource(getResources(),
				R.drawable.arrow_left);
		mArrowRightPic = BitmapFactory.decodeResource(getResources(),
				R.drawable.arrow_right);
		mStatPic = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.stat);
		
		// 2576 = 7 colours * 16 frames * 23 rotated copies, which is the number of increments
		// initBallPic makes.
		mProcessTotal = 2576;
		mSend_w = mSendPic.getWidth();		
		mSend_y = SEND_Y * mAdjust;
		mStat_y = STAT_Y * mAdjust;
		mBallLink = new LinkedList<Ball>();
		mWayPoint = new LinkedList<Waypoint>();
		mExistColorLink = new LinkedList<Integer>();
		// Icon size and centres are fixed here from the screen sizes, once per view.
		mFuncIconHalfHeight = getFunctionIconHalfHeight();
		getFunctionIconCenter();	
	}	


	/**
	 * Loads stage mStage: ball count, move frequency and rate from Utils.mStagePara, same-colour
	 * odds, the path and the background, then restarts the chain with one random ball. Stages
	 * 0..11 use six colours and later stages seven. The send and prepare balls stay hidden until
	 * speedUpAtStageStart ends the opening rush.
	 */
	private synchronized void initStage()
	{
		mTotalBallNumber = Utils.mStagePara[mStage][0];
		mBallMoveFreq = Utils.mStagePara[mStage][1];
		mBallMoveRateStage = Utils.mStagePara[mStage][2];
		mSameColOdds = Utils.mStageSameColOdds[mStage]; // 生成球颜色
		initWayPoints();
		
		mBgPic = BitmapFactory.decodeResource(getResources(),Utils.mGameBgs[mStage]);
		mBallLink.clear();
		
		Ball ball = new Ball();
		if(mStage < 12){
			mMaxBallColor = BALL_MAX_COL - 1;
		}else{
			mMaxBallColor = BALL_MAX_COL;
		}
		
		ball.mBallCol = (int) (Math.random() * mMaxBallColor);
		mBallLink.add(ball);
		// The opening rush reads the head, so it starts only once the chain has its first ball.
		mGameState = GAME_STAGE_START;
		mCurrentBallNumber = 1;
		mScore = 0;
		mChainBase = 1;//连新倍数 每成功连携一次就增加一倍
		mComboBase = 0;//连击倍数
		mSend_x = (mGameScreenW - mSend_w)/2;
		mBallPrepare_y = HIDE_BALL_Y;
		mBallSend_y = HIDE_BALL_Y;
		mBallSendState = BALLSEND_STATE_NOT_SEND;
		mBlastFlag = false;
		mUnionFlag = false;

		mPropTimeCount = 0;
		// First prop after 200..699 ticks, as hideProp and startNextPropTimer also do.
		mNextPropTime = (int) (Math.random() * MAX_SHOW_PROP_INTERVAL) + MIN_SHOW_PROP_INTERVAL;
		mPropTimeCountType = PROP_TIME_COUNT_TYPE_TO_SHOW;
		mPropPauseWorking = false;
		mPropBackWorking = false;
		mPropPointWorking = false;
		mGamePause = false;
		mGameStop = false;
	}

	/**
	 * On the first creation mInitingPics is still false, so a logic thread starts and cuts the
	 * ball images; later surfaces skip that work through mResourceInitedFlag. A new draw thread
	 * starts every time.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// While ball images are still being cut, the logic thread cutting them goes on into its loop.
		flag = true;
		Log.e("waga", "surfaceCreated");
		threadDraw = new DrawThread();
		threadDraw.start();
		if(!mInitingPics){
			threadLogic = new LogicThread();
			threadLogic.start();
		}
		
	}

	/**
	 * Repaints the current mode until flag is cleared or MainActivity.mExitFlag is set.
	 */
	class DrawThread extends Thread {
		@Override
		public void run() {

			while (flag && !MainActivity.mExitFlag) {
				long start = System.currentTimeMillis();
				myDraw();
				long end = System.currentTimeMillis();
				// Each loop aims at a THREAD_INTERVAL (20 ms) period, about 50 per second; an
				// overrun skips the sleep.
				if ((end - start) < THREAD_INTERVAL) {
					try {
						Thread.sleep(THREAD_INTERVAL - (end - start));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Cuts the ball images once (initBallPic redraws the loading bar as it goes) and then ticks
	 * logic at the same 20 ms period, skipping ticks while the game is paused.
	 */
	class LogicThread extends Thread {
		@Override
		public void run() {
			if (!mResourceInitedFlag) {
				initBallPic();
				mResourceInitedFlag = true;
			}			

			while (flag && !MainActivity.mExitFlag) {
				long start = System.currentTimeMillis();
				if (!mGamePause) {//如果没有选择暂停
					logic();
				}
				long end = System.currentTimeMillis();
				if ((end - start) < THREAD_INTERVAL) {
					try {
						Thread.sleep(THREAD_INTERVAL - (end - start));
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	/**
	 * Called by the draw thread, by initBallPic on the logic thread and by touch handling. A
	 * drawing exception is logged, and the finally block still posts any canvas that was locked.
	 */
	public void myDraw() {
		try {
			canvas = sfh.lockCanvas();
			if (canvas != null) {
				drawGame(canvas, paint);
			}
		} catch(Exception e){
			Log.e("waga", "drawGame error");
			return;}
		finally {
			if (canvas != null)
				sfh.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	

	/**
	 * Back asks for confirmation. During a game that has not stopped, the message offers saving,
	 * and OK saves the game before quitting. The event is still passed on to super.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.e("waga", "keyCode = " + keyCode);
		if(keyCode == KeyEvent.KEYCODE_BACK){
			int msgId;
			if(mGameMode == GAME_PLAY && !mGameStop){
				msgId = R.string.query_save_and_quit_game;
			}else{
				msgId = R.string.query_quit_game;
			}
			new AlertDialog.Builder(MainActivity.mContext)
			.setTitle(R.string.app_name)				
			.setMessage(msgId)
			.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					if(mGameMode == GAME_PLAY && !mGameStop){
						saveGameState();
					}
					MainActivity.quitGame();
				}
			}).setNegativeButton(R.string.string_cancel, null).create().show();			
		}
		return super.onKeyUp(keyCode, event);
	}

	
	public static boolean mGameStop = false;
	private float mSensorValue;
	private int mCurPropType;
	private int mPropPauseTimeCount; //暂停道具运行时间
	private int mPropPointTimeCount; 

    /**
     * Press records what was touched, release acts only if the finger lifts over that same item,
     * and drag steers the launcher. Returning true keeps the rest of the gesture coming to this
     * view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) { 
		switch (event.getAction()) {
		// 手指压下
		case MotionEvent.ACTION_DOWN:
			if(mGameMode == GAME_PLAY){
				mPressIndex = getGamePlayPressIndex(event);
				if(mPressIndex == -1){
					if(!mGamePause){
						// The down x anchors both the tap test on release and the drag deltas in
						// ACTION_MOVE.
						mTouchDown_x = mPreTouch_x = event.getX();
					}
				}else{
					playSound(SOUND_CHANGE_PAGE, 0);
				}
			}else if(mGameMode == GAME_LOGO){
				// The Start button is pressed only once it is shown, when the balls are cut.
				if (mProcessCurrent == mProcessTotal && event.getX() >= getRealValue_H(START_GAME_X)
						&& event.getX() <= getRealValue_H(START_GAME_X) + mStartGamePic.getWidth()
						&& event.getY() >= getRealValue_V(START_GAME_Y)
						&& event.getY() <= getRealValue_V(START_GAME_Y) + mStartGamePic.getHeight()) {
					mPressIndex = 0;			
				}else{
					mPressIndex = -1;
				}
				
			}else if(mGameMode == GAME_SELECT_STAGE){
				mPressIndex = getSelectStagePressIndex(event);
				// Arrows (12 and 13) click as page turns, and tiles sound differently when open or
				// locked; myDraw shows the pressed state at once.
				if(mPressIndex > 11){
					playSound(SOUND_CHANGE_PAGE, 0);
				}else if(mPressIndex >= 0 && mPressIndex <= 11){
					if(mPlayerStage >= (mPressIndex + mPage * PAGE_STAGES)){ //处于合法区间内
						playSound(SOUND_SELECT_STAGE, 0);
					}else{
						playSound(SOUND_SELECT_LOCK, 0);
					}
				}
				myDraw();
			}				
			break;
			// 手指离开屏幕
		case MotionEvent.ACTION_UP:
			if(mGameMode == GAME_PLAY){
				
				int tempPressIndex = getGamePlayPressIndex(event);
				// A release inside the icon panel only counts if it is over the icon pressed on
				// down; otherwise the press is cancelled and redrawn.
				if(ptInRect(new Point((int)event.getX(),(int)event.getY()), new Rect((int)mGameScreenW, 0, mScreenW, mScreenH))){
					if(tempPressIndex != mPressIndex){//手指已经移动到按钮范围外
						mPressIndex = -1;
						myDraw();
						break;
					}
					if(tempPressIndex == ICON_ADD_LIFE){				
						confAddLife();
					}else if(tempPressIndex == ICON_PLAY_PAUSE){
						// Pause and music swap their icon pictures; pausing stops the logic
						// thread's ticks but not drawing.
						mGamePause = !mGamePause;
						if(mGamePause){
							mFunctionsPics[ICON_PLAY_PAUSE] = BitmapFactory.decodeResource(getResources(), Utils.mFunctionPicsId[5]);
						}else{
							mFunctionsPics[ICON_PLAY_PAUSE] = BitmapFactory.decodeResource(getResources(), Utils.mFunctionPicsId[ICON_PLAY_PAUSE]);
						}						
					}else if(tempPressIndex == ICON_MUSIC_SWITCH){
						mMusicOff = !mMusicOff;
						if(mMusicOff){
							mFunctionsPics[ICON_MUSIC_SWITCH] = BitmapFactory.decodeResource(getResources(), Utils.mFunctionPicsId[6]);
							if(mMediaPlayer.isPlaying()){
								mMediaPlayer.pause();
							}
						}else{
							mFunctionsPics[ICON_MUSIC_SWITCH] = BitmapFactory.decodeResource(getResources(), Utils.mFunctionPicsId[ICON_MUSIC_SWITCH]);
							mMediaPlayer.start();
						}						
					}else if(tempPressIndex == ICON_RETURN_SELECT_STAGE){
						returnSelectStageEntry();
					}else if(tempPressIndex == ICON_HELP){
						help();
					}
				}else{// 点中游戏界面,准备发射小球
					// Fires only with no ball in flight, after the opening rush, and if the finger
					// moved less than MAX_ERROR*mAdjust across since touch down; for example with
					// mAdjust 2, a 7-pixel drift fires but a 9-pixel drag only steers.
					if (!mGamePause) {
						if (mBallSendState == BALLSEND_STATE_NOT_SEND
								&& mGameState == GAME_PLAYING && Math.abs(event.getX()
										- mTouchDown_x) < MAX_ERROR*mAdjust) {
							mBallSendState = BALLSEND_STATE_MOVE;
							playSound(SOUND_SHOT, 0);
						}
					}
				}
				mPressIndex = -1;
				myDraw();
			}else if(mGameMode == GAME_LOGO){
				// This test has no progress check, but ACTION_DOWN set mPressIndex to 0 only after
				// loading finished, and the match test below requires the same value, so Start
				// works only after loading.
				int tempPressIndex = -1;
				if (event.getX() >= getRealValue_H(START_GAME_X)
						&& event.getX() <= getRealValue_H(START_GAME_X) + mStartGamePic.getWidth()
						&& event.getY() >= getRealValue_V(START_GAME_Y)
						&& event.getY() <= getRealValue_V(START_GAME_Y) + mStartGamePic.getHeight()) {
					tempPressIndex = 0;			
				}
				if(tempPressIndex != mPressIndex){//手指已经移动到按钮范围外
					mPressIndex = -1;
					myDraw();
					break;
				}
				
				if(tempPressIndex == 0){//点击开始游戏
					File  file = new File(MainActivity.mContext.getFilesDir(), GAME_SAVE_FILE_NAME);   
					// With no lives or no save file, go to stage select; otherwise try to restore
					// the save, and fall back to stage select if that fails.
					if(getLeftLife() <= 0 || !file.exists()){ // 不需要恢复游戏
						mBgPic = BitmapFactory.decodeResource(getResources(),
				                R.drawable.select_stage);
						mGameMode = GAME_SELECT_STAGE;
					}else{ //恢复游戏
						if(!restoreGameState()){
							mBgPic = BitmapFactory.decodeResource(getResources(),
					                R.drawable.select_stage);
							mGameMode = GAME_SELECT_STAGE;
						}
					}
				}
				mPressIndex = -1;
			}else if(mGameMode == GAME_SELECT_STAGE){
				int tempPressIndex = getSelectStagePressIndex(event);
				if(tempPressIndex != mPressIndex){//手指已经移动到按钮范围外
					mPressIndex = -1;
					myDraw();
					break;
				}
				
				// A tile starts its stage only if it is unlocked; with zero lives the add-life
				// dialog is shown instead.
				if(mPressIndex == 12){//点击左箭头
	                mPage--;
	            }else if(mPressIndex == 13){//点击右箭头
	                mPage++;
	            }else if(mPlayerStage >= (mPressIndex + mPage * PAGE_STAGES) 
	            		&& mPressIndex >= 0 && mPressIndex <= 11){
	            	MainActivity.getPoints();
	            	if(getLeftLife() <= 0){
	            		chooseAddLifeOrQuitGame();
	            	}else{
	            		// Stage index is tile + page*12; tile 3 on page 1 is stage 15, shown as
	            		// 16.
	            		mStage = mPressIndex + mPage * PAGE_STAGES;
	            		initStage();
	            		mGameMode = GAME_PLAY;			            	
	            	}
	            }
				mPressIndex = -1;
				myDraw();
			}
			break;

		case MotionEvent.ACTION_MOVE:
			// Drags outside the icon panel move the launcher by the change since the last event,
			// then store the new x for the next delta.
			if(!ptInRect(new Point((int)event.getX(),(int)event.getY()), new Rect((int)mGameScreenW, 0, mScreenW, mScreenH))){
				if (!mGamePause) {
					sendMove(event.getX() - mPreTouch_x);
					mPreTouch_x = event.getX();
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Strict comparisons, so a point exactly on any edge counts as outside, unlike Rect.contains,
	 * which accepts the left and top edges.
	 */
	public boolean ptInRect(Point pt, Rect r){
		return pt.x > r.left && pt.x < r.right && pt.y > r.top && pt.y < r.bottom;
	}

	private float mTouchDown_x;
	/**
	 * Moves the launcher by the drag and clamps it so that it can stick out
	 * BALL_SEND_OFFSET_X*mAdjust past either side; for example with width 100, mAdjust 1 and a
	 * 400-wide field, x stays within -20..320. mGameState is 0 before any stage, so drags do
	 * nothing until a stage has been set up.
	 */
	private void sendMove(float moveRate) {
		if (mGameState >= 1) {
			if (moveRate >= 0) {
				mSend_x = mSend_x + moveRate;
				if (mSend_x > mGameScreenW - (mSendPic.getWidth() - BALL_SEND_OFFSET_X*mAdjust)) {
					mSend_x = mGameScreenW - (mSendPic.getWidth() - BALL_SEND_OFFSET_X*mAdjust);
				}
			} else {
				mSend_x = mSend_x - (-moveRate);
				if (mSend_x < -BALL_SEND_OFFSET_X*mAdjust) {
					mSend_x = -BALL_SEND_OFFSET_X*mAdjust;
				}
			}

			// A ball in flight keeps its own x, while the prepare ball always follows the
			// launcher.
			if (mBallSendState == BALLSEND_STATE_NOT_SEND) {
				mBallSend_x = mSend_x + mSendPic.getWidth() / 2 - mBall_w / 2;
			}
			mBallPrepare_x = mSend_x + mSendPic.getWidth() / 2 - mBall_w / 2;

		}
	}

	/**
	 * During the opening rush the chain moves 4 waypoints on every tick. Once the head passes a
	 * quarter of the path (250 on a 1000-point path), it drops to the stage rate, play starts, and
	 * the send and prepare balls get colours still on the path and take their places on the
	 * launcher.
	 */
	private void speedUpAtStageStart() {
		if (mGameState == GAME_STAGE_START) {
			mBallMoveRate = BALL_MAX_RATE;
			if (mBallLink.get(0).mBallPoint > mTotalWayPointNumber / 4) {
				mBallMoveRate = mBallMoveRateStage;
				mGameState = GAME_PLAYING;
				getExistColor();
				mBallSendCol = getExistRandomColor();
				mBallPrepareCol = getExistRandomColor();
				mBallSend_x = mSend_x + mSendPic.getWidth() / 2 - mBall_w / 2;
				mBallPrepare_x = mBallSend_x;
				mBallSend_y = mSend_y - BALLSEND_SEND_OFFSET_Y*mAdjust;
				mBallPrepare_y = mSend_y + BALLPREPARE_SEND_OFFSET_Y*mAdjust;
			}
		}
	}

	/**
	 * The frame changes every mBallMoveFreq+1 ticks; with frequency 2 that is every third tick,
	 * going 0 → 15 → 14 and so on.
	 */
	private void changeBallsState() {
		if (mCount % (mBallMoveFreq + 1) == 0) {
			if (mBallState == 0) {
				mBallState = BALL_MAX_STATE - 1;
			} else {
				mBallState = mBallState - mBallStateInc;
			}
		}
	}

	/**
	 * Advances each visible ball by mBallMoveRate on moving ticks, but not while a shot is being
	 * inserted or its blast and gap closing are still running.
	 */
	private void ballsMove() {
		if (mBallSendState != BALLSEND_STATE_INSERT) {
			if(mBallLink.size()>0){
				// In the last 200 waypoints before the exit, stages whose frequency is 3 or less
				// get 3 added, so a stage with frequency 2 moves every fifth tick there.
				if(mBallLink.get(0).mBallPoint >= mTotalWayPointNumber - SLOW_DOWN_WAYPOINTS){
					if(Utils.mStagePara[mStage][1] <= SLOW_DOWN_BALL_MOVE_FREQ){
						mBallMoveFreq = Utils.mStagePara[mStage][1] + SLOW_DOWN_BALL_MOVE_FREQ;
					}
				}else{
					mBallMoveFreq = Utils.mStagePara[mStage][1];
				}
				
			}else{
				mBallMoveFreq = Utils.mStagePara[mStage][1];
			}
			// The opening rush and the drain after a loss move on every tick, ignoring the
			// frequency.
			if(mCount % mBallMoveFreq == 0 || mGameState == GAME_STAGE_START || mGameState == GAME_BALL_OUT_PATH){

				// The back prop counts 2 per moving tick and ends after 200, when it restores the
				// stage rate and restarts the prop timer.
				if(mPropBackWorking){
					if(mCurBackWaypoints < PROP_BACK_WAYPOINTS){
						mCurBackWaypoints += BACK_RATE;
					}else{
						mPropBackWorking = false;
						mBallMoveRate = mBallMoveRateStage;
						startNextPropTimer();
					}
				}
				for (int i = 0; i < mBallLink.size(); i++) {

					if (mBallLink.get(i).mBallState != BALLS_STATE_SIGHTLESS){
						mBallLink.get(i).mBallPoint = mBallLink.get(i).mBallPoint
						+ mBallMoveRate;
						// A ball pushed back below waypoint 0 is hidden; if it is the head, it is
						// set back to 0 and the back prop ends early.
						if(mBallLink.get(i).mBallPoint < 0){
							mBallLink.get(i).mBallState = BALLS_STATE_SIGHTLESS;
							if(i == 0){
								mBallLink.get(i).mBallPoint = 0;
								mBallLink.get(i).mBallState = BALLS_STATE_NORMAL;
								mPropBackWorking = false;
								mBallMoveRate = mBallMoveRateStage;
								startNextPropTimer();
								break;
							}
						}
						// A ball past the exit is hidden, and both launcher balls are parked off
						// screen. The head's exit plays the lose sound and calls
						// MainActivity.dealUserMoney; the last ball's exit stops the game and
						// posts the failed dialog, or the zero-life dialog if no lives remain.
						if (mBallLink.get(i).mBallPoint >= mTotalWayPointNumber) {
							mBallLink.get(i).mBallState = BALLS_STATE_SIGHTLESS;
							mGameState = GAME_BALL_OUT_PATH;
							mBallSend_y = mBallPrepare_y = HIDE_BALL_Y;
							if(i == 0){
								playSound(SOUND_LOSE, 0);
								MainActivity.dealUserMoney();
							}
							if (i == mBallLink.size() - 1) {
								mGameStop = true; // 锁住小球，禁止移动
								if(getLeftLife() > 0){
									handler.sendEmptyMessage(CHOOSE_WHEN_FAILED);
								}else{
									handler.sendEmptyMessage(CHOOSE_LIFE_IS_ZERO);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * After a ball has left the path, the rate rises by 1 every 20 ticks up to 8, so the rest of
	 * the chain drains faster.
	 */
	private void allBallsRunEnd() {
		if (mGameState == GAME_BALL_OUT_PATH) {
			if (mCount % SPEED_UP_FREQ == 0) {
				if (mBallMoveRate < SPEED_UP_MAX) {
					mBallMoveRate = mBallMoveRate + 1;
				}
			}

		}
	}

	/**
	 * Spawns at most one ball per tick, and only when the tail is visible and 16 waypoints along,
	 * or the chain is empty. It does not spawn during a tail closing or after a loss, or once the
	 * stage count is reached.
	 */
	private void addNewBallOnTail() {
		if(!mBlastTailFlag){
			if (mGameState != GAME_BALL_OUT_PATH
					&& mCurrentBallNumber < mTotalBallNumber) {
				if (((mBallLink.size() > 0
						&& mBallLink.get(mBallLink.size() - 1).mBallState != BALLS_STATE_SIGHTLESS && mBallLink
						.get(mBallLink.size() - 1).mBallPoint >= NEI_BALL_WAYPOINTS_OFFSET) || (mBallLink.size() == 0))) {

					Ball ball = new Ball();				
					float tmp = (float) Math.random();
					Log.e("waga", "tmp = " + tmp);
					Log.e("waga", "mSameColOdds = " + mSameColOdds);
					// With probability mSameColOdds the new ball repeats the last random colour,
					// which builds runs; otherwise a colour from 0..mMaxBallColor-1 is drawn and
					// remembered.
					if (tmp <= mSameColOdds) {
						ball.mBallCol = mLastCol;
					} else {
						float ff = (float) Math.random();
						Log.e("waga", "ff = " + ff);
						ball.mBallCol = (int) (mMaxBallColor * ff);
						mLastCol = ball.mBallCol;
					}
					mBallLink.add(ball);
					mCurrentBallNumber++;
				}
			}
		}
		
	}
	
	/**
	 * Returns balls hidden below waypoint 0: the head at once, the others only after the back prop
	 * has ended, one per tick, and only when the ball ahead is more than 16 along, which keeps the
	 * spacing.
	 */
	private void redisplayHidedBalls(){
		if(mBallLink.size() > 0 && mBallLink.get(0).mBallState == BALLS_STATE_SIGHTLESS && mBallLink.get(0).mBallPoint < 0){
			mPropBackWorking = false;
			mBallLink.get(0).mBallPoint = 0;
			mBallLink.get(0).mBallState = BALLS_STATE_NORMAL;
		}else if(!mPropBackWorking && mBallLink.size() > 1){
			for(int i=1; i<mBallLink.size(); i++){
				if(mBallLink.get(i).mBallState == BALLS_STATE_SIGHTLESS && mBallLink.get(i).mBallPoint < 0 && mBallLink.get(i-1).mBallPoint > NEI_BALL_WAYPOINTS_OFFSET){
					mBallLink.get(i).mBallPoint = 0;
					mBallLink.get(i).mBallState = BALLS_STATE_NORMAL;
					break;
				}
			}
		}
	}

	/**
	 * Raises the fired ball 8*mAdjust pixels per tick; a ball that clears the top without a hit is
	 * dropped and the prepare ball moves up. The first visible ball from the head whose centre is
	 * within one ball width of the shot is the hit ball, and the branches below choose where the
	 * shot goes.
	 */
	private void moveSendingBall() {

		if (mBallSendState == BALLSEND_STATE_MOVE) {
			if(mBallSend_y > -mBall_h){
				mBallSend_y = mBallSend_y
				- SENDING_BALL_RATE * mAdjust;
			}else{
				usePrepareBall();
				return;
			}
			boolean ballMoveLeft;
			for (int i = 0; i < mBallLink.size(); i++) {
				if (mBallLink.get(i).mBallState != BALLS_STATE_SIGHTLESS) {
					float ballCenter_x = mWayPoint
							.get(mBallLink.get(i).mBallPoint).x;
					float ballCenter_y = mWayPoint
							.get(mBallLink.get(i).mBallPoint).y;
					float ballSendCenter_x = mBallSend_x + mBall_w / 2;
					float ballSendCenter_y = mBallSend_y + mBall_h / 2;
					float distance = (float) Math.hypot((ballCenter_x - ballSendCenter_x), (ballCenter_y - ballSendCenter_y));
					if (distance <= mBall_w) {
						playSound(SOUND_INSERT, 0);
						mBallSendState = BALLSEND_STATE_INSERT; //进入插入状态
						mInsertStep = 0;	
						mBallSendHit_x = mBallSend_x;
						mBallSendHit_y = mBallSend_y;
						boolean hitLeft; //是否碰在左上部

						// The side is taken only from x: a shot centred left of the hit ball
						// counts as a left hit.
						if (ballSendCenter_x < ballCenter_x) {
							hitLeft = true;
						} else {
							hitLeft = false;
						}


						//判断球前进方向
						if(mWayPoint.get(mBallLink.get(i).mBallPoint).angle >= BALL_MAX_ANGLE/4 
								&& mWayPoint.get(mBallLink.get(i).mBallPoint).angle <= BALL_MAX_ANGLE*3/4){ //向右移
							// Path angle indices 6..18 of 24 count as moving right, all others as
							// moving left.
							ballMoveLeft = false;
						}else{ //向左移
							ballMoveLeft = true;
						}

						// A hit on the forward side puts the shot ahead of the hit ball: it takes
						// the waypoint of ball i-1, which moves up, or goes 16 ahead of the head.
						// A hit on the rear side takes the hit ball's waypoint and pushes balls
						// 0..i forward, or appends 16 behind a tail that has room.
						if(ballMoveLeft){ //向左移
							if(hitLeft){ //被碰球左上被碰,插在被碰球向上insert
								if(i==0){
									mNeedMoveBallIndex = -1;
									mDesWaypoints = mBallLink.get(i).mBallPoint
									+ NEI_BALL_WAYPOINTS_OFFSET;
								}else
								{
									mNeedMoveBallIndex = i - 1;
									mDesWaypoints = mBallLink.get(i - 1).mBallPoint;
								}
								mNeedMoveTo_x = mWayPoint.get(mDesWaypoints).x
								- mBall_w / 2;
								mNeedMoveTo_y = mWayPoint.get(mDesWaypoints).y
								- mBall_w / 2;
								return;
							}
							else{
								if(i == mBallLink.size() - 1
										&& mBallLink.get(i).mBallPoint >= NEI_BALL_WAYPOINTS_OFFSET){
									mNeedMoveBallIndex = -2; //特殊标志
									mDesWaypoints = mBallLink.get(i).mBallPoint
									- NEI_BALL_WAYPOINTS_OFFSET;
								}else
								{
									mNeedMoveBallIndex = i;
									mDesWaypoints = mBallLink.get(i).mBallPoint;
								}
								mNeedMoveTo_x = mWayPoint.get(mDesWaypoints).x
								- mBall_w / 2;
								mNeedMoveTo_y = mWayPoint.get(mDesWaypoints).y
								- mBall_w / 2;
								return;
							}
						}
						else { //向右移
							if(hitLeft){ //被碰球左上被碰,插在被碰球向下,insert
								if(i == mBallLink.size() - 1
										&& mBallLink.get(i).mBallPoint >= NEI_BALL_WAYPOINTS_OFFSET){
									mNeedMoveBallIndex = -2; //特殊标志
									mDesWaypoints = mBallLink.get(i).mBallPoint
									- NEI_BALL_WAYPOINTS_OFFSET;
								}else
								{
									mNeedMoveBallIndex = i;
									mDesWaypoints = mBallLink.get(i).mBallPoint;
								}
								mNeedMoveTo_x = mWayPoint.get(mDesWaypoints).x
								- mBall_w / 2;
								mNeedMoveTo_y = mWayPoint.get(mDesWaypoints).y
								- mBall_h / 2;
								return;
							}
							else{
								if(i==0){
									mNeedMoveBallIndex = -1;
									mDesWaypoints = mBallLink.get(i).mBallPoint
									+ NEI_BALL_WAYPOINTS_OFFSET;
								}else
								{
									mNeedMoveBallIndex = i - 1;
									mDesWaypoints = mBallLink.get(i - 1).mBallPoint;
								}
								mNeedMoveTo_x = mWayPoint.get(mDesWaypoints).x
								- mBall_w / 2;
								mNeedMoveTo_y = mWayPoint.get(mDesWaypoints).y
								- mBall_h / 2;
								return;
							}

						}
					}
				}
			}
		}
	}

	
	/**
	 * Every third tick, one of four steps: balls 0..mNeedMoveBallIndex move forward 4 waypoints
	 * (16 in all, one ball spacing) while the shot slides a quarter of the way toward its target.
	 * On the fourth step it snaps there, becomes a chain ball, and the run check starts.
	 */
	private void insertSendBall() {
		if (mBallSendState == BALLSEND_STATE_INSERT) {
			if (mCount % INSERT_STEPS_FREQ == 0) {			
				if (mInsertStep < INSERT_STEPS) {
					
					if (mNeedMoveBallIndex >= 0) {
						for (int i = 0; i <= mNeedMoveBallIndex; i++) { 
							if (mInsertStep < INSERT_STEPS - 1) {
								mBallLink.get(i).mBallPoint = mBallLink.get(i).mBallPoint + 4;
							} else {
								mBallLink.get(i).mBallPoint = mBallLink.get(i).mBallPoint + 4;
							}
						}
					}
					if(mInsertStep < INSERT_STEPS - 1){
						mBallSend_x = mBallSend_x + (mNeedMoveTo_x - mBallSendHit_x)/INSERT_STEPS;
						mBallSend_y = mBallSend_y + (mNeedMoveTo_y - mBallSendHit_y)/INSERT_STEPS;
					}else{
						mBallSend_x = mNeedMoveTo_x;
						mBallSend_y = mNeedMoveTo_y;
						Ball ball1 = new Ball();
						ball1.mBallCol = mBallSendCol;
						ball1.mBallPoint = mDesWaypoints;
						int insertBallIndex;
						// Index -1 inserts at the head and -2 appends at the tail; the new index
						// is what isNeedBlast checks.
						if(mNeedMoveBallIndex >= 0){
							mBallLink.add(mNeedMoveBallIndex + 1, ball1);
							insertBallIndex = mNeedMoveBallIndex + 1;
						}else if(mNeedMoveBallIndex == -1){
							mBallLink.add(0, ball1);
							insertBallIndex = 0;
						}else{
							mBallLink.add(ball1);
							insertBallIndex = mBallLink.size()-1;
						}
						mCurrentBallNumber++;
						//如果有道具且该道具在插入点之后则该道具索引加一
						if(mPropTimeCountType == PROP_TIME_COUNT_TYPE_TO_HIDE && mNeedMoveBallIndex != -2 && mPropPos > mNeedMoveBallIndex){
							mPropPos++;
						}
						
						// The send ball is hidden once inserted; usePrepareBall brings the next
						// one up after any blast and gap closing are done.
						mBallSend_y = HIDE_BALL_Y;
						isNeedBlast(insertBallIndex, true);
					}
 
					mInsertStep = mInsertStep + 1;
				}
			}
		}
	}
	
	/**
	 * Ends a shot: resets the chain-reaction multiplier, keeps the prepare colour for the next
	 * shot only if it is still on the path, and draws a new prepare colour from the colours still
	 * present.
	 */
	private void usePrepareBall()
	{
		mChainBase = 1;
		getExistColor();
		mBallSendState = BALLSEND_STATE_NOT_SEND;
		if(mExistColorLink.contains(mBallPrepareCol)){
			mBallSendCol = mBallPrepareCol;
		}else{
			mBallSendCol = getExistRandomColor();
		}
		mBallSend_x = mSend_x + mSendPic.getWidth() / 2 - mBall_w / 2;
		mBallPrepare_x = mBallSend_x;
		mBallSend_y = mSend_y - BALLSEND_SEND_OFFSET_Y*mAdjust;
		mBallPrepareCol = getExistRandomColor();
	
	}

	/**
	 * Rebuilds the distinct visible colours in chain order; hidden or removed balls do not count.
	 */
	private void getExistColor() {
		mExistColorLink.clear();
		for (int i=0;i<mBallLink.size();i++) {
			if (mBallLink.get(i).mBallState != BALLS_STATE_SIGHTLESS && !mExistColorLink.contains(mBallLink.get(i).mBallCol)) {
				mExistColorLink.add(mBallLink.get(i).mBallCol);
			}
		}
	}

	/**
	 * Falls back to colour 0 when no visible ball remains.
	 */
	private int getExistRandomColor() {
		int i;
		if(mExistColorLink.size() == 0){
			i = 0;
		}else{
			int index = (int)(Math.random()*mExistColorLink.size());
			i = mExistColorLink.get(index);
		}
		return i;
	}

	/**
	 * Counts the same-colour visible run through insertBallIndex in both directions. Three or more
	 * balls blast; for example colours A B B [B] A inserted at 3 give a head count of 3 and a tail
	 * count of 1, so indices 1..3 blast. firstTime is false for the chain check after a gap
	 * closes, where the front part's ball next to the joint must match.
	 */
	private void isNeedBlast(int insertBallIndex, boolean firstTime) {
		int headSameCount = 0;
		int tailSameCount = 0;

		// 往前
		int ballCol = mBallLink.get(insertBallIndex).mBallCol;

		int i;
		for (i = insertBallIndex; i >= 0
		&& mBallLink.get(i).mBallState != BALLS_STATE_SIGHTLESS
		&& mBallLink.get(i).mBallCol == ballCol; i--) {
			headSameCount++;
		}
		
		// Inclusive range bounds: min is the index minus the extra balls found toward the head,
		// max the index plus those found toward the tail.
		mBlastMinIndex = insertBallIndex - (headSameCount -1);

		// 往后
			for (i = insertBallIndex; i < mBallLink.size()
			&& mBallLink.get(i).mBallState != BALLS_STATE_SIGHTLESS
			&& mBallLink.get(i).mBallCol == ballCol; i++) {
				tailSameCount++;
			}
			
			mBlastMaxIndex = insertBallIndex + (tailSameCount -1);

			// In a chain check, the index is the first ball behind the joint; a head count of 1
			// means the front ball does not match, so the chain reaction ends.
			if (!firstTime && headSameCount <= 1){
				usePrepareBall();
				return;
			}
			if (mBlastMaxIndex - mBlastMinIndex >= 2) {
				int iBountyCount = 0;
				// 爆炸范围包含道具
				if(mPropTimeCountType == PROP_TIME_COUNT_TYPE_TO_HIDE && mPropPos >= mBlastMinIndex && mPropPos <= mBlastMaxIndex){					
										
					mPropTimeCountType = PROP_TIME_COUNT_WAIT;
					// The blast prop widens the range by up to 3 visible balls each way, stopping
					// at the head, the tail or a hidden ball, and adds them to the score count as
					// well.
					if(mCurPropType == PROP_BLAST){
						int iCount;
						
						//向前额外爆炸球
						for(iCount=0; iCount < PROP_BLAST_BOUNTY_BALLS; iCount++){
							if(mBlastMinIndex > 0 &&
									mBallLink.get(mBlastMinIndex).mBallState != BALLS_STATE_SIGHTLESS){
								mBlastMinIndex--;
							}else{
								break;
							}
						}
						iBountyCount +=iCount;
						
						//向后额外爆炸球
						for(iCount=0; iCount < PROP_BLAST_BOUNTY_BALLS; iCount++){
							if(mBlastMaxIndex < mBallLink.size() - 1  &&
									mBallLink.get(mBlastMaxIndex + 1).mBallState != BALLS_STATE_SIGHTLESS){
								mBlastMaxIndex++;
							}else{
								break;
							}
						}
						iBountyCount += iCount;
						
						//震动
						if(firstTime){
							mVibrator.vibrate(100);
						}						
					}
				}
				
				// A chain reaction doubles mChainBase each time: 3 balls score 300*2 = 600, then
				// 300*4 = 1200. A direct hit uses a combo count that grows by one per blasting
				// shot, so a second blasting shot in a row scores 3*100*2 = 600.
				if(!firstTime){//连爆 成绩为100*(爆炸节点数)*倍数(该值每次倍增)
					mChainBase *= 2;
					mScore += ((mBlastMaxIndex - mBlastMinIndex + 1 + iBountyCount) * CHAIN_SCORE_BASE)*mChainBase;
					mVibrator.vibrate(100);
				}else{//自由球 计分倍数每次加一
					mComboBase++;
					mScore += ((mBlastMaxIndex - mBlastMinIndex + 1 + iBountyCount) * CHAIN_SCORE_BASE)*mComboBase;
				}

				for (i = mBlastMinIndex; i <= mBlastMaxIndex; i++) {
					mBallLink.get(i).mBallState = BALLS_STATE_BLAST;
				}
				mBlastFlag = true;// 开启检测爆炸动画完成
				playSound(SOUND_BLAST, 0);

			} else {
				// A shot that blasts nothing ends the combo streak.
				if (firstTime) {
					mComboBase = 0;
				}
				usePrepareBall();
			}

	}

	/**
	 * Advances the explosion frame every 4 ticks; after frame 3 the range is hidden and unionBalls
	 * takes over, so a blast shows for about 16 ticks.
	 */
	private void changeBlastState() {
		if (mBlastFlag) { // 爆炸标志
			if (mCount % CHANGE_BLAST_STATE_FREQ == 0) {
				if (mBlastState >= BLAST_MAX_STATE - 1) {
					mBlastState = 0;

					for (int i = mBlastMinIndex; i <= mBlastMaxIndex; i++) {
						mBallLink.get(i).mBallState = BALLS_STATE_SIGHTLESS;// 置为不显示

					}
					mBlastFlag = false;
					mUnionFlag = true;
				} else {
					mBlastState = mBlastState + 1;
				}
			}
		}

	}
	


	/**
	 * Removes a blasted run and joins the chain. A run at the head is removed at once; a run at
	 * the tail is removed at once if no balls remain to spawn; otherwise the front part slides
	 * back until it closes the gap.
	 */
	private void unionBalls() {
		if (mUnionFlag) {
			// After a head run is removed, an empty chain with every ball spawned clears the
			// stage.
			if (mBlastMinIndex == 0) {
				int needDeleteBallCount = mBlastMaxIndex - mBlastMinIndex + 1;
				for (int i = 0; i < needDeleteBallCount; i++) {
					mBallLink.remove(mBlastMinIndex);
				}
				mUnionFlag = false;
				propWorkingAndMovePropPos();
				//清屏判断胜利
				if (mBallLink.size() == 0 && mCurrentBallNumber >= mTotalBallNumber) {
					gameWinOrCleared();
				}else{
					usePrepareBall();
				}				
				return;
			} else if (mBlastMaxIndex == mBallLink.size() - 1) { // 尾联
				if(mBallLink.size() <= 0){
					int needDeleteBallCount = mBlastMaxIndex - mBlastMinIndex + 1;
					for (int i = 0; i < needDeleteBallCount; i++) {
						mBallLink.remove(mBlastMinIndex);
					}
					mUnionFlag = false;
					//清屏判断胜利
					if (mBallLink.size() == 0 && mCurrentBallNumber >= mTotalBallNumber) {
						gameWinOrCleared();
						return;
					}
					usePrepareBall();
				}else if(mCurrentBallNumber >= mTotalBallNumber){
	            	int needDeleteBallCount = mBlastMaxIndex - mBlastMinIndex + 1;
					for (int i = 0; i < needDeleteBallCount; i++) {
						mBallLink.remove(mBlastMinIndex);
					}
					mUnionFlag = false;
					usePrepareBall();
	            }else{
					// The front part moves back UNION_RATE waypoints per tick until its last ball
					// reaches 0. The balls are then re-spaced 16 apart from there, and spawning
					// resumes.
					mBlastTailFlag = true;
					// Index mBlastMinIndex-1 is the last ball of the front part; the front slides
					// back until that ball reaches waypoint 0.
					if (mBallLink.get(mBlastMinIndex - 1).mBallPoint <= 0) {
						mBallLink.get(mBlastMinIndex - 1).mBallPoint = 0;
								
						try{
						for(int i=mBlastMinIndex -2; i>=0; i--){
							mBallLink.get(i).mBallPoint = mBallLink.get(i + 1).mBallPoint + NEI_BALL_WAYPOINTS_OFFSET;
						}
						}catch(Exception e){
							
						}
						int needDeleteBallCount = mBlastMaxIndex - mBlastMinIndex + 1;
						for (int i = 0; i < needDeleteBallCount; i++) {
							mBallLink.remove(mBlastMinIndex);
						}
						mUnionFlag = false;
						mBlastTailFlag = false;
						usePrepareBall();
					} else {
						for (int i = 0; i < mBlastMinIndex; i++) {
							mBallLink.get(i).mBallPoint = mBallLink.get(i).mBallPoint - UNION_RATE;
						}
					}
				}
				propWorkingAndMovePropPos();
			} else {
				// For a run in the middle, the front part slides back UNION_RATE per tick until it
				// is at most one spacing from the rear part. It then snaps to exactly 16 apart.
				if (mBallLink.get(mBlastMinIndex - 1).mBallPoint
						- mBallLink.get(mBlastMaxIndex + 1).mBallPoint <= NEI_BALL_WAYPOINTS_OFFSET) {
					mBallLink.get(mBlastMinIndex - 1).mBallPoint = mBallLink
							.get(mBlastMaxIndex + 1).mBallPoint
							+ NEI_BALL_WAYPOINTS_OFFSET;
					
					try{
					for(int i=mBlastMinIndex -2; i>=0; i--){
						mBallLink.get(i).mBallPoint = mBallLink.get(i + 1).mBallPoint + NEI_BALL_WAYPOINTS_OFFSET;
					}
					}catch(Exception e){
						
					}
					
					int needDeleteBallCount = mBlastMaxIndex - mBlastMinIndex + 1;
					for (int i = 0; i < needDeleteBallCount; i++) {
						mBallLink.remove(mBlastMinIndex);
					}
					mUnionFlag = false;
					propWorkingAndMovePropPos();

					// After the gap is closed, the run check is repeated at the joint to allow a
					// chain reaction.
					isNeedBlast(mBlastMinIndex, false);
				} else {
					for (int i = 0; i < mBlastMinIndex; i++) {
						mBallLink.get(i).mBallPoint = mBallLink.get(i).mBallPoint - UNION_RATE;
					}
				}
			}
		}
	}
	
	
	/**
	 * Hides both launcher balls and stops the game. The final stage posts the all-clear dialog.
	 * Otherwise, clearing the highest unlocked stage unlocks the next one, stores it as
	 * player_stage with the value from MainActivity.getRightSn, and posts the stage-clear dialog.
	 */
	private void gameWinOrCleared() {
		playSound(SOUND_WIN, 0);
		mBallPrepare_y = HIDE_BALL_Y;
		mBallSend_y = HIDE_BALL_Y;
		mGameStop = true; // 锁住小球，禁止移动
		if(mStage == MAX_STAGES - 1){
			handler.sendEmptyMessage(CHOOSE_WHEN_CLEAR_ALL_STAGE);
		}else{
			if(mStage == mPlayerStage){//玩家打过的最高关卡,之前没打过
				mPlayerStage++;
				MainActivity.mEditor.putInt("player_stage", mPlayerStage);
				MainActivity.mEditor.commit();
				
				MainActivity.mEditor.putString("sec_code1", MainActivity.getRightSn(mPlayerStage));
				MainActivity.mEditor.commit();
			}
			handler.sendEmptyMessage(CHOOSE_WHEN_CLEAR_STAGE);
		}
	}

	/**
	 * Called after a run is removed: a prop that was blasted now takes effect; a visible prop
	 * behind the removed run moves its index down by the run length, e.g. run 3..5 removed, prop
	 * at 8 becomes 5.
	 */
	private void propWorkingAndMovePropPos(){
		if(mPropTimeCountType == PROP_TIME_COUNT_WAIT){
			propWorking();
		}else if(mPropTimeCountType == PROP_TIME_COUNT_TYPE_TO_HIDE && mPropPos > mBlastMaxIndex){
			mPropPos -=  (mBlastMaxIndex - mBlastMinIndex + 1);
		}
	}
	
	/**
	 * Counts a tick of the prop timer; an empty chain, as at a stage clear, stops the timer. Show
	 * and hide fire on exact equality with their thresholds.
	 */
	private void propFunction(){
		if(mBallLink.size() == 0){ //过关时没有道具显示
			return;
		}
		mPropTimeCount++;
		if(mPropTimeCountType == PROP_TIME_COUNT_TYPE_TO_SHOW && mPropTimeCount == mNextPropTime){
			showProp();
		}else if(mPropTimeCountType == PROP_TIME_COUNT_TYPE_TO_HIDE && mPropTimeCount == PROP_LAST_TIME){
			hideProp();
		}
	}
	
	/**
	 * Places a new prop on a random ball among the first ten from the head, or among all balls
	 * when there are fewer.
	 */
	private void showProp(){
		mPropTimeCount = 0;
		// PROP_TOTAL - 1 is 3, so the random type index is 0, 1 or 2.
		mCurPropType = (int)(Math.random() * (PROP_TOTAL - 1));
		if(mBallLink.size() > PROP_INDEX_MAX){
			mPropPos = (int)(Math.random() * PROP_INDEX_MAX);
		}else{
			mPropPos = (int)(Math.random() * mBallLink.size());
		}
		mPropTimeCountType = PROP_TIME_COUNT_TYPE_TO_HIDE;
	}
	
	/**
	 * An unused prop disappears after PROP_LAST_TIME ticks, and the next one is scheduled.
	 */
	private void hideProp(){
		mPropTimeCount = 0;
		mNextPropTime = (int) (Math.random() * MAX_SHOW_PROP_INTERVAL) + MIN_SHOW_PROP_INTERVAL;
		mPropTimeCountType = PROP_TIME_COUNT_TYPE_TO_SHOW;
	}
	
	/**
	 * The blast prop acted in isNeedBlast, so it only restarts the timer. Pause freezes the chain
	 * until logicGamePlay counts 300 ticks. Back sets a negative rate that ballsMove ends after
	 * 200 waypoints or at the start of the path.
	 */
	private void propWorking(){
		switch (mCurPropType) {
		case PROP_BLAST:
			startNextPropTimer();
			break;
		case PROP_PAUSE:
			mPropPauseWorking = true;
			mPropPauseTimeCount = 0;
			break;
		case PROP_POINT:
			mPropPointWorking = true;
			mPropPointTimeCount = 0;
			startNextPropTimer();
			break;
		case PROP_BACK:
			mPropBackWorking = true;
			mCurBackWaypoints = 0;
			mBallMoveRate = -BACK_RATE;
			break;
		default:
			break;
		}
	}	

	/**
	 * Schedules the next prop after 200..699 ticks and resets the counter.
	 */
	private void startNextPropTimer(){
		mNextPropTime = (int) (Math.random() * MAX_SHOW_PROP_INTERVAL) + MIN_SHOW_PROP_INTERVAL;
		mPropTimeCountType = PROP_TIME_COUNT_TYPE_TO_SHOW;
		mPropTimeCount = 0;
	}
	
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.e("waga", "width = " + width);
		Log.e("waga", "height = " + height);

	}

	/**
	 * Clearing flag makes both thread loops exit after their current pass; surfaceCreated makes
	 * new threads.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		flag = false;
	}

	private static final float SENSOR_MIN = 1;
	
	/**
	 * Decodes blast, end and icon pictures and slices the prop sheet. Each ball sheet is then cut
	 * into a 4×4 grid of rolling frames, and each frame gets 23 rotated copies at 15° steps,
	 * filling mBallsPic and advancing the loading bar. The method returns early if
	 * MainActivity.mExitFlag is set, which leaves mInitingPics true.
	 */
	private void initBallPic() {
		Log.e("wag", "InitBallPic");
		mInitingPics = true;
		// 初始化爆炸
		mBlastPic = new Bitmap[BLAST_MAX_STATE];
		mBlastPic[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.blast_1);
		mBlastPic[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.blast_2);
		mBlastPic[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.blast_3);
		mBlastPic[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.blast_4);
		
		mEndPic = new Bitmap[3];
		mEndPic[0] = BitmapFactory.decodeResource(getResources(),R.drawable.end_left);
		mEndPic[1] = BitmapFactory.decodeResource(getResources(),R.drawable.end_right);
		mEndPic[2] = BitmapFactory.decodeResource(getResources(),R.drawable.end_down);
		//初始化功能按钮图片
		mFunctionsPics = new Bitmap[ICON_MAX];
		for(int i=0; i<ICON_MAX; i++){
			mFunctionsPics[i] = BitmapFactory.decodeResource(getResources(), Utils.mFunctionPicsId[i]);
		}
		
		//初始化道具图片
		mPropPic = new Bitmap[PROP_TOTAL][BALL_MAX_COL];
		Bitmap propSheet;
		propSheet = BitmapFactory.decodeResource(getResources(),R.drawable.prop);
		// The prop sheet has one row per prop type and one column per ball colour.
		int prop_w = propSheet.getWidth() / BALL_MAX_COL;
		int prop_h = propSheet.getHeight() / PROP_TOTAL;
		for(int i=0; i<PROP_TOTAL; i++){
			for(int j=0; j<BALL_MAX_COL; j++){
				mPropPic[i][j] = Bitmap.createBitmap(propSheet, j*prop_w, i*prop_h,prop_w, prop_h);
			}
		}
		
		// 初始化球
		mBallsPic = new Bitmap[BALL_MAX_COL][BALL_MAX_STATE][BALL_MAX_ANGLE];
		int count = 0;
		Bitmap ballSheet = null;
		// 2576/100 = 25, so the loading bar is redrawn about every 1 percent.
		int processTemp = mProcessTotal/100;
		for(int i = 0; i<BALL_MAX_COL; i++){
			switch(i){
			case 0:
				ballSheet = BitmapFactory.decodeResource(getResources(), R.drawable.balls_a);
				break;
			case 1:
				ballSheet = BitmapFactory.decodeResource(getResources(), R.drawable.balls_b);
				break;
			case 2:
				ballSheet = BitmapFactory.decodeResource(getResources(), R.drawable.balls_g);
				break;
			case 3:
				ballSheet = BitmapFactory.decodeResource(getResources(), R.drawable.balls_r);
				break;
			case 4:
				ballSheet = BitmapFactory.decodeResource(getResources(), R.drawable.balls_w);
				break;
			case 5:
				ballSheet = BitmapFactory.decodeResource(getResources(), R.drawable.balls_y);
				break;
			case 6:
				ballSheet = BitmapFactory.decodeResource(getResources(), R.drawable.balls_z);
				break;
			}
			mBall_w = ballSheet.getWidth() / BALL_X_COUNT;
			mBall_h = ballSheet.getHeight() / BALL_Y_COUNT;

			for(int state = 0; state < BALL_MAX_STATE; state++){
				// Frame `state` sits at column state%4, row state/4 of the sheet; state 6 is
				// column 2, row 1.
				mBallsPic[i][count][0] =Bitmap.createBitmap(ballSheet, (state % BALL_X_COUNT)
						* mBall_w, (state / BALL_Y_COUNT) * mBall_h, mBall_w, mBall_h);
				for (int j = 1; j < BALL_MAX_ANGLE; j++) {

					if(MainActivity.mExitFlag){
						return;
					}
					Matrix m = new Matrix();
					m.postRotate(j * 15, mBall_w / 2, mBall_h / 2);

					// Rotating by a non-right angle makes a larger bitmap, so the next line crops
					// its centre back to one ball size.
					Bitmap temp = Bitmap.createBitmap(mBallsPic[i][count][0], 0, 0,
							mBall_w, mBall_h, m, false);
					mBallsPic[i][count][j] =Bitmap.createBitmap(temp, temp.getWidth()/2-mBall_w/2, temp.getHeight()/2-mBall_h/2,
							mBall_w, mBall_h);

					mProcessCurrent++;
					// Also redraws at the exact end, so the final frame shows 100% and the Start
					// button.
					if(mProcessCurrent%processTemp == 0 || mProcessCurrent == mProcessTotal){
						myDraw();
					}
				}
				count++;
			}
			count = 0;
		}

		mInitingPics = false;
	}

	/**
	 * Centres the icon column in the panel right of mGameScreenW; the first icon's centre sits
	 * ICON_GAP plus half an icon from the top.
	 */
	private void getFunctionIconCenter(){
		if(mFuncIconHalfHeight != -1){ //判断屏幕右边区域的宽度是否够用于画按钮
			mFuncIconsCenter = new int[ICON_MAX][2];
			float centerX = mGameScreenW + (mScreenW - mGameScreenW)/2f;
			mFuncIconsCenter[0][0] = (int)centerX;
			mFuncIconsCenter[0][1] = ICON_GAP + mFuncIconHalfHeight;
			for(int i = 1; i<ICON_MAX; i++){
				mFuncIconsCenter[i][0] = (int)centerX;
				// Icons are stacked ICON_GAP apart: with half 40 the centres are at 52, 144, 236,
				// 328 and 420.
				mFuncIconsCenter[i][1] = mFuncIconsCenter[0][1] + (ICON_GAP + mFuncIconHalfHeight*2)*i;
			}
		}
	}
	

	// 将文件中的航点读入到航点链
	private boolean initWayPoints() {
		// Reads "x,y,angle" lines from the asset for path mStage % 12 into mWayPoint, then scales
		// both coordinates by mAdjust. A line without two commas returns false at once, before
		// scaling and before mTotalWayPointNumber is set; an IOException keeps whatever was read.
		Log.e("waga", "initWayPoints");
		mWayPoint.clear();

		String strFileName = "Waypoint_" + mStage%12 + ".txt";
		AssetManager assetManager = MainActivity.mContext.getAssets();
		try (InputStream inputStream = assetManager.open(strFileName);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream))) {
			String lineString;
			while ((lineString = reader.readLine()) != null) {
				int iPos1 = lineString.indexOf(",", 0);
				if (iPos1 == -1) {
					return false;
				}
				int iPos2 = lineString.indexOf(",", iPos1 + 1);
				if (iPos2 == -1) {
					return false;
				}
				Waypoint wp = new Waypoint();
				wp.x = Float.parseFloat(lineString.substring(0, iPos1));
				wp.y = Float.parseFloat(lineString.substring(iPos1 + 1, iPos2));
				wp.angle = Integer
				.parseInt(lineString.substring(iPos2 + 1));


				mWayPoint.add(wp);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Log.e("waga", "mWayPoint.size() = " + mWayPoint.size());
		
		for (int i=0; i<mWayPoint.size(); i++){
			mWayPoint.get(i).x = mWayPoint.get(i).x * mAdjust;
			mWayPoint.get(i).y = mWayPoint.get(i).y * mAdjust;
		}
		// Leaves 16 points past the exit, one ball spacing, so balls keep valid path indices a
		// little past the end.
		mTotalWayPointNumber = mWayPoint.size() - NEI_BALL_WAYPOINTS_OFFSET;
		return true;
	}

	/**
	 * Stage index 0..35; the shown stage number is mStage+1.
	 */
	private int mStage = 0;// 关卡索引,初始值为0
	private static final int PLAY_GAME_TEXT_SIZE = 10;
	/**
	 * Blast frames change every 4 ticks, insertion steps every 3, and gap closing pulls the front
	 * part back 4 waypoints per tick.
	 */
	private static final int CHANGE_BLAST_STATE_FREQ = 4;

	private static final int INSERT_STEPS_FREQ = 3;

	private static final int UNION_RATE = 4;

	private int streamVolume;

	/**
	 * Probability 0..1 that a spawned ball repeats the previous random colour, taken per stage
	 * from Utils.mStageSameColOdds.
	 */
	private float mSameColOdds;

	/** 初始化声音 **/
	private void initSounds() {
		// The music stream volume is read once here and later passed as both channel volumes in
		// playSound.
		soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();

		AudioManager mgr = (AudioManager) MainActivity.mContext
		.getSystemService(Context.AUDIO_SERVICE);
		streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/** 加载声音 **/
	private void loadSfx(int resId, int index) {
		soundPoolMap.put(index, soundPool.load(MainActivity.mContext, resId, index));
	}

	/** 播放声音 **/
	private void playSound(int sound, int loop) {
		// Muting music also silences effects; the sound constant must have been loaded by loadSfx.
		if(!mMusicOff){
			soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, loop, 1f);
		}		
	}
	
	/**
	 * Tests the arrows first, each only when its page exists, then the 12 tile slots. Locked tiles
	 * use the open-tile picture's size as their hit box, so they are hit-tested too.
	 */
	private int getSelectStagePressIndex(MotionEvent event) {
		Rect rect = new Rect();
		Point pt = new Point((int) event.getX(), (int) event.getY());
		rect.left = (int) (ROW_L_X * mAdjust_w);
		rect.top = (int) (ROW_Y * mAdjust);
		rect.right = rect.left + mArrowLeftPic.getWidth();
		rect.bottom = rect.top + mArrowLeftPic.getHeight();
		if (mPage > 0 && ptInRect(pt, rect)) {// 上一页
			return 12;
		}
		rect.left = (int) (ROW_R_X * mAdjust_w);
		rect.top = (int) (ROW_Y * mAdjust);
		rect.right = rect.left + mArrowRightPic.getWidth();
		rect.bottom = rect.top + mArrowRightPic.getHeight();
		if (mPage < (MAX_STAGES / PAGE_STAGES - 1) && ptInRect(pt, rect)) {// 下一页
			return 13;
		}

		for (int i = 0; i < PAGE_STAGES; i++) {
			rect.left = (int) (Utils.mStagePicPoints[i][0] * mAdjust_w - mOpenStagePic
					.getWidth() / 2);
			rect.top = (int) (Utils.mStagePicPoints[i][1] * mAdjust - mOpenStagePic
					.getHeight() / 2);

			rect.right = rect.left + mOpenStagePic.getWidth();
			rect.bottom = rect.top + mOpenStagePic.getHeight();
			if (ptInRect(pt, rect)) {
				return i;
			}
		}

		return -1;
	}
	
	// 是否点中图标
	private int getGamePlayPressIndex(MotionEvent event) {
		// Each icon is a square of twice the half height around its centre; -1 means no icon was
		// hit or icons are turned off.
		if(mFuncIconHalfHeight != -1){ //判断屏幕右边区域的宽度是否够用于画按钮
			Rect rect = new Rect();
			Point pt = new Point((int) event.getX(), (int) event.getY());
			for (int i = 0; i < ICON_MAX; i++) {
				rect.left = mFuncIconsCenter[i][0] - mFuncIconHalfHeight;
				rect.top = mFuncIconsCenter[i][1] - mFuncIconHalfHeight;
				rect.right = mFuncIconsCenter[i][0] + mFuncIconHalfHeight;
				rect.bottom = mFuncIconsCenter[i][1] + mFuncIconHalfHeight;
				if (ptInRect(pt, rect)) {
					return i;
				}
			}			
		}
		return -1;	
	}
	
	/**
	 * Both truncate toward zero after scaling; 15 at mAdjust 1.5 gives 22.
	 */
	private int getRealValue_H(float value){
		return (int)(mAdjust_w * value);
	}
	private int getRealValue_V(float value){
		return (int)(mAdjust * value);
	}
	/**
	 * Integer division: money 250 with 100 per life gives 2 lives.
	 */
	private int getLeftLife(){
		return mUserMoney / MainActivity.MONEY_PER_LIFE;
	}
	//计算功能图标高度
	private int getFunctionIconHalfHeight(){
		// Icon edge = (screen height - 6 gaps of ICON_GAP) / 5 icons; with a height of 480 that is
		// 81, half 40. If the edge is wider than the panel right of mGameScreenW, -1 turns the
		// icons off.
		int pixelForFunction = (mScreenH - (ICON_MAX + 1) * ICON_GAP) / ICON_MAX;
		if(pixelForFunction > mScreenW - mGameScreenW){
			return -1;
		}else{
			return pixelForFunction / 2;
		}

	}

	/**
	 * Offers more lives; OK opens MainActivity.showAdlist.
	 */
	public static void confAddLife(){
		new AlertDialog.Builder(MainActivity.mContext)
		.setTitle(R.string.more_free_apps)				
		.setMessage(R.string.add_life_detail)
		.setPositiveButton(R.string.string_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MainActivity.showAdlist();
			}
		}).setNegativeButton(R.string.string_cancel, null).create().show();
	}
	/**
	 * When the game has stopped, it returns at once. Otherwise, a head past 60% of the path asks
	 * with the warning dialog, which passes true to returnSelectStageWindow, and any earlier point
	 * asks plainly and passes false.
	 */
	public static void returnSelectStageEntry(){
		if (mGameStop) {
			MainActivity.returnSelectStageWindow(false);
		} else {				
			if((mBallLink.size() > 0 && mBallLink.get(0).mBallPoint > mTotalWayPointNumber * mCannotQuitStand)){					
				confReturnSelectStageAndDecLife();
			}else{			
				confReturnSelectStage();
			}
		}
	}
	public static void confReturnSelectStage(){
		new AlertDialog.Builder(MainActivity.mContext)
		.setTitle(R.string.return_select_stage)				
		.setMessage(R.string.return_select_stage_detail)
		.setPositiveButton(R.string.string_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MainActivity.returnSelectStageWindow(false);
			}
		}).setNegativeButton(R.string.string_no, null).create().show();
	}
	public static void confReturnSelectStageAndDecLife(){
		new AlertDialog.Builder(MainActivity.mContext)
		.setTitle(R.string.dec_money_warning)
		.setMessage(R.string.dec_money_warning_detail)
		.setIcon(android.R.drawable.ic_dialog_alert) 
		.setPositiveButton(R.string.string_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MainActivity.returnSelectStageWindow(true);
			}
		}).setNegativeButton(R.string.string_no, null).create().show();
	}
	public static void help(){
		new AlertDialog.Builder(MainActivity.mContext)
		.setTitle(R.string.help)				
		.setMessage(R.string.help_detail)
		.setPositiveButton(R.string.string_ok, null).create().show();
	}
	
	/**
	 * Out of lives: Yes opens the ad list and returns to stage select, and the other button quits.
	 */
	public void chooseAddLifeOrQuitGame(){
		new AlertDialog.Builder(MainActivity.mContext)
		.setTitle(R.string.friendly_info)
		.setMessage(R.string.game_over_detail)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(R.string.string_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MainActivity.showAdlist();
				MainActivity.returnSelectStageWindow(false);
			}
		}).setNegativeButton(R.string.quit_game, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MainActivity.quitGame();
			}
		}).create().show();
	}
	
	/**
	 * Next stage increments mStage and reloads it; the last stage never reaches here because it
	 * posts the all-clear dialog instead.
	 */
	public void chooseWhenClearStage(){
		new AlertDialog.Builder(MainActivity.mContext)
		.setTitle(R.string.clear_stage)
		.setMessage(R.string.clear_stage_msg)
		.setPositiveButton(R.string.enter_next_stage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				mStage++;
				initStage();
			}
		}).setNeutralButton(R.string.select_stage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MainActivity.returnSelectStageWindow(false);
			}
		})
		.setNegativeButton(R.string.quit_game, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MainActivity.quitGame();
			}
		}).create().show();
	}
	
	/**
	 * Retry calls initStage again for the same mStage.
	 */
	public void chooseWhenFailed(){
		new AlertDialog.Builder(MainActivity.mContext)
		.setTitle(R.string.failed_clear_stage)
		.setMessage(R.string.failed_clear_stage_msg)
		.setPositiveButton(R.string.continue_current_stage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				initStage();
			}
		}).setNeutralButton(R.string.select_stage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MainActivity.returnSelectStageWindow(false);
			}
		})
		.setNegativeButton(R.string.quit_game, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MainActivity.quitGame();
			}
		}).create().show();
	}
	
	/**
	 * After the last stage: the feedback button opens AppConnect's feedback page before returning
	 * to stage select.
	 */
	public void chooseWhenClearAllStage(){
		new AlertDialog.Builder(MainActivity.mContext)
		.setTitle(R.string.clear_all_stage)
		.setMessage(R.string.clear_all_stage_msg)
		.setPositiveButton(R.string.feed_back_author, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				AppConnect.getInstance(MainActivity.mContext).showFeedback();
				MainActivity.returnSelectStageWindow(false);
			}
		}).setNeutralButton(R.string.select_stage, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MainActivity.returnSelectStageWindow(false);
			}
		})
		.setNegativeButton(R.string.quit_game, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				MainActivity.quitGame();
			}
		}).create().show();
	}


	/**
	 * Writes two private files: scalar state one value per line, and the chain one ball per line.
	 * Each write is tried on its own, so a failure on one is only logged and does not stop the
	 * other.
	 */
	private void saveGameState(){
		FileOutputStream outStream;
		try {
			outStream = MainActivity.mContext.openFileOutput(GAME_SAVE_FILE_NAME, Context.MODE_PRIVATE);
			outStream.write(getSaveString().getBytes());
			outStream.close();
		} catch (FileNotFoundException e) {
			Log.e("waga", "FileNotFoundException");
		} catch (IOException e) {
			Log.e("waga", "IOException");
		}
		try {
			outStream = MainActivity.mContext.openFileOutput(BALLS_SAVE_FILE_NAME, Context.MODE_PRIVATE);
			outStream.write(getBallsStateString().getBytes());
			outStream.close();
		} catch (FileNotFoundException e) {
			Log.e("waga", "FileNotFoundException");
		} catch (IOException e) {
			Log.e("waga", "IOException");
		}


	}


	/**
	 * Writes 44 lines whose order must match the index switch in restoreGameState exactly;
	 * booleans become true/false and floats use Java's float text.
	 */
	private String getSaveString(){
		String strValues = "";
		strValues = strValues + mStage + "\n";

		strValues = strValues + mCurrentBallNumber + "\n";

		strValues = strValues + mTotalWayPointNumber + "\n";

		strValues = strValues + mBallSendCol + "\n";

		strValues = strValues + mGameState + "\n";

		strValues = strValues + mBallPrepareCol + "\n";

		strValues = strValues + mBallSendState + "\n";

		strValues = strValues + mNeedMoveBallIndex + "\n";

		strValues = strValues + mInsertStep + "\n";

		strValues = strValues + mDesWaypoints + "\n";

		strValues = strValues + mBlastState + "\n";

		strValues = strValues + mBlastMaxIndex + "\n";

		strValues = strValues + mBlastMinIndex + "\n";

		strValues = strValues + mLastCol + "\n";

		strValues = strValues + mCurPropType + "\n";

		strValues = strValues + mPropTimeCount + "\n";

		strValues = strValues + mNextPropTime + "\n";

		strValues = strValues + mPropTimeCountType + "\n";

		strValues = strValues + mPropPos + "\n";

		strValues = strValues + mPropPauseTimeCount + "\n";

		strValues = strValues + mPropPointTimeCount + "\n";

		strValues = strValues + mCurBackWaypoints + "\n";

		strValues = strValues + mScore + "\n";

		strValues = strValues + mChainBase + "\n";

		strValues = strValues + mComboBase + "\n";

		strValues = strValues + mFuncIconHalfHeight + "\n";

		strValues = strValues + mSend_x + "\n";

		strValues = strValues + mBallSend_x + "\n";

		strValues = strValues + mBallSend_y + "\n";

		strValues = strValues + mBallPrepare_x + "\n";

		strValues = strValues + mBallPrepare_y + "\n";

		strValues = strValues + mNeedMoveTo_x + "\n";

		strValues = strValues + mNeedMoveTo_y + "\n";

		strValues = strValues + mBallSendHit_x + "\n";

		strValues = strValues + mBallSendHit_y + "\n";
		
		strValues = strValues + mSensorValue + "\n";

		strValues = strValues + mBlastFlag + "\n";
		
		strValues = strValues + mUnionFlag + "\n";

		strValues = strValues + mBlastTailFlag + "\n";

		strValues = strValues + mPropPauseWorking + "\n";

		strValues = strValues + mPropBackWorking + "\n";

		strValues = strValues + mPropPointWorking + "\n";

		strValues = strValues + mBallMoveRate + "\n";

		strValues = strValues + mMaxBallColor + "\n";

		return strValues;
	}	
	
	/**
	 * Writes one "point,colour,state" line per ball from head to tail, which is the order restore
	 * appends them.
	 */
	private String getBallsStateString(){
		String strValues = "";
		for (int i = 0; i < mBallLink.size(); i++) {
			strValues = strValues + mBallLink.get(i).mBallPoint + ",";
			strValues = strValues + mBallLink.get(i).mBallCol + ",";
			strValues = strValues + mBallLink.get(i).mBallState + "\n";
		}
		return strValues;
	}
	
	/**
	 * Reads the 44 lines into fields by position; a parse error or short file stops reading, and
	 * fields read before it keep their new values. Only exactly 44 lines count as success: then
	 * the stage parameters and path are reloaded, initWayPoints replaces the saved
	 * mTotalWayPointNumber, and the chain is appended from the balls file.
	 */
	private boolean restoreGameState(){
		int iIndex = 0;
		try (FileInputStream fIn = MainActivity.mContext.openFileInput(GAME_SAVE_FILE_NAME);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fIn))) {
			String lineString;

			while ((lineString = reader.readLine()) != null) {
				if (iIndex == 0){
					mStage = Integer.parseInt(lineString);
				}
				else if (iIndex == 1){
					mCurrentBallNumber = Integer.parseInt(lineString);
				}
				else if (iIndex == 2){
					mTotalWayPointNumber = Integer.parseInt(lineString);
				}
				else if(iIndex == 3){
					mBallSendCol = Integer.parseInt(lineString);
				}
				else if(iIndex == 4){
					mGameState = Integer.parseInt(lineString);
				}
				else if (iIndex ==5){
					mBallPrepareCol = Integer.parseInt(lineString);
				}
				else if (iIndex ==6){
					mBallSendState = Integer.parseInt(lineString);
				}
				else if (iIndex ==7){
					mNeedMoveBallIndex = Integer.parseInt(lineString);
				}
				else if (iIndex ==8){
					mInsertStep = Integer.parseInt(lineString);
				}
				else if (iIndex ==9){
					mDesWaypoints = Integer.parseInt(lineString);
				}
				else if (iIndex ==10){
					mBlastState = Integer.parseInt(lineString);
				}
				else if (iIndex ==11){
					mBlastMaxIndex = Integer.parseInt(lineString);
				}
				else if (iIndex ==12){
					mBlastMinIndex = Integer.parseInt(lineString);
				}
				else if (iIndex ==13){
					mLastCol = Integer.parseInt(lineString);
				}
				else if (iIndex ==14){
					mCurPropType = Integer.parseInt(lineString);
				}
				else if (iIndex ==15){
					mPropTimeCount = Integer.parseInt(lineString);
				}
				else if (iIndex ==16){
					mNextPropTime = Integer.parseInt(lineString);
				}
				else if (iIndex ==17){
					mPropTimeCountType = Integer.parseInt(lineString);
				}
				else if (iIndex ==18){
					mPropPos = Integer.parseInt(lineString);
				}
				else if (iIndex ==19){
					mPropPauseTimeCount = Integer.parseInt(lineString);
				}
				else if (iIndex ==20){
					mPropPointTimeCount = Integer.parseInt(lineString);
				}
				else if (iIndex ==21){
					mCurBackWaypoints = Integer.parseInt(lineString);
				}
				else if (iIndex ==22){
					mScore = Integer.parseInt(lineString);
				}
				else if (iIndex ==23){
					mChainBase = Integer.parseInt(lineString);
				}
				else if (iIndex ==24){
					mComboBase = Integer.parseInt(lineString);
				}
				else if (iIndex ==25){
					mFuncIconHalfHeight = Integer.parseInt(lineString);
				}
				else if (iIndex ==26){
					mSend_x = Float.parseFloat(lineString);
				}
				else if (iIndex ==27){
					mBallSend_x = Float.parseFloat(lineString);
				}
				else if (iIndex ==28){
					mBallSend_y = Float.parseFloat(lineString);
				}
				else if (iIndex ==29){
					mBallPrepare_x = Float.parseFloat(lineString);
				}
				else if (iIndex ==30){
					mBallPrepare_y = Float.parseFloat(lineString);
				}
				else if (iIndex ==31){
					mNeedMoveTo_x = Float.parseFloat(lineString);
				}
				else if (iIndex ==32){
					mNeedMoveTo_y = Float.parseFloat(lineString);
				}
				else if (iIndex ==33){
					mBallSendHit_x = Float.parseFloat(lineString);
				}
				else if (iIndex ==34){
					mBallSendHit_y = Float.parseFloat(lineString);
				}
				else if (iIndex ==35){
					mSensorValue = Float.parseFloat(lineString);
				}
				else if (iIndex ==36){
					mBlastFlag = Boolean.parseBoolean(lineString);
				}
				else if (iIndex ==37){
					mUnionFlag = Boolean.parseBoolean(lineString);
				}
				else if (iIndex ==38){
					mBlastTailFlag = Boolean.parseBoolean(lineString);
				}
				else if (iIndex ==39){
					mPropPauseWorking = Boolean.parseBoolean(lineString);
				}
				else if (iIndex ==40){
					mPropBackWorking = Boolean.parseBoolean(lineString);
				}
				else if (iIndex ==41){
					mPropPointWorking = Boolean.parseBoolean(lineString);
				}
				else if (iIndex ==42){
					mBallMoveRate = Integer.parseInt(lineString);
				}
				else if (iIndex ==43){
					mMaxBallColor = Integer.parseInt(lineString);
				}
				iIndex++;
			}			

		} catch (IOException e) {
			Log.e("waga", "IOException");
		} catch (NumberFormatException e){
			Log.e("waga", "NumberFormatException");
		}

		if (iIndex == 44) { 
			mTotalBallNumber = Utils.mStagePara[mStage][0];
			mBallMoveFreq = Utils.mStagePara[mStage][1];
			mBallMoveRateStage = Utils.mStagePara[mStage][2];
			mSameColOdds = Utils.mStageSameColOdds[mStage]; // 生成球颜色
			initWayPoints();

			// Each line is split at its two commas into waypoint, colour and state, and the ball
			// is appended to mBallLink.
			try (FileInputStream fIn = MainActivity.mContext.openFileInput(BALLS_SAVE_FILE_NAME);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fIn))) {
				String lineString;
				while ((lineString = reader.readLine()) != null) {
					Ball ball1 = new Ball();
					int iPos = lineString.indexOf(",", 0);
					ball1.mBallPoint = Integer.parseInt(lineString.substring(0, iPos));
					int iPos1 = lineString.indexOf(",", iPos+1);
					ball1.mBallCol = Integer.parseInt(lineString.substring(iPos+1, iPos1));
					ball1.mBallState = Integer.parseInt(lineString.substring(iPos1+1, lineString.length()));
					mBallLink.add(ball1);
				}
			} catch (IOException e) {
				Log.e("waga", "IOException");
			}
			mBgPic = BitmapFactory.decodeResource(getResources(),Utils.mGameBgs[mStage]);
			mGameMode = GAME_PLAY; 
			return true;
		}	else{
			return false;
		}
	}
}
