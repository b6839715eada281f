/*
 * Double arithmetic routed through BigDecimal, plus a fee estimate built from two timestamps. Each
 * arithmetic method converts both operands with BigDecimal.valueOf, computes exactly (division
 * rounds to DECIMAL64) and converts back to double. getExpectMomey parses the two times, turns the
 * gap into a count for TimeUtil.getTimes and prices the fields that call returns.
 */
package com.dortevex.xmj.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderUtil {

    /**
     * 使用java正确的加法
     */
    public static double add(double a, double b){
        // Example: add(0.1, 0.2) returns 0.3, where plain 0.1 + 0.2 gives 0.30000000000000004.
        BigDecimal bigDecimal1 = BigDecimal.valueOf(a);
        BigDecimal bigDecimal2 = BigDecimal.valueOf(b);
        return bigDecimal1.add(bigDecimal2).doubleValue();
    }

    /**
     * 使用java正确的乘法
     */
    public static double mul(double a, double b){
        BigDecimal bigDecimal1 = BigDecimal.valueOf(a);
        BigDecimal bigDecimal2 = BigDecimal.valueOf(b);
        return bigDecimal1.multiply(bigDecimal2).doubleValue();
    }

    /**
     * 使用java正确的减法
     */
    public static double sub(double a, double b){
        BigDecimal bigDecimal1 = BigDecimal.valueOf(a);
        BigDecimal bigDecimal2 = BigDecimal.valueOf(b);
        return bigDecimal1.subtract(bigDecimal2).doubleValue();
    }

    public static double div(double a, double b) {
        // BigDecimal.valueOf uses the shortest decimal string of each double. The quotient is
        // rounded to double precision (DECIMAL64), and divide throws ArithmeticException when b
        // is 0.
        BigDecimal bigDecimal1 = BigDecimal.valueOf(a);
        BigDecimal bigDecimal2 = BigDecimal.valueOf(b);
        return bigDecimal1.divide(bigDecimal2, MathContext.DECIMAL64).doubleValue();
    }

    public static String getExpectMomey(String orderStartTime, String orderEndTime, boolean isOrderCenter) {
        String ordermoney = "";
        DateFormat dfs = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        try {
            Date end = dfs.parse(orderEndTime);
            Date begin = dfs.parse(orderStartTime);
            // The value named hour holds whole minutes between the times. A gap under a minute but
            // of at least one second counts as 1, and a zero or negative gap stays at or below 0.
            long between = (end.getTime() - begin.getTime());
            long hour = between / 60000;
            if(hour<=0){
                if(between/1000>0){
                    hour = 1;
                }
            }

            int[] timelist = TimeUtil.getTimes((int) hour);

            // Each unit in timelist[2] costs 3, and any nonzero timelist[0] or timelist[1] adds 3,
            // so {0, 45, 2} gives 9. When isOrderCenter is false, {0, 20, 0} drops to 0.
            int orderHourmoney = 0;
            if(timelist[2]>0){
                orderHourmoney = timelist[2] * 3;
            }

            if(timelist[0]>0||timelist[1]>0){
                orderHourmoney = orderHourmoney + 3;
            }

            if(!isOrderCenter&&timelist[2]==0&&timelist[0]==0&&timelist[1]<30){
                orderHourmoney = 0;
            }

            ordermoney = orderHourmoney + "元";

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns "" when either time fails to parse as yyyy-MM-dd HH:mm:ss; otherwise the amount
        // followed by 元, such as "9元".
        return ordermoney;
    }

}
