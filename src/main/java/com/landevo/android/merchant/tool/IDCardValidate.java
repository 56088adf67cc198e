/*
 * Checks an identity card number in stages: length, digits, province code, birth date and, for
 * 18-character numbers, the check character. It stops at the first failure and returns that
 * stage's message. A 15-digit number is first widened to 17 digits so the same checks apply to
 * both forms.
 */
package com.landevo.android.merchant.tool;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 身份证号码校验
 */
public class IDCardValidate {

    // 省级行政区代码
    private static final List<String> AREA_CODES = Arrays.asList(
            "11", "12", "13", "14", "15", "21", "22", "23", "31", "32", "33", "34", "35", "36", "37",
            "41", "42", "43", "44", "45", "46", "50", "51", "52", "53", "54", "61", "62", "63", "64",
            "65", "71", "81", "82");

    // 第1到17位的加权因子
    private static final int[] WI = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};

    // 余数对应的校验码
    private static final String VAL_CODES = "10X98765432";

    /**
     * 有效时返回""，否则返回错误信息
     */
    public static String IDCardValidate(String IDStr) throws ParseException {
        // 号码长度
        if (IDStr.length() != 15 && IDStr.length() != 18) {
            return "身份证号码长度应该为15位或18位。";
        }

        // 数字（18位号码最后一位可为X）
        String ai;
        if (IDStr.length() == 18) {
            ai = IDStr.substring(0, 17);
        } else {
            // The 15-digit form has a two-digit year, so "19" is inserted after the six-digit area
            // code; digits "800101" at positions 7 to 12 then become the date 19800101.
            ai = IDStr.substring(0, 6) + "19" + IDStr.substring(6, 15);
        }
        if (!ai.matches("[0-9]+") || (IDStr.length() == 18 && !IDStr.substring(17).matches("[0-9Xx]"))) {
            return "身份证15位号码都应为数字；18位号码除最后一位外，都应为数字。";
        }

        // 地区码
        if (!AREA_CODES.contains(ai.substring(0, 2))) {
            return "身份证地区编码错误。";
        }

        // 出生日期
        String birthday = ai.substring(6, 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        Date birthDate = format.parse(birthday);
        // The parse is lenient, so 19990230 would roll over into March; formatting it back and
        // comparing rejects such impossible dates.
        if (!format.format(birthDate).equals(birthday)) {
            return "身份证生日无效。";
        }
        if (birthDate.after(new Date())) {
            return "身份证生日不在有效范围。";
        }

        // 第18位校验码
        if (IDStr.length() == 18) {
            int sum = 0;
            for (int i = 0; i < 17; i++) {
                sum += (ai.charAt(i) - '0') * WI[i];
            }
            // Each of the 17 digits is weighted and summed; e.g. a sum of 200 gives 200 % 11 = 2,
            // and index 2 of VAL_CODES is 'X'.
            char checkCode = VAL_CODES.charAt(sum % 11);
            // A lower-case x is accepted because the character is upper-cased before the compare.
            if (Character.toUpperCase(IDStr.charAt(17)) != checkCode) {
                return "身份证无效，不是合法的身份证号码。";
            }
        }
        return "";
    }
}
