/*
 * Stand-in for sun.misc.CRC16, which JDK 17 no longer ships: the plain
 * shift-register CRC-16 with polynomial 0x1021, starting at 0. Updated over
 * the data and then two zero bytes, value holds the CRC-16/XMODEM of the data.
 * Only what YModem1k uses.
 */
package sun.misc;

public class CRC16
{
    /** The register. */
    public int value;

    public CRC16()
    {
        value = 0;
    }

    /** Shift one byte, high bit first, into the register. */
    public void update(byte aByte)
    {
        for (int bit = 7; bit >= 0; bit--) {
            boolean carry = (value & 0x8000) != 0;
            value = ((value << 1) | ((aByte >> bit) & 1)) & 0xffff;
            if (carry) {
                value ^= 0x1021;
            }
        }
    }

    public void reset()
    {
        value = 0;
    }
}
