package com.meltatia.virtualprinter.util;

public class ByteConvert {

	/**
	 * The index in data of the first match of pattern[pFrom, pTo) that lies wholly inside
	 * data[from, to), or -1. An empty pattern matches at from.
	 */
	public static int indexOf(byte[] pattern, int pFrom, int pTo, byte[] data, int from, int to) {
		int length = pTo - pFrom;
		for (int i = from; i + length <= to; i++) {
			int k = 0;
			while (k < length && data[i + k] == pattern[pFrom + k]) {
				k++;
			}
			if (k == length) {
				return i;
			}
		}
		return -1;
	}

	/** The buffers joined in order. */
	public static byte[] concatBuff(byte[]... buffs) {
		int length = 0;
		for (byte[] buff : buffs) {
			length += buff.length;
		}
		byte[] result = new byte[length];
		int pos = 0;
		for (byte[] buff : buffs) {
			System.arraycopy(buff, 0, result, pos, buff.length);
			pos += buff.length;
		}
		return result;
	}

	/** The prefix, then buf[off, off + len) in hex, a space after each byte, for logs. */
	public static String buf2String(String prefix, byte[] buf, int off, int len, boolean upperCase) {
		StringBuilder sb = new StringBuilder(prefix);
		for (int i = off; i < off + len; i++) {
			sb.append(String.format(upperCase ? "%02X " : "%02x ", buf[i]));
		}
		return sb.toString();
	}
}
