/*
 * Groups one MejustOther record with four lists: advertise entries, shops, communities and goods,
 * each as typed ArrayLists.
 */
package com.norrenor.bean;

import java.util.ArrayList;

/**
 * 首页内容实体
 *
 */
public class MejustConfig {
	public MejustOther mejustOther;
	public ArrayList<AdvertiseArray> advertiseArray;
	public ArrayList<ShopArray> shopArray;
	public ArrayList<CommunityArray> communityArray;
	public ArrayList<GoodsArray> goodsArray;
}
