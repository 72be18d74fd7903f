/*
 * Places WeChat Pay JSAPI orders, requests refunds and reads the platform's two kinds of
 * notification. It uses the merchant settings on WxPayConfig and the jsapiService and
 * refundService beans, which exist only when the pay module is enabled. placeAnOrder and refund
 * fill SDK request objects from those settings and the caller's values, then call the platform.
 * Both notify handlers follow one flow: take the resource object from the JSON body, decrypt it
 * with the APIv3 key, and return the plain payload as JSON. Empty input and decryption failures
 * come back as null.
 */
package cn.pellenix.common.pay.service.impl;

import cn.pellenix.common.pay.config.WxPayConfig;
import cn.pellenix.common.pay.model.WxPayRequest;
import cn.pellenix.common.pay.service.WxPayService;
import cn.pellenix.common.pay.utils.AesUtil;
import cn.pellenix.common.pay.utils.IdWorker;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;
import com.wechat.pay.java.service.payments.jsapi.JsapiServiceExtension;
import com.wechat.pay.java.service.payments.jsapi.model.Amount;
import com.wechat.pay.java.service.payments.jsapi.model.Payer;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayRequest;
import com.wechat.pay.java.service.payments.jsapi.model.PrepayWithRequestPaymentResponse;
import com.wechat.pay.java.service.refund.RefundService;
import com.wechat.pay.java.service.refund.model.AmountReq;
import com.wechat.pay.java.service.refund.model.CreateRequest;
import com.wechat.pay.java.service.refund.model.QueryByOutRefundNoRequest;
import com.wechat.pay.java.service.refund.model.Refund;
import com.wechat.pay.java.service.refund.model.ReqFundsAccount;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * 微信支付服务
 */
@Service
public class WxPayServiceImpl implements WxPayService {
    private static final Logger log = LoggerFactory.getLogger(WxPayServiceImpl.class);

    // 微信支付参数
    @Resource
    private WxPayConfig wxPayConfig;

    // 微信jsapi服务
    @Resource(name = "jsapiServiceExtension")
    @Lazy
    private JsapiServiceExtension jsapiService;

    // 微信退款服务
    @Resource(name = "refundService")
    @Lazy
    private RefundService refundService;

    /**
     * 下微信订单
     *
     * @param param 微信支付参数
     * @return 响应值
     */
    @Override
    public JSONObject placeAnOrder(WxPayRequest param) {
        // 预支付请求参数
        PrepayRequest request = new PrepayRequest();
        // appid, mchid and the notify URL come from pellenix.wxpay settings, not from the caller.
        request.setAppid(wxPayConfig.getAppid());
        request.setMchid(wxPayConfig.getMchId());
        request.setNotifyUrl(wxPayConfig.getNotifyUrl());
        // 支付用户信息
        Payer payer = new Payer();
        // The openid identifies the paying user for a JSAPI payment and is taken unchanged from
        // the request.
        payer.setOpenid(param.getOpenid());
        request.setPayer(payer);
        // 订单金额信息
        Amount amount = new Amount();
        // The amount is passed through with no unit conversion, so the caller supplies the unit
        // the platform expects.
        amount.setTotal(param.getAmount());
        request.setAmount(amount);
        request.setDescription(param.getDescription());
        // outTradeNo is the caller's own order number, and refund can later identify the order by
        // it.
        request.setOutTradeNo(param.getOutTradeNo());
        // 请求微信预支付接口，返回签名和其依赖值
        PrepayWithRequestPaymentResponse payData = jsapiService.prepayWithRequestPayment(request);
        if (payData != null) {
            // Round-trips the SDK response through a JSON string to turn its fields into a
            // JSONObject the caller can hand on.
            return JSON.parseObject(JSON.toJSONString(payData));
        }
        return null;
    }

