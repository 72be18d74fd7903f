/*
 * Integration tests boot the example application against the WeChat Pay server in stubs/wxpay,
 * which the static initializer starts as a child JVM. Unit-style checks run a WxPayServiceImpl
 * built by hand with a mocked RefundService. They cover bean wiring with and without the enable
 * flag, placing orders, and refunds by transaction id or by out trade number. They also cover how
 * a refund's status maps to the result, and decryption of payment and refund callbacks, including
 * ones that fail. Each order number is made unique with System.nanoTime.
 */
package cn.pellenix.common.pay;

import cn.pellenix.common.pay.config.WxPayConfig;
import cn.pellenix.common.pay.example.ExampleApplication;
import cn.pellenix.common.pay.model.WxPayRequest;
import cn.pellenix.common.pay.service.WxPayService;
import cn.pellenix.common.pay.service.impl.WxPayServiceImpl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.exception.ServiceException;
import com.wechat.pay.java.service.payments.jsapi.JsapiServiceExtension;
import com.wechat.pay.java.service.refund.RefundService;
import com.wechat.pay.java.service.refund.model.Refund;
import com.wechat.pay.java.service.refund.model.Status;

import java.io.IOException;
import java.net.Socket;
import java.util.Base64;
import java.util.List;

import javax.annotation.Resource;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.RestTemplate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

/**
 * The library's jobs in the example host application, against the WeChat Pay stand-in (stubs/wxpay).
 */
@SpringBootTest(classes = ExampleApplication.class)
class WxPayServiceTest {
    static final String STAND_IN = "http://127.0.0.1:18443";

