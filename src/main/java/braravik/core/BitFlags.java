/*
 * Three single-bit int masks with values 1, 2 and 4, which can be OR-ed together.
 */
package braravik.core;

public final class BitFlags {

    public static final int FLAG_1 = 0x00000001;
    public static final int FLAG_2 = 0x00000002;
    public static final int FLAG_4 = 0x00000004;
}
