package cn.pellenix.common.pay.model;

import lombok.Data;

/**
 * 微信支付参数
 */
@Data
public class WxPayRequest {
    // 用户openid
    private String openid;

    // 订单金额，单位为分
    private Integer amount;

    // 商品描述
    private String description;

    // 合作商订单号
    private String outTradeNo;
}
