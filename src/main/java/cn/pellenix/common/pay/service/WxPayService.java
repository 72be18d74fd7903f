package cn.pellenix.common.pay.service;

import cn.pellenix.common.pay.model.WxPayRequest;

import com.alibaba.fastjson2.JSONObject;

import javax.servlet.http.HttpServletRequest;

/**
 * Operations against WeChat Pay: JSAPI prepay, refund, and decryption of payment and refund
 * callbacks. Refund amounts are in fen, the smallest currency unit.
 */
public interface WxPayService {
    /**
     * 下微信订单
     *
     * @param param 微信支付参数
     * @return 响应值
     */
    JSONObject placeAnOrder(WxPayRequest param);

    /**
     * 微信退款
     *
     * @param transactionId 交易流水号
     * @param outTradeNo 合作商订单号
     * @param total 订单原金额
     * @param refund 退款金额
     */
    String refund(String transactionId, String outTradeNo, Long total, Long refund);

    /**
     * 微信支付回调处理
     *
     * @param request 请求
     * @param notification 回调通知
     */
    JSONObject wxNotify(HttpServletRequest request, JSONObject notification);

    /**
     * 微信退款回调处理
     *
     * @param request 请求
     * @param notification 回调通知
     */
    JSONObject wxRefundNotify(HttpServletRequest request, JSONObject notification);
}
