/*
 * Decrypts Base64 AES-GCM ciphertext into UTF-8 text with the key given to the constructor,
 * creating a fresh Cipher for each call.
 */
package cn.pellenix.common.pay.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 微信支付回调解密工具：AEAD_AES_256_GCM，密钥为商户APIV3密钥
 */
public class AesUtil {
    private static final int TAG_LENGTH_BIT = 128;

    private final byte[] aesKey;

    public AesUtil(byte[] key) {
        this.aesKey = key;
    }

    /**
     * 解密
     *
     * @param associatedData 附加数据
     * @param nonce 随机串
     * @param ciphertext Base64编码的密文（末尾含16字节认证标签）
     * @return UTF-8明文
     */
    public String decryptToString(byte[] associatedData, byte[] nonce, String ciphertext)
            throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The key's length picks the AES variant, so 32 bytes gives AES-256, and any length other
        // than 16, 24 or 32 makes init throw.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(TAG_LENGTH_BIT, nonce));
        cipher.updateAAD(associatedData);
        // doFinal checks the trailing tag against the key, nonce and associated data, and throws
        // AEADBadTagException on any mismatch.
        return new String(cipher.doFinal(Base64.getDecoder().decode(ciphertext)), StandardCharsets.UTF_8);
    }
}
