/*
 * Binds pellenix.wxpay settings to this class and, when pellenix.wxpay.enable is "true", builds
 * four beans from them: the WeChat Pay merchant Config, a signing HttpClient on OkHttp, and the
 * JSAPI payment and refund services. getConfig copies the merchant private key from the classpath
 * into a temp file and builds an auto-certificate RSA config. getClient wraps that config around
 * an OkHttp client, and the two service beans take both through the config and httpClient fields.
 * @DependsOn makes Spring create the config first, then the client, then the services.
 */
package cn.pellenix.common.pay.config;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ObjectUtil;

import com.wechat.pay.java.core.Config;
import com.wechat.pay.java.core.RSAAutoCertificateConfig;
import com.wechat.pay.java.core.http.DefaultHttpClientBuilder;
import com.wechat.pay.java.core.http.HttpClient;
import com.wechat.pay.java.service.payments.jsapi.JsapiServiceExtension;
import com.wechat.pay.java.service.refund.RefundService;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import lombok.Data;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;

/**
 * 微信支付配置类
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "pellenix.wxpay")
public class WxPayConfig {
    /**
     * The four beans below exist only when pellenix.wxpay.enable is "true". The config and
     * httpClient fields are lazy proxies, so this class can use beans it defines itself; they
     * resolve on first method call.
     */
    private static final Logger log = LoggerFactory.getLogger(WxPayConfig.class);

    // 商户号
    private String mchId;

    // 商户APIV3密钥
    private String apiV3Key;

    // 商户私钥存放路径
    private String keyPath;

    // 商户API证书序列号
    private String merchantSerialNumber;

    // 退款回调通知
    private String refundNotifyUrl;

    // appId
    private String appid;

    // 支付通知地址
    private String notifyUrl;

    // 微信支付商户信息
    @Resource(name = "wxPayConfigBean")
    @Lazy
    private Config config;

    // 微信支付客户端
    @Resource(name = "wxPayHttpClient")
    @Lazy
    private HttpClient httpClient;

    /**
     * 获取mchId、apiV3Key、privateKey、serialNo，再new RSAAutoCertificateConfig.Builder()，逐项设置来构建Config
     *
     * @return 微信支付商户信息
     */
    @Bean("wxPayConfigBean")
    @ConditionalOnProperty(prefix = "pellenix.wxpay", name = "enable", havingValue = "true")
    public Config getConfig()  {
        // All four settings must be non-empty. Otherwise no key file is written and the method
        // returns null instead of a Config.
        if (!ObjectUtil.isEmpty(mchId) && !ObjectUtil.isEmpty(apiV3Key) && !ObjectUtil.isEmpty(keyPath) && !ObjectUtil.isEmpty(merchantSerialNumber)) {
            // 从classpath读取商户私钥
            InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(keyPath);
            // 因为getResourceAsStream返回的是流，而RSAAutoCertificateConfig的参数是path，所以先写入临时文件
            File tempFile = FileUtil.createTempFile("fate", null, new File("temp"), true);
            // The key stream is copied into a temp file under the relative directory temp in the
            // working directory, because the builder reads the key only from a path. The last
            // argument makes Hutool delete and recreate the file if it already exists.
            FileUtil.writeFromStream(inputStream, tempFile);
            // keyPath is overwritten, so from here on getKeyPath returns the temp file's absolute
            // path rather than the classpath entry.
            keyPath = tempFile.getAbsolutePath();
            try {
                log.info("=============注入微信支付配置=============");
                // The auto-certificate variant uses these four values to download and refresh the
                // platform certificates itself.
                return new RSAAutoCertificateConfig.Builder()
                        .merchantId(mchId)
                        .privateKeyFromPath(keyPath)
                        .merchantSerialNumber(merchantSerialNumber)
                        .apiV3Key(apiV3Key)
                        .build();
            } catch (Exception e) {
                // A failed build fails the bean, so startup stops with its cause.
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    /**
     * 获取httpClient
     *
     * @return 微信支付httpClient
     */
    @Bean("wxPayHttpClient")
    @DependsOn({"wxPayConfigBean"})
    @ConditionalOnProperty(prefix = "pellenix.wxpay", name = "enable", havingValue = "true")
    public HttpClient getClient() {
        log.info("=============注入微信支付httpclient=============");
        // Connects and writes time out after 10 seconds and reads after 30, so a stalled platform
        // call fails within these limits.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // Passing config makes the client sign each request with the merchant key and check
        // response signatures with that config's certificates.
        return new DefaultHttpClientBuilder().config(config).okHttpClient(client).build();
    }

    /**
     * 获取jsapi服务
     *
     * @return jsapi服务
     */
    @Bean("jsapiServiceExtension")
    @DependsOn({"wxPayConfigBean", "wxPayHttpClient"})
    @ConditionalOnProperty(prefix = "pellenix.wxpay", name = "enable", havingValue = "true")
    public JsapiServiceExtension getJsapiService() {
        log.info("=============注入微信支付jsapi服务=============");
        // The JSAPI extension also returns the signed parameters a client needs to launch payment.
        return new JsapiServiceExtension.Builder().config(config).httpClient(httpClient).build();
    }

    /**
     * 获取退款服务
     *
     * @return 退款服务
     */
    @Bean("refundService")
    @DependsOn({"wxPayConfigBean", "wxPayHttpClient"})
    @ConditionalOnProperty(prefix = "pellenix.wxpay", name = "enable", havingValue = "true")
    public RefundService getRefundService() {
        log.info("=============注入微信支付退款服务=============");
        // Wired the same way as the JSAPI service; the refund service uses this wiring to create
        // and query refunds.
        return new RefundService.Builder().config(config).httpClient(httpClient).build();
    }
}
