/*
 * Shares one table of 48 short codes as an interface constant, implicitly public static final,
 * though its elements can still be reassigned by any code that reads it.
 */
package unnamed;

public interface CodeTable {
   short[] codeTable = new short[]{(short)2, (short)7, (short)9, (short)8, (short)4, (short)10, (short)3, (short)6, (short)5, (short)-1, (short)75, (short)79, (short)38, (short)35, (short)37, (short)36, (short)32, (short)38, (short)31, (short)34, (short)33, (short)74, (short)78, (short)20, (short)19, (short)21, (short)20, (short)16, (short)22, (short)15, (short)18, (short)17, (short)76, (short)80, (short)29, (short)27, (short)29, (short)28, (short)24, (short)30, (short)23, (short)26, (short)25, (short)73, (short)77, (short)11, (short)2, (short)21};
}
