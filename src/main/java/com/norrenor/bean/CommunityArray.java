/*
 * Pairs one CommunityOther record with a list of CommShop entries.
 */
package com.norrenor.bean;

import java.util.ArrayList;

/**
 * 首页社区商铺广告位实体
 *
 */
public class CommunityArray {
	public CommunityOther communityOther;
	public ArrayList<CommShop> commShopArray;
}
