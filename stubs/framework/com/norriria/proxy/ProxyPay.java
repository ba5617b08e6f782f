/* Stand-in for the aggregation framework's pay order: the fields that the game fills and Manager reads. */
package com.norriria.proxy;

public class ProxyPay {
    public double order_amount;
    public String goods_id, goods_name, fx_order_id;

    public double getOrder_amount() { return order_amount; }
    public String getGoods_id() { return goods_id; }
    public String getGoods_name() { return goods_name; }
    public String getFx_order_id() { return fx_order_id; }

    @Override
    public String toString() {
        return "ProxyPay{" + fx_order_id + " " + goods_name + " " + order_amount + "}";
    }
}
