/*
 * Holds the game's static lookup tables, read by index. The coordinate tables fit inside the 320
 * by 240 base frame that MainActivity scales from. mMatchTab is read one digit at a time by
 * MainActivity.getRightSn to build the check strings stored beside the balance.
 */
package com.valdedex.Zuma;

/**
 * mGameBgs, mStagePara and mStageSameColOdds have 36 rows each, and mGameBgs repeats its twelve
 * backgrounds three times, so entries n and n+12 share a picture. mStagePicPoints and
 * mStageEndPoints have 12 rows. The picture points form a 4 by 3 grid spaced 44 across and 47
 * down. mMatchTab needs an entry for each digit 0 to 9.
 */
public class Utils {

	/**
	 * 关卡选择界面的小界面坐标
	 */
	public static final float[][] mStagePicPoints = { { 97, 91 }, { 141, 91 },
			{ 185, 91 }, { 229, 91 }, { 97, 138 }, { 141, 138 }, { 185, 138 },
			{ 229, 138 }, { 97, 185 }, { 141, 185 }, { 185, 185 },
			{ 229, 185 }, };

	/**
	 * 每一关路径终点位置信息
	 */
	public static final int[][] mStageEndPoints = {
			{ 3, 156, 1 }, { 7, 162, 1 },
			{ 286, 161, 0 }, { 286, 148, 0 },
			{ 4, 169, 1 }, { 7, 166, 1 },
			{ 287, 162, 0 }, { 5, 85, 1 },
			{ 286, 88, 0 }, { 0, 111, 2 },
			{ 287, 163, 0 }, { 287, 162, 0 }, };

	/**
	 * Seven drawable ids: pause and music_on sit at indexes 1 and 2, and their play and music_off
	 * counterparts at 5 and 6.
	 */
	public static final int[] mFunctionPicsId = { R.drawable.add_life,
			R.drawable.pause, R.drawable.music_on,
			R.drawable.return_select_stage, R.drawable.help, R.drawable.play,
			R.drawable.music_off };

	/**
	 * 游戏背景——循环数组
	 */
	public static final int[] mGameBgs = { R.drawable.game_bg_1,
			R.drawable.game_bg_2, R.drawable.game_bg_3, R.drawable.game_bg_4,
			R.drawable.game_bg_5, R.drawable.game_bg_6, R.drawable.game_bg_7,
			R.drawable.game_bg_8, R.drawable.game_bg_9, R.drawable.game_bg_10,
			R.drawable.game_bg_11, R.drawable.game_bg_12, R.drawable.game_bg_1,
			R.drawable.game_bg_2, R.drawable.game_bg_3, R.drawable.game_bg_4,
			R.drawable.game_bg_5, R.drawable.game_bg_6, R.drawable.game_bg_7,
			R.drawable.game_bg_8, R.drawable.game_bg_9, R.drawable.game_bg_10,
			R.drawable.game_bg_11, R.drawable.game_bg_12, R.drawable.game_bg_1,
			R.drawable.game_bg_2, R.drawable.game_bg_3, R.drawable.game_bg_4,
			R.drawable.game_bg_5, R.drawable.game_bg_6, R.drawable.game_bg_7,
			R.drawable.game_bg_8, R.drawable.game_bg_9, R.drawable.game_bg_10,
			R.drawable.game_bg_11, R.drawable.game_bg_12 };

	/**
	 * 关卡参数集合
	 */
	public static int[][] mStagePara = { { 100, 3, 1 }, { 100, 3, 1 },
			{ 100, 4, 1 }, { 100, 2, 1 }, { 100, 2, 1 }, { 100, 3, 1 },
			{ 100, 2, 1 }, { 100, 3, 1 }, { 100, 3, 1 }, { 100, 3, 1 },
			{ 100, 3, 1 }, { 100, 2, 1 }, { 150, 3, 1 }, { 150, 3, 1 },
			{ 150, 4, 1 }, { 150, 2, 1 }, { 150, 2, 1 }, { 150, 3, 1 },
			{ 150, 2, 1 }, { 150, 3, 1 }, { 150, 3, 1 }, { 150, 3, 1 },
			{ 150, 3, 1 }, { 150, 2, 1 }, { 200, 3, 1 }, { 200, 3, 1 },
			{ 200, 4, 1 }, { 200, 2, 1 }, { 200, 2, 1 }, { 200, 3, 1 },
			{ 200, 2, 1 }, { 200, 3, 1 }, { 200, 3, 1 }, { 200, 3, 1 },
			{ 200, 3, 1 }, { 200, 2, 1 }

	};

	/**
	 * 产生同色小球关卡难度
	 */
	public static float[] mStageSameColOdds = { 0.5f, 0.5f, 0.5f, 0.5f, 0.4f,
			0.4f, 0.4f, 0.4f, 0.3f, 0.3f, 0.3f, 0.3f, 0.4f, 0.4f, 0.4f, 0.35f,
			0.35f, 0.35f, 0.3f, 0.3f, 0.3f, 0.25f, 0.25f, 0.25f, 0.3f, 0.3f,
			0.3f, 0.3f, 0.25f, 0.25f, 0.25f, 0.25f, 0.2f, 0.2f, 0.2f, 0.2f,

	};
	
	// 字母转换集合
	public static String[] mMatchTab = { 
		"5eYKqj0S", "G*Ke", "#AdPx*", "Gi8gFMni", "0cRC4RxT", "uWZr#In", "bJ1SlEE", "Vq$uB", "lpA6nq%&", "g#3S4UPM",
		};
}
