/*
 * Turns an amount into display text using the currency's sign and amount precision; with no
 * currency there is no sign and two decimals, and a null amount prints as zero.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额格式化工具
 */
public class CurrencyFormatUtil {

    /**
     * 按币别的符号和金额精度格式化金额，如 ¥1,200.50；无币别时保留两位小数
     */
    public static String getAfterFormatString(DynamicObject currency, BigDecimal amount) {
        BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        String sign = currency == null || currency.getString("sign") == null ? "" : currency.getString("sign");
        // The amount is rounded HALF_UP to the precision and then grouped, so with sign ¥ and
        // precision 2 the amount 1200.505 gives ¥1,200.51.
        return sign + String.format("%,." + precision + "f", value.setScale(precision, RoundingMode.HALF_UP));
    }
}
