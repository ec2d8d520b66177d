package cn.com.ixvodor.extapi.universal;

import java.util.List;

public class ArrayUtils {


	/**
	 * 判断传入的参数长度是否够用
	 * @param words			：列表
	 * @param i				：需要的最小长度
	 * @return 长度是否够用
	 */
	public static boolean testArray(List words, int i) {
		if (words == null || words.size() < i){
			return false;
		}
		return true;
	}

}
