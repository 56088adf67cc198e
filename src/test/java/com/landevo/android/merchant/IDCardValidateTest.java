/*
 * Checks the ID-number validator against accepted 15- and 18-character numbers and against inputs
 * that each break one rule, pairing every bad input with the exact message returned.
 */
package com.landevo.android.merchant;

import static org.junit.Assert.assertEquals;

import com.landevo.android.merchant.tool.IDCardValidate;

import org.junit.Test;

public class IDCardValidateTest {

	@Test
	public void acceptsValidAndNamesEachFault() throws Exception {
		// Accepted inputs include a final check character X in either case and a 15-digit form; an
		// empty result means accepted, and each input doubles as the assertion message.
		for (String valid : new String[] { "440106199003071231", "11010519491231002X", "11010519491231002x", "440106900307123" })
			assertEquals(valid, "", IDCardValidate.IDCardValidate(valid));
		String[][] invalid = {
				{ "44010619900307123", "身份证号码长度应该为15位或18位。" },
				{ "", "身份证号码长度应该为15位或18位。" },
				{ "4401061990030712A1", "身份证15位号码都应为数字；18位号码除最后一位外，都应为数字。" },
				{ "44010619900307123Y", "身份证15位号码都应为数字；18位号码除最后一位外，都应为数字。" },
				{ "44010690030712X", "身份证15位号码都应为数字；18位号码除最后一位外，都应为数字。" },
				{ "990106199003071231", "身份证地区编码错误。" },
				{ "440106199013071231", "身份证生日无效。" },
				{ "440106900230123", "身份证生日无效。" },
				{ "440106209901011231", "身份证生日不在有效范围。" },
				{ "440106199003071232", "身份证无效，不是合法的身份证号码。" },
				{ "110105194912310021", "身份证无效，不是合法的身份证号码。" } };
		for (String[] c : invalid) assertEquals(c[0], c[1], IDCardValidate.IDCardValidate(c[0]));
	}
}
