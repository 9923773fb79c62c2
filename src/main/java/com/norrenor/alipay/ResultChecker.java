package com.norrenor.alipay;

/**
 * Checks the signature of a pay result string of the form
 * resultStatus={..};memo={..};result={..&sign_type="RSA"&sign="..."}.
 */
public class ResultChecker {
	public static final int RESULT_INVALID_PARAM = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	/**
	 * The pay service's public key (X.509, Base64). The app's sources don't hold it, so it is
	 * empty: until it is filled in, every signed result fails the check.
	 */
	private static final String PAY_SERVICE_PUBLIC_KEY = "";

	private final String result;

	public ResultChecker(String result) {
		this.result = result;
	}

	/**
	 * @return RESULT_INVALID_PARAM if the result carries no signed part,
	 *         RESULT_CHECK_SIGN_FAILED if its RSA signature doesn't match, else
	 *         RESULT_CHECK_SIGN_SUCCEED
	 */
	public int checkSign() {
		try {
			int start = result.indexOf(";result={");
			int end = result.lastIndexOf("}");
			if (start < 0 || end < start) {
				return RESULT_INVALID_PARAM;
			}
			String content = result.substring(start + ";result={".length(), end);
			int signTypeStart = content.indexOf("&sign_type=");
			if (signTypeStart < 0) {
				return RESULT_INVALID_PARAM;
			}
			String signContent = content.substring(0, signTypeStart);
			String signType = null;
			String sign = null;
			String[] fields = content.substring(signTypeStart + 1).split("&");
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].startsWith("sign_type=")) {
					signType = unquote(fields[i].substring("sign_type=".length()));
				} else if (fields[i].startsWith("sign=")) {
					sign = unquote(fields[i].substring("sign=".length()));
				}
			}
			if (!"RSA".equalsIgnoreCase(signType) || sign == null) {
				return RESULT_INVALID_PARAM;
			}
			if (!RsaSigner.verify(signContent, sign, PAY_SERVICE_PUBLIC_KEY)) {
				return RESULT_CHECK_SIGN_FAILED;
			}
			return RESULT_CHECK_SIGN_SUCCEED;
		} catch (Exception e) {
			return RESULT_INVALID_PARAM;
		}
	}

	private static String unquote(String value) {
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}
}