    /**
     * 微信退款
     *
     * @param transactionId 交易流水号
     * @param outTradeNo 合作商订单号
     * @param total 订单原金额
     * @param refund 退款金额
     */
    @Override
    public String refund(String transactionId, String outTradeNo, Long total, Long refund) {
        // 退款请求
        CreateRequest request = new CreateRequest();
        // 构建金额信息
        AmountReq amount = new AmountReq();
        // total and refund pass through unchanged, and the currency is always CNY.
        amount.setTotal(total);
        amount.setRefund(refund);
        amount.setCurrency("CNY");
        request.setAmount(amount);
        // 如果有交易流水号，用其来退款，否则用合作商订单号
        if (ObjectUtil.isNotEmpty(transactionId)) {
            // A non-empty transactionId takes precedence. outTradeNo is used only when
            // transactionId is null or empty.
            request.setTransactionId(transactionId);
        } else {
            request.setOutTradeNo(outTradeNo);
        }
        // 生成退款单号
        String outRefundNo = IdWorker.nextIdToString();
        // A fresh refund number is made on every call, so two calls for one order submit two
        // separate refund requests. This number is what the method returns and what the later
        // status query uses.
        request.setOutRefundNo(outRefundNo);
        request.setNotifyUrl(wxPayConfig.getRefundNotifyUrl());
        // Asks for the refund to be paid from the AVAILABLE funds account.
        request.setFundsAccount(ReqFundsAccount.AVAILABLE);
        // 发起退款申请
        Refund refundResp = refundService.create(request);
        // 获取退款结果状态，未拿到结果要主动调用接口查询退款结果
        String status = refundResp.getStatus().name();
        // The first status decides the outcome. SUCCESS returns outRefundNo at once. PROCESSING
        // waits, queries once and returns outRefundNo only if that query says SUCCESS. CLOSED,
        // ABNORMAL and any other status end in null. Arrow cases do not fall through, so a refund
        // still processing after the query leaves the switch and returns null.
        switch (status) {
            case "SUCCESS" -> {
                // 退款成功
                return outRefundNo;
            }
            case "PROCESSING" -> {
                // 退款处理中，主动查询退款结果
                try {
                    // Blocks the calling thread 5 seconds before a single status query; an
                    // interrupt shortens the wait and stays set on the thread.
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
                // 主动查询退款
                QueryByOutRefundNoRequest queryRequest = new QueryByOutRefundNoRequest();
                queryRequest.setOutRefundNo(outRefundNo);
                // Queries by the outRefundNo set on the create request. For example, if create
                // returns PROCESSING and the query 5 seconds later returns SUCCESS, the caller
                // gets the refund number; if it still says PROCESSING, the caller gets null.
                Refund againRefund = refundService.queryByOutRefundNo(queryRequest);
                // 再次判断退款状态
                String againStatus = againRefund.getStatus().name();
                if (againStatus.equals("SUCCESS")) {
                    return outRefundNo;
                }
            }
            case "CLOSED" -> {
                // 退款关闭
            }
            case "ABNORMAL" -> {
                // 退款异常
            }
            default -> {
                return null;
            }
        }
        return null;
    }

    /**
     * 微信支付回调处理
     *
     * @param request 请求
     * @param notification 回调通知
     */
    @Override
    public JSONObject wxNotify(HttpServletRequest request, JSONObject notification) {
        log.info("微信支付回调");
        log.info("微信支付回调参数：{}", JSON.toJSONString(notification));
        // 通知为空则不处理
        if (ObjectUtil.isEmpty(notification)) {
            return null;
        }
        // 解析请求参数
        com.wechat.pay.java.core.notification.Resource resource = notification.getObject("resource", com.wechat.pay.java.core.notification.Resource.class, JSONReader.Feature.SupportSmartMatch);
        if (ObjectUtil.isEmpty(resource)) {
            return null;
        }
        log.info("微信支付结果：{}", JSON.toJSONString(resource));
        // The decryption key is the UTF-8 bytes of the same apiV3Key setting that the Config is
        // built with.
        AesUtil aesUtil = new AesUtil(wxPayConfig.getApiV3Key().getBytes(StandardCharsets.UTF_8));
        JSONObject jsonObject;
        try {
            // 密文
            String ciphertext = resource.getCiphertext();
            String nonce = resource.getNonce();
            String associatedData = resource.getAssociatedData();
            // associated_data and nonce go in as UTF-8 bytes and the ciphertext as the received
            // string. The result is the plain JSON payload of the payment.
            String resp = aesUtil.decryptToString(associatedData.getBytes(StandardCharsets.UTF_8),
                    nonce.getBytes(StandardCharsets.UTF_8), ciphertext);
            jsonObject = JSON.parseObject(resp);
            log.info("微信支付结果解密：{}", JSON.toJSONString(jsonObject));
            return jsonObject;
        } catch (GeneralSecurityException | IOException e) {
            // A decryption or I/O failure is only printed, and the method then returns null, as it
            // does for empty input.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 微信退款回调处理
     *
     * @param request 请求
     * @param notification 回调通知
     */
    @Override
    public JSONObject wxRefundNotify(HttpServletRequest request, JSONObject notification) {
        log.info("微信退款回调");
        log.info("微信退款回调参数：{}", JSON.toJSONString(notification));
        // 通知为空则不处理
        if (ObjectUtil.isEmpty(notification)) {
            return null;
        }
        // 解析请求参数
        com.wechat.pay.java.core.notification.Resource resource = notification.getObject("resource", com.wechat.pay.java.core.notification.Resource.class, JSONReader.Feature.SupportSmartMatch);
        if (ObjectUtil.isEmpty(resource)) {
            return null;
        }
        log.info("微信退款结果：{}", JSON.toJSONString(resource));
        // Uses the same decryption steps and APIv3 key as wxNotify; only the log texts differ.
        AesUtil aesUtil = new AesUtil(wxPayConfig.getApiV3Key().getBytes(StandardCharsets.UTF_8));
        JSONObject jsonObject;
        try {
            // 密文
            String ciphertext = resource.getCiphertext();
            String nonce = resource.getNonce();
            String associatedData = resource.getAssociatedData();
            String resp = aesUtil.decryptToString(associatedData.getBytes(StandardCharsets.UTF_8),
                    nonce.getBytes(StandardCharsets.UTF_8), ciphertext);
            jsonObject = JSON.parseObject(resp);
            log.info("微信退款结果解密：{}", JSON.toJSONString(jsonObject));
            // Returns the decrypted refund payload, while a failed decryption falls through to the
            // final null.
            return jsonObject;
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
