/*
 * Reads the values that the template-filling methods of StudyJacob put into `#field#` placeholders.
 */
package com.garlenia.word

public class ObjectUtil {
	/**
	 * The named field or property of a bean, or the named entry of a Map, as a String; "" when null.
	 */
	static String getFiledString(Object o, String filed) {
		def value = o."$filed"
		return value == null ? "" : value.toString()
	}
}
