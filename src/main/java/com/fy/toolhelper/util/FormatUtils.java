/*
 * Joins arrays into one new array. The total length is summed first, then first and each array of
 * others are copied in order at a running position.
 */
package com.fy.toolhelper.util;

/**
 * 格式化工具
 */
public class FormatUtils {

	/**
	 * 拼接数组: 返回新数组, 依次包含first的元素和others中每个数组的元素
	 *
	 * @param first
	 * @param others
	 * @return
	 */
	public static Object[] concatArrays(Object[] first, Object[][] others) {
		int length = first.length;
		for (Object[] other : others) {
			length += other.length;
		}
		Object[] result = new Object[length];
		System.arraycopy(first, 0, result, 0, first.length);
		int position = first.length;
		for (Object[] other : others) {
			System.arraycopy(other, 0, result, position, other.length);
			position += other.length;
		}
		return result;
	}
}
