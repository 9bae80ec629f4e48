// Stand-in for the AnFeng SDK's order. See README.
package com.anfeng.pay.entity;

public class OrderInfo {
    private final String orderId;
    private final String price;
    private final String goodsName;
    private final String goodsDesc;

    public OrderInfo(String orderId, String price, String goodsName, String goodsDesc) {
        this.orderId = orderId;
        this.price = price;
        this.goodsName = goodsName;
        this.goodsDesc = goodsDesc;
    }

    @Override
    public String toString() {
        return orderId + " " + price + " " + goodsName + " " + goodsDesc;
    }
}
