package com.cymetia;

/** 充值订单 */
public class CymeTiaPay {
    public String productId;
    public String productName;
    /** 单价，单位分 */
    public String productPrice;
    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    /** 透传信息 */
    public String extInfo;
    /** 服务端订单号 */
    public String orderNo;
    /** 3：下单失败 */
    public int payResult;
}
