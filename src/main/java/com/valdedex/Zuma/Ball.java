package com.valdedex.Zuma;

/**
 * 小球属性
 */
public class Ball {

	// 小球在路径上的位置
	int mBallPoint = 0;
	
	// 小球图片色号
	int mBallCol = 0;

	// 小球状态
	int mBallState = MySurfaceView.BALLS_STATE_NORMAL;
}
