/*
 * Hex-string helpers for node responses, including turning a raw integer into a decimal amount.
 */
package com.dallevex.crypto.hd.ethereum;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class EthereumUtils {

    public static int parseHex(String hexStr) {
        if (hexStr.startsWith("0x")) {
            hexStr = hexStr.substring(2);
        }
        // The 0x prefix is optional; values past the int range throw NumberFormatException.
        return Integer.parseInt(hexStr, 16);
    }

    public static BigDecimal hexToBigDecimal(String hexStr, int decimals) {
        if (hexStr.startsWith("0x")) {
            hexStr = hexStr.substring(2);
        }
        // decimals must be 0 to 24, the keys of decimalsMap; "0x3e8" with 3 decimals gives 1000 /
        // 1000 = 1 at 20 places, rounding down.
        BigDecimal divisor = decimalsMap.get(decimals);
        BigInteger i = new BigInteger(hexStr, 16);
        return new BigDecimal(i).divide(divisor, 20, RoundingMode.DOWN);
    }

    final static Map<Integer, BigDecimal> decimalsMap = createDecimalsMap();

    private static Map<Integer, BigDecimal> createDecimalsMap() {
        Map<Integer, BigDecimal> map = new HashMap<>();
        BigDecimal x = BigDecimal.ONE;
        for (int i = 0; i <= 24; i++) {
            map.put(i, x);
            x = x.multiply(BigDecimal.TEN);
        }
        return map;
    }
}
