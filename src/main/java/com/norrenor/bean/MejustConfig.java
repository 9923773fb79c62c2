package com.norrenor.bean;

import java.util.ArrayList;

/**
 * 首页内容实体
 *
 */
public class MejustConfig {
	public MejustOther mejustOther;
	/**
	 * All four lists are raw; readers must cast each element.
	 */
	public ArrayList advertiseArray;
	public ArrayList shopArray;
	public ArrayList communityArray;
	public ArrayList goodsArray;
}
