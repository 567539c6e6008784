/*
 * Size helper that treats a null list as empty, so callers skip null checks.
 */
package com.jalberia.lvxiaomi_user.thirdlayout.autoscrollviewpager.utils;

import java.util.List;

public class ListUtils {
	//列表长度，null时为0
	public static <V> int getSize(List<V> sourceList) {
		return sourceList == null ? 0 : sourceList.size();
	}
}