    static {
        // Runs the stub's single source file in a child JVM and blocks until its port accepts a
        // connection. It polls every 100 ms and gives up with the last connection error after 601
        // sleeps, about 60 seconds.
        try {
            // The source path is relative to the working directory, so the tests must run from the
            // project root.
            Process standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/wxpay/WxPayStandIn.java").inheritIO().start();
            // Kills the child JVM when the test JVM exits, so the port is free for the next run.
            Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
            for (int tries = 0; ; tries++) {
                try (Socket socket = new Socket("127.0.0.1", 18443)) {
                    break;
                } catch (IOException e) {
                    if (tries > 600) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("the WeChat Pay stand-in did not start", e);
        }
    }

    @Resource
    private ApplicationContext context;

    @Resource
    private WxPayService wxPayService;

    @Resource
    private WxPayConfig wxPayConfig;

    @Test
    void configurationBuildsTheServicesWithTheDownloadedCertificate() {
        // Passes only if the Config bean loaded a platform certificate whose serial number is
        // uppercase hex, which is how the stub reports its own certificate's serial.
        Config config = context.getBean("wxPayConfigBean", Config.class);
        assertTrue(config.createValidator().getSerialNumber().matches("[0-9A-F]+"));
        assertThat(context.getBeansOfType(JsapiServiceExtension.class)).containsKey("jsapiServiceExtension");
        assertThat(context.getBeansOfType(RefundService.class)).containsKey("refundService");
    }

    @Test
    void withoutEnableThereAreNoWxPayBeans() {
        // ApplicationContextRunner builds a small context from WxPayConfig alone, so with the flag
        // off the configuration class exists but none of the four named beans are created.
        new ApplicationContextRunner().withUserConfiguration(WxPayConfig.class)
                .withPropertyValues("pellenix.wxpay.enable=false")
                .run(c -> assertThat(c).hasSingleBean(WxPayConfig.class).doesNotHaveBean("wxPayConfigBean")
                        .doesNotHaveBean("wxPayHttpClient").doesNotHaveBean("jsapiServiceExtension")
                        .doesNotHaveBean("refundService"));
    }

    @Test
    void placeAnOrderReturnsThePaymentParameters() {
        JSONObject payment = wxPayService.placeAnOrder(order("T" + System.nanoTime()));
        assertEquals("wx0000000000000001", payment.getString("appId"));
        // The package value wraps the prepay_id from the stub, which is wx followed by digits; the
        // other four fields only need to be non-empty.
        assertTrue(payment.getString("package").matches("prepay_id=wx\\d+"));
        for (String key : List.of("timeStamp", "nonceStr", "signType", "paySign")) {
            assertFalse(payment.getString(key).isEmpty(), key);
        }
    }

    @Test
    void refundOfAPaidOrderReturnsTheRefundNumber() {
        // A fresh number is needed because the stub rejects a reused out_trade_no with 400.
        String outTradeNo = "T" + System.nanoTime();
        wxPayService.placeAnOrder(order(outTradeNo));
        // Posts straight to the stub's port, not through the proxy, to mark the order paid; the
        // returned transaction id is what the refund of 30 out of the total of 100 needs.
        String transactionId = JSON.parseObject(new RestTemplate()
                .postForObject(STAND_IN + "/standin/pay/" + outTradeNo, null, String.class)).getString("transaction_id");
        // The stand-in answers PROCESSING; the refund is SUCCESS when queried.
        assertTrue(wxPayService.refund(transactionId, null, 100L, 30L).matches("\\d+"));
    }

    @Test
    void refundByOutTradeNoOfAnUnpaidOrderSurfacesTheServerError() {
        String outTradeNo = "T" + System.nanoTime();
        wxPayService.placeAnOrder(order(outTradeNo));
        // Without a payment the order has no transaction id, so the stub answers "the order is not
        // paid" and the SDK's ServiceException reaches the caller unchanged.
        ServiceException e = assertThrows(ServiceException.class,
                () -> wxPayService.refund(null, outTradeNo, 100L, 30L));
        // 400, not 404: the stand-in found the order by its out_trade_no.
        assertEquals(400, e.getHttpStatusCode());
    }

    @Test
    void refundReturnsTheNumberOnlyForASuccessfulRefund() {
        RefundService refundService = mock(RefundService.class);
        // Each create call gets the next status in turn (SUCCESS, CLOSED, ABNORMAL, PROCESSING),
        // so only the first refund yields a number.
        when(refundService.create(any())).thenReturn(refund(Status.SUCCESS), refund(Status.CLOSED),
                refund(Status.ABNORMAL), refund(Status.PROCESSING));
        when(refundService.queryByOutRefundNo(any())).thenReturn(refund(Status.CLOSED));
        WxPayService service = serviceWith(refundService);
        assertNotNull(service.refund("tx1", null, 100L, 30L));
        assertNull(service.refund("tx1", null, 100L, 30L));
        assertNull(service.refund("tx1", null, 100L, 30L));
        assertNull(service.refund("tx1", null, 100L, 30L));
        // Only the PROCESSING answer leads to a query by out refund number, and its CLOSED answer
        // gives null, so exactly one query is expected.
        verify(refundService).queryByOutRefundNo(any());
    }

    @Test
    void wxNotifyDecryptsThePaymentCallback() throws Exception {
        // The callback is encrypted locally with the configured APIv3 key, and an empty
        // MockHttpServletRequest is enough for it to decrypt.
        JSONObject result = wxPayService.wxNotify(new MockHttpServletRequest(),
                notification("transaction", wxPayConfig.getApiV3Key()));
        assertEquals("T1", result.getString("out_trade_no"));
    }

    @Test
    void wxRefundNotifyDecryptsTheRefundCallback() throws Exception {
        JSONObject result = wxPayService.wxRefundNotify(new MockHttpServletRequest(),
                notification("refund", wxPayConfig.getApiV3Key()));
        assertEquals("T1", result.getString("out_trade_no"));
    }

    @Test
    void callbacksThatCannotBeDecryptedGiveNull() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        assertNull(wxPayService.wxNotify(request, new JSONObject()));
        assertNull(wxPayService.wxRefundNotify(request, JSONObject.of("id", "1")));
        // The three cases are a body without a resource, one holding only an id, and a resource
        // encrypted with another 32-byte key whose tag fails; each gives null instead of an
        // exception.
        assertNull(wxPayService.wxNotify(request, notification("transaction", "AnotherApiV3Key-0123456789abcdef")));
    }

    /** A callback body as WeChat Pay posts it, its resource encrypted with the given APIv3 key. */
    private static JSONObject notification(String associatedData, String apiV3Key) throws Exception {
        // The APIv3 key's UTF-8 bytes are the AES key, as in AesUtil, and the nonce is a fixed
        // 12-byte string. The associated data is "transaction" or "refund" and is copied into the
        // resource, so both sides must see the same value or decryption fails.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiV3Key.getBytes(UTF_8), "AES"),
                new GCMParameterSpec(128, "0123456789ab".getBytes(UTF_8)));
        cipher.updateAAD(associatedData.getBytes(UTF_8));
        String ciphertext = Base64.getEncoder().encodeToString(cipher.doFinal("{\"out_trade_no\":\"T1\"}".getBytes(UTF_8)));
        return JSON.parseObject("{\"resource\":{\"algorithm\":\"AEAD_AES_256_GCM\",\"ciphertext\":\"" + ciphertext
                + "\",\"associated_data\":\"" + associatedData + "\",\"nonce\":\"0123456789ab\"}}");
    }

    private WxPayService serviceWith(RefundService refundService) {
        WxPayServiceImpl service = new WxPayServiceImpl();
        // Injects the private fields by reflection, so the names wxPayConfig and refundService
        // must match the implementation's fields.
        ReflectionTestUtils.setField(service, "wxPayConfig", wxPayConfig);
        ReflectionTestUtils.setField(service, "refundService", refundService);
        return service;
    }

    private static Refund refund(Status status) {
        Refund refund = new Refund();
        refund.setStatus(status);
        return refund;
    }

    private static WxPayRequest order(String outTradeNo) {
        WxPayRequest order = new WxPayRequest();
        order.setOpenid("oUser1");
        // The amount of 100 matches the total the refund tests pass, and the stub requires that
        // total to equal the order's.
        order.setAmount(100);
        order.setDescription("test order");
        order.setOutTradeNo(outTradeNo);
        return order;
    }
}
