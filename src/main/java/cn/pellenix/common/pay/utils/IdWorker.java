/*
 * Returns the next ID of Hutool's shared snowflake generator as a decimal string.
 */
package cn.pellenix.common.pay.utils;

import cn.hutool.core.util.IdUtil;

/**
 * 唯一ID生成器（雪花算法）
 */
public class IdWorker {
    /**
     * 获取下一个ID
     *
     * @return 数字ID字符串
     */
    public static String nextIdToString() {
        return IdUtil.getSnowflakeNextIdStr();
    }
}
