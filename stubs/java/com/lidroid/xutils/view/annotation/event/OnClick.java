// Stand-in for xUtils 2's @OnClick: written from this app's calls (value = the view ids; the method takes a View).
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
	/**
	 * No parentId element, unlike xUtils's OnClick.
	 */
	int[] value();
}
