package com.calvaza.location.epathmap;

/**
 * onReceiveLocation gets null when no fix arrives within the timeout.
 */
public interface EpathLocationListener {
	/**
	 * 收到位置信息
	 *
	 * @param location location
	 */
	void onReceiveLocation(EpathLocation location);

	/**
	 * 收到 检查告警范围信息
	 *
	 * @param isrange 是否在范围之内
	 */
	void onReceiveRange(boolean isrange);

}
