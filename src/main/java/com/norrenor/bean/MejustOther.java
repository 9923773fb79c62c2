package com.norrenor.bean;

/**
 * 首页的一些信息:如品牌、正品类别
 *
 */
public class MejustOther {
	//当前平台会员个数  ====>会员
	public String url_boss;
	//时尚快递  ====>快递
	public String url_fashion_news;
	//精品商铺 ====>品牌
	public String url_mejust_shop;
	//微店+品牌 ====>微店
	public String url_wei_shop;
	//精品列表 =====>正品
	public String url_newest_goods;
	//查找商品 =====>单品
	public String url_search_goods_list;
	//查找商店 =====>品牌
	public String url_search_shop_list;
	//攻略 
	public String url_meal_page;
	//搜索社区
	public String url_search_community_list;
	//搜索微店
	public String url_suround_shop_list;
	/**
	 * Read together with xmpp_host and xmpp_port.
	 */
	public String xmpp_service_name;
	//cook路径
	public String cookie_url;
	
	public String xmpp_host;
	/**
	 * The port is a string, so it must be parsed to an int before numeric use.
	 */
	public String xmpp_port;
	// 供应商客户端下载页面
	public String supplier_download_page;
	
	public String mejust_download_page;
	public String url_goods_info;
	public String url_more;
	// 供应商android客户端下载地址
	public String url_supplier_download_android;
	//更多商品
	public String url_more_goods;
	//更多品牌
	public String url_more_shop;
	//更多社区
	public String url_more_commiunity;
	public String url_community;
}
