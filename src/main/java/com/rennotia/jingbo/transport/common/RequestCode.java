/*
 * Shared integer request codes: SearchCondition is 1, UserLogin is 2.
 */
package com.rennotia.jingbo.transport.common;

public class RequestCode {
	/**重新选择查询条件标识**/
	public static final int SearchCondition=1;
	public static final int UserLogin = 2;
}
