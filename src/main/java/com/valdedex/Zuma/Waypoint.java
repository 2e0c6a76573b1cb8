/*
 * A plain holder with three package-private fields and no methods.
 */
package com.valdedex.Zuma;

/**
 * 数据路径点，放入由x,y,angel三个属性构成，angel定义为该点的切线角度
 */
public class Waypoint {
	
	float x;
	float y;
	int angle;
	
}
