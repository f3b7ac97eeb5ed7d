/*
 * Byte-array helpers for debug output. One is a length-and-content equality check that treats null
 * as unequal. The other is a hex dump that prints sixteen bytes per line as an offset range,
 * printable characters and hex, folding runs of identical lines.
 */
package se.valtatix.tdp.debug;

public class DataUtil {
	private static final int BYTES_PER_LINE = 16;
	private static final String DELIM = System.getProperty("line.separator");
	
	private DataUtil() {
	}

	/**
	 * Compares two byte arrays.
	 */
	public static boolean equal(byte[] data1, byte[] data2) {
		// Two null arrays also compare unequal here.
		if (data1 == null || data2 == null || data1.length != data2.length) {
			return false;
		}
		
		for (int i = 0; i < data1.length; i++) {
			if (data1[i] != data2[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	public static String hexdump(byte[] data) {
		int length = 0;
		if (data != null) {
			length = data.length;
		}
		
		return hexdump(data, length);
	}
	
	/**
	 * Repeated identical lines are collapsed into a "^" marker.
	 */
	public static String hexdump(byte[] data, int len) {
		if (data == null) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		// len beyond the array is clamped, so hexdump(data, 100) on 20 bytes dumps 20.
		final int length = Math.min(data.length, len);
		final byte[] lastline = new byte[BYTES_PER_LINE];
		// Seeding the first byte keeps an all-zero first line from matching the freshly zeroed
		// buffer.
		lastline[0] = -1;
		// With 16 bytes per line, index 7 gets an extra space, splitting the hex into two groups
		// of eight.
		final int halfway = BYTES_PER_LINE / 2 - 1;
		int samecount = 0;
		StringBuilder charData = new StringBuilder();
		StringBuilder hexData = new StringBuilder();
		
		for (int offset = 0; offset < length; offset += BYTES_PER_LINE) {
			boolean sameaslast = offset > 0;
			charData = new StringBuilder();
			hexData = new StringBuilder();
			
			for (int i = 0; i < BYTES_PER_LINE; i++) {
				final int pos = offset+i;
				// A partial final line is never treated as a repeat, so it is always printed.
				if (pos >= length) {
					sameaslast = false;
					break;
				}
				charData.append(data[pos] >= 0x20 && data[pos] <= 0x7E ? (char) data[pos] : '.');
				hexData.append(String.format(" %02X", data[pos]));
				if (i == halfway) {
					hexData.append(" ");
				}
				
				if (data[pos] != lastline[i]) { 
					sameaslast = false;
				}
				
				lastline[i] = data[pos];
			}
			
			if(sameaslast) {
				samecount++;
			} else {
				// One ^ stands for two or more skipped repeats. A single skipped repeat leaves no
				// marker.
				if(samecount > 1) {
					sb.append("^").append(DELIM);
				}
				samecount = 0;
				sb.append(String.format("%010d - %010d %-16s  %-49s", offset, (offset+BYTES_PER_LINE-1), charData.toString(), hexData.toString()))
				  .append(DELIM);
			}
		}
		
		// When the data ends inside a repeated run, that line is printed once more, labelled from
		// length, e.g. 16 - 31 for 32 identical bytes.
		if (samecount > 0) {
			if (samecount > 1) {
				sb.append("^").append(DELIM);
			}
			// Print the last line of the repeated block
			sb.append(String.format("%010d - %010d %-16s  %-49s", (length-BYTES_PER_LINE), (length-1), charData.toString(), hexData.toString())).append(DELIM);
		}
		
		if (sb.length() == 0) {
			return "";
		}
		return sb.substring(0, sb.length()-DELIM.length());
	}
}
