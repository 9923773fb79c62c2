/*
 * Holds an order's number, subject and amount, with the amount kept as a string.
 */
package com.norrenor.bean;

/**
 * 父订单的生成中的服务器返回的订单信息实体
 *
 */
public class OrderInfo {
	public String order_sn;
	public String order_subject;
	public String order_amount;
}
