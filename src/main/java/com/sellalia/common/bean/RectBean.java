package com.sellalia.common.bean;

/**
 * Rectangle edges in integer coordinates.
 */
public class RectBean {

	public int left; //左边
	public int top; //top
	public int right; //右边
	public int bottom; //底边
}
