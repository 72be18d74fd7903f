/*
 * A runnable Spring Boot host that scans the library's package so its beans load. It maps four
 * POST endpoints one to one onto WxPayService: ordering, refunding, and the payment and refund
 * callbacks. Each handler passes its input through and returns the service's result unchanged.
 */
package cn.pellenix.common.pay.example;

import cn.pellenix.common.pay.model.WxPayRequest;
import cn.pellenix.common.pay.service.WxPayService;

import com.alibaba.fastjson2.JSONObject;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host application: scans the library and hands HTTP requests to WxPayService.
 */
@RestController
@SpringBootApplication(scanBasePackages = "cn.pellenix.common.pay")
public class ExampleApplication {
    @Resource
    private WxPayService wxPayService;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @PostMapping("/pay/order")
    public JSONObject order(@RequestBody WxPayRequest param) {
        return wxPayService.placeAnOrder(param);
    }

    /**
     * Either transactionId or outTradeNo may be left out, but total and refund are required, so a
     * request missing either gets 400 from Spring before the service runs.
     */
    @PostMapping("/pay/refund")
    public String refund(@RequestParam(required = false) String transactionId,
                         @RequestParam(required = false) String outTradeNo,
                         @RequestParam Long total, @RequestParam Long refund) {
        return wxPayService.refund(transactionId, outTradeNo, total, refund);
    }

    @PostMapping("/pay/notify")
    public JSONObject payNotify(@RequestBody JSONObject notification, HttpServletRequest request) {
        // The raw callback JSON and the servlet request both go to the service; a null result is
        // written as an empty response body.
        return wxPayService.wxNotify(request, notification);
    }

    @PostMapping("/pay/refund-notify")
    public JSONObject refundNotify(@RequestBody JSONObject notification, HttpServletRequest request) {
        return wxPayService.wxRefundNotify(request, notification);
    }
}
