package com.bradetec.mf.common.license;

/**
 * Decodes from Control-Code to ProductCode, Count and Serial numbers.
 */
public final class LicenseDecoder {

	/**
	 * This constant identifies if this class should generate informative
	 * messages, normally <b> false </b>. As such feature may relay sensitive
	 * data it SHALL BE NOT SET TO <b> TRUE </b>
	 */
	public final static boolean bTraceEvents = false;

	/**
	 * Product Code Value
	 */
	int product = 0;

	/**
	 * Serial Number Value
	 */
	int serial = 0;

	/**
	 * Count Value
	 */
	int count = 0;

	/**
	 * Contructor - decoded the inputed Control-Code string
	 * 
	 * @param versionStr,
	 *            a string
	 * @param controlStr,
	 *            a string
	 */
	public LicenseDecoder(String versionStr, String controlStr) throws Exception {
		decrypt(versionStr, controlStr);
	}

	/**
	 * Returns the Product Code from the Control-Code string.
	 * 
	 * @return int productValue
	 */
	public final int getProduct() {
		return product;
	}

	/**
	 * Returns the Serial number from the Control-Code string.
	 * 
	 * @return int SerialValue
	 */
	public final int getSerial() {
		return serial;
	}

	/**
	 * Returns the Count value from the Control-Code string.
	 * 
	 * @return int countValue
	 */
	public final int getCount() {
		return count;
	}

	/**
	 * Decode the Control-Code
	 */
	synchronized void decrypt(String versionStr, String controlStr)
			throws Exception {
		try {
			int seedVal = LicenseCommon.getSeed(versionStr);

			// 5-bit symbols with the default seed. The 9-byte payload needs 15 symbols (75 bits, 3
			// discarded). The first 32 set characters are lowercase, hence toLowerCase.
			Coder32Decode decoder = new Coder32Decode(5);

			byte[] stream = decoder.decode(controlStr.toLowerCase());

			if (stream.length != LicenseCommon.PASSLEN) {
				throw new Exception("password length error" + stream.length);
			}
			// Stream layout: product 2 bytes, CRC 1, count 2, serial 4, totalling PASSLEN 9.
			int pos = 0;
			byte[] prod = new byte[LicenseCommon.SIZE_PROD];
			LicenseCommon._arraycopy(stream, prod, pos);
			pos += prod.length;
			byte[] crc = new byte[LicenseCommon.SIZE_CRC];
			LicenseCommon._arraycopy(stream, crc, pos);
			pos += crc.length;
			byte[] count = new byte[LicenseCommon.SIZE_COUNT];
			LicenseCommon._arraycopy(stream, count, pos);
			pos += count.length;
			byte[] serial = new byte[LicenseCommon.SIZE_LICENSE];
			LicenseCommon._arraycopy(stream, serial, pos);
			pos += serial.length;

			// Fields must be decrypted in stream order because they share one keystream.
			Random16 r16 = new Random16(seedVal);
			LicenseCommon._encrypt(prod, r16);
			LicenseCommon._encrypt(crc, r16);
			LicenseCommon._encrypt(count, r16);
			LicenseCommon._encrypt(serial, r16);

			// The checksum covers product, count and serial in that order, never the CRC byte
			// itself.
			byte dcrc = LicenseCommon._getCRC(prod, (byte) 0);
			dcrc = LicenseCommon._getCRC(count, dcrc);
			dcrc = LicenseCommon._getCRC(serial, dcrc);

			if ((byte) LicenseCommon._fromBytes(crc) != dcrc) {
				throw new Exception("CRC error");
			}

			// count lies in 0..65535; a 4-byte serial can turn negative through the int cast.
			this.count = (int) LicenseCommon._fromBytes(count);
			product = (int) LicenseCommon._fromBytes(prod);
			this.serial = (int) LicenseCommon._fromBytes(serial);
		} catch (Exception e) {
			// Every failure, including a null version or control string, ends in this one message
			// and the cause is dropped.
			throw new Exception("password is not valid for control code " + controlStr);
		}
	}

	/**
	 * Test Function
	 */
	public static void main(String[] args) throws Exception {
		String usage = "\nUSAGE: java LicenseDecoder -w <cc> -v <version> \n";

		// dfl options
		String version = null, controlcode = null;

		int i = 0;
		try {
			// Option names are case-insensitive. An option without a value ends parsing, and an
			// option not given stays null, which makes the constructor throw.
			while (i < args.length) {
				try {
					String option = args[i++].toLowerCase();
					if (option.equals("-v")) {
						version = args[i++];
					} else if (option.equals("-w")) {
						controlcode = args[i++];
					} else {
						System.out.println("WARNING\tUnknown option: " + option);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					// option given without its value
					break;
				}
			}
			LicenseDecoder decodedContainer = null;
			decodedContainer = new LicenseDecoder(version, controlcode);
			System.out.println("LicenseDecoder Product: \""
					+ decodedContainer.getProduct() + "\"");
			System.out.println("LicenseDecoder Count: \""
					+ decodedContainer.getCount() + "\"");
			System.out.println("LicenseDecoder Serial: \""
					+ decodedContainer.getSerial() + "\"\n");
		} catch (Exception e) {
			e.printStackTrace(System.out);
			System.out.println(usage);
		}
	}
}
