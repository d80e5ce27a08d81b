/*
 * Decodes a control code into product, count and serial numbers that only check out under the
 * right version string. The constructor runs decrypt, which decodes the lowercased code to bytes,
 * requires exactly 9 of them, slices them into product, checksum, count and serial fields, unmasks
 * them with one generator seeded from the version, and verifies the chained checksum before
 * storing any value. Any failure becomes one generic exception, so a constructed decoder always
 * holds verified values. main is a command-line front end taking -w for the code and -v for the
 * version.
 */
package com.bradetec.mf.common.license;

public final class LicenseDecoder
{
    public static final boolean bTraceEvents = false;

    /**
     * Stay 0 until decrypt passes the checksum; they are assigned only after that check.
     */
    int product = 0;
    int serial  = 0;
    int count   = 0;

    // -----------------------------------------------------------------------------------------------------------------
    // creat decoder and decrypt license
    public LicenseDecoder(String domainManagerVersion, String controlCode) throws Exception
    {
        decrypt(domainManagerVersion, controlCode);
    }

    public final int getProduct()
    {
        return product;
    }

    public final int getSerial()
    {
        return serial;
    }

    public final int getCount()
    {
        return count;
    }


    synchronized void decrypt(String domainManagerVersion, String controlCode) throws Exception
    {
        try
        {
            // The version fixes the whole mask sequence, so a code decoded with a different
            // version unmasks to other bytes and fails the checksum.
            int seed = LicenseCommon.getSeed(domainManagerVersion);
            Coder32Decode coder = new Coder32Decode(5);
            byte[] pAll = coder.decode(controlCode.toLowerCase() );

            if (pAll.length != LicenseCommon.PASSLEN)
            {
                throw new Exception("password length error"+pAll.length);
            }

            // Byte layout: product at offsets 0-1, checksum at 2, count at 3-4, serial at 5-8.
            int iOffset = 0;
            byte[] pProduct = new byte[LicenseCommon.SIZE_PROD];
            LicenseCommon._arraycopy(pAll, pProduct, iOffset);                 // Product name
            iOffset += pProduct.length;

            byte[] pControlCRC = new byte[LicenseCommon.SIZE_CRC];
            LicenseCommon._arraycopy(pAll, pControlCRC, iOffset);              // expected checksum
            iOffset += pControlCRC.length;

            byte[] pCount = new byte[LicenseCommon.SIZE_COUNT];
            LicenseCommon._arraycopy(pAll, pCount, iOffset);                   // count
            iOffset += pCount.length;

            byte[] pSerial = new byte[LicenseCommon.SIZE_LICENSE];
            LicenseCommon._arraycopy(pAll, pSerial, iOffset);                  // SERIAL number
            iOffset += pSerial.length;

            // One generator is shared, so each field consumes the next values in layout order;
            // reordering these calls changes every mask after the first.
            Random16 nephertity16 = new Random16(seed); // 'product' version
            LicenseCommon._encrypt(pProduct, nephertity16);
            LicenseCommon._encrypt(pControlCRC, nephertity16);
            LicenseCommon._encrypt(pCount, nephertity16);
            LicenseCommon._encrypt(pSerial, nephertity16);

            // The chain starts at 0 and covers product, count and serial but not the checksum byte
            // itself.
            byte bytePrdAccum  = LicenseCommon._getCRC(pProduct, (byte)0);
            byte byteCntAccum  = LicenseCommon._getCRC(pCount, bytePrdAccum);
            byte byteSerAccum  = LicenseCommon._getCRC(pSerial, byteCntAccum);

            // The 1-byte checksum field reads back as its raw byte, compared with the chained sum.
            if ((byte) LicenseCommon._fromBytes(pControlCRC) != (byte)(byteSerAccum))
            {
                throw new Exception("CRC error");
            }

            count   = (int) LicenseCommon._fromBytes(pCount);
            product = (int) LicenseCommon._fromBytes(pProduct);
            // The 4-byte serial is cast from a long, so values with the top bit set come out
            // negative.
            serial  = (int) LicenseCommon._fromBytes(pSerial);
        }
        catch (Exception e)
        {
            // Length, checksum, null-code and parse failures all end here, so callers see only
            // this message, not the specific cause.
            throw new Exception ("password is not valid for control code " + controlCode);
        }
    }

    public static void main(String args[]) throws Exception
    {
        String strControlCode = null;
        String strVersion     = null;

        int i=0;
        try
        {
            // Arguments are read as option/value pairs; i is advanced inside the loop for both.
            while (i < args.length)
            {
                    try
                    {
                            // Look for args
                            String strArg = args[i++].toLowerCase();

                            // The option name is lowercased first, so "-W" and "-V" are accepted
                            // too; the values keep their case.
                            if (strArg.equals("-w"))
                            {
                                    // If -w is last with no value, args[i++] throws and the catch
                                    // stops parsing, leaving the code null.
                                    strControlCode = args[i++];
                                    continue;
                            }
                            else if (strArg.equals("-v"))
                            {
                                    strVersion = args[i++];
                                    continue;
                            }
                            else
                            {
                                    // unknown/unsupported option
                                    System.out.println("WARNING\tUnknown option: "+strArg);
                            }
                    }
                    catch (ArrayIndexOutOfBoundsException iob)
                    {
                            // option given without a value
                            break;
                    }
            }

            // A missing -w or -v passes null on; decrypt then fails and main prints the trace and
            // usage.
            LicenseDecoder lic = new LicenseDecoder (strVersion, strControlCode);

            System.out.println("LicenseDecoder Product: \""+ lic.getProduct()+"\"");
            System.out.println("LicenseDecoder Count: \""+ lic.getCount()+"\"");
            System.out.println("LicenseDecoder Serial: \""+ lic.getSerial()+"\"\n");
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            System.out.println("\nUSAGE: java LicenseDecoder -w <cc> -v <version> \n");
        }
    }
}
