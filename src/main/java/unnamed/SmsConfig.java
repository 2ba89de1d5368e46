package unnamed;

import java.util.Random;

public final class SmsConfig {
	private static boolean initialized = false;
	private static ColonConfig dataFile;
	private static Random random = new Random();

	/**
	 * Drops the last character, then shifts digits and capital letters within their own ranges;
	 * other bytes pass through unchanged.
	 */
	private static String rotate(String value) {
		value = value.substring(0, value.length() - 1);
		System.out.println(value);
		byte[] buffer = value.getBytes();
		byte[] result = new byte[buffer.length];
		for (int i = 0; i < buffer.length; i++) {
			byte b = buffer[i];

			// Digit '0' becomes '7' and '5' becomes '2', so the shift wraps within 0-9.
			if (b >= 48 && b <= '9') {
				b = (byte) (b + (b > 50 ? -3 : 7));
			} else if (b >= 65 && b <= 90) {
				b = (byte) (b + (b > 67 ? -3 : 23));
			}
			result[i] = b;
		}
		return new String(result);
	}

	/**
	 * Must run before the other getters: it is the only place that loads dataFile.
	 */
	public static int getVersion() {
		dataFile = new ColonConfig("/dcn.bin");
		String s = dataFile.getValue("DJSMSCode2");
		if (s != null && s.length() != 0) {
			return 2;
		}
		return 1;
	}

	public static String[] getSmsEntry(int idx) {
		String[] data = new String[3];
		String code = dataFile.getValue("DJSMSCode" + idx);
		String dest = dataFile.getValue("DJSMSDest" + idx);

		code = rotate(code);
		dest = rotate(dest);
		// With a ';' list only the first code and dest are kept; dest is assumed to contain ';'
		// too.
		if (code.indexOf(";") > 0) {
			code = code.substring(0, code.indexOf(";"));
			dest = dest.substring(0, dest.indexOf(";"));
		}
		code = code.trim();
		dest = dest.trim();
		// Code must contain '|'; with none, indexOf returns -1 and substring throws.
		int index = code.indexOf("|");
		data[0] = code.substring(0, index);
		data[1] = code.substring(index + 1);
		data[2] = dest;
		return data;
	}

	public static String getSmsDesc(int idx) {
		return dataFile.getValue("DJSMSDesc" + idx);
	}

	public static String[] getFreeEntry() {
		String[] data = new String[3];
		String code = dataFile.getValue("DJFreeCode");
		String dest = dataFile.getValue("DJFreeDest");

		code = rotate(code);
		dest = rotate(dest);
		if (code.indexOf(";") > 0) {
			// Picks one of the two ';'-separated entries with even odds; entries after a second
			// ';' stay attached to the second.
			if (Math.abs(random.nextInt()) % 100 < 50) {
				code = code.substring(0, code.indexOf(";"));
				dest = dest.substring(0, dest.indexOf(";"));
			} else {
				code = code.substring(code.indexOf(";") + 1);
				dest = dest.substring(dest.indexOf(";") + 1);
			}
		}
		code = code.trim();
		dest = dest.trim();
		int index = code.indexOf("|");
		data[0] = code.substring(0, index);
		data[1] = code.substring(index + 1);
		data[2] = dest;
		return data;
	}
}
