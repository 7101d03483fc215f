package com.welmerio.sdk.billing.api;

/**
 * Messages for the codes that monthAuth gives on its own, when the server's answer is not had.
 */
public class MonthAuthResult {

    /**
     * Any other code gives an empty string, never null.
     */
    public static String getMessage(int code) {
        switch (code) {
            case -1:
                return "设备号或鉴权地址为空";
            case 1:
                return "网络不可用";
            case 2:
                return "无返回数据";
            case 3:
                return "结果解析失败";
            default:
                return "";
        }
    }
}
