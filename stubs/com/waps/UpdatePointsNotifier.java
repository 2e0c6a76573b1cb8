package com.waps;

/**
 * Stand-in for the points/ads SDK's callback, which can't be had here (see README): the answers
 * of AppConnect's points calls.
 */
public interface UpdatePointsNotifier {

	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
