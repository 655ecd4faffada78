/*
 * Stores text as raw bytes in one of two encodings and builds longer text in one of two ways: in
 * place, through the append methods on a mutable buffer, or through concat, which returns a new
 * exact-size buffer. Only the capacity constructor makes a mutable buffer; copyConverted does the
 * bulk copies and widens one-byte chars to two bytes.
 */
package unnamed;

public final class TextBuffer {
   public byte[] data;
   public int offset;
   public short length;
   // High bit marks a mutable buffer; low 7 bits: 0 = two bytes per char, 1 = one byte per char.
   public byte mode;
   private byte[] digits;

   // Copies count chars from src to dest, converting between encodings; returns the number of bytes written.
   public static int copyConverted(byte[] src, int srcPos, byte[] dest, int destPos, short count, int srcMode, int destMode) {
      // Size is counted in the destination encoding, so 5 chars into two-byte mode give 10 bytes.
      int size;
      if(destMode == 0) {
         size = count << 1;
      } else {
         size = count;
      }

      if(srcMode == destMode || srcMode == 1 && destMode != 0) {
         System.arraycopy(src, srcPos, dest, destPos, size);
         return size;
      } else {
         // With the modes the callers pass, this branch only widens a one-byte source into a
         // two-byte destination: byte 0x41 becomes 0x00, 0x41.
         for(int i = srcPos; i < srcPos + count; ++i) {
            short ch = (short)(src[i] & 255);
            // Bytes above 127 go through GraphicsUtil. Bytes up to 127 keep their value.
            if(ch > 127) {
               ch = GraphicsUtil.decodeChar(ch);
            }

            dest[destPos++] = (byte)(ch >> 8);
            dest[destPos++] = (byte)ch;
         }

         return size;
      }
   }

   public TextBuffer() {
   }

   public TextBuffer(String text) {
      this.mode = 1;
      this.offset = 0;
      this.length = (short)text.length();
      this.data = new byte[this.length];

      for(int i = 0; i < this.length; ++i) {
         this.data[i] = (byte)text.charAt(i);
      }

   }

   public TextBuffer(int capacity) {
      // -128 sets the mutable bit with encoding 0, so the array holds capacity two-byte chars;
      // appends never grow it, so callers must stay within capacity.
      this.mode = -128;
      this.data = new byte[capacity << 1];
      this.offset = 0;
      this.length = 0;
   }

   public final boolean isMutable() {
      return (this.mode & -128) != 0;
   }

   public final TextBuffer append(TextBuffer other) {
      if(!this.isMutable()) {
         return this;
      } else {
         byte charMode = (byte)(this.mode & 127);
         byte otherMode = (byte)(other.mode & 127);
         // Only a two-byte source into a one-byte buffer is refused, and the buffer is returned
         // unchanged.
         if(otherMode != charMode && otherMode != 1 && charMode != 0) {
            return this;
         } else {
            int base = this.offset;
            int used;
            if(charMode == 0) {
               used = this.length << 1;
            } else {
               used = this.length;
            }

            copyConverted(other.data, other.offset, this.data, base + used, other.length, otherMode, charMode);
            this.length += other.length;
            return this;
         }
      }
   }

   public final TextBuffer appendInt(int value) {
      if(!this.isMutable()) {
         return this;
      } else {
         if(this.digits == null) {
            // Eleven bytes fit the ten digits of any int plus a sign; magnitude is a long, so
            // Integer.MIN_VALUE negates to 2147483648.
            this.digits = new byte[11];
         }

         int start = 10;
         long magnitude = value;
         if(value < 0) {
            magnitude = -magnitude;
         }

         // Fill digits right to left, tracking the first non-zero one.
         for(int i = 10; i >= 0; --i) {
            // ORing with 48 equals adding 48 for 0 to 9; for value 0, start stays 10 and a single
            // 0 is written.
            this.digits[i] = (byte)(magnitude % 10L | 48L);
            magnitude /= 10L;
            if(this.digits[i] != 48) {
               start = i;
            }
         }

         // Example: -305 fills positions 8 to 10 with 3, 0, 5, so start is 8, the sign goes to 7
         // and digitCount is 4.
         if(value < 0) {
            start -= 1;
            this.digits[start] = '-';
         }

         short digitCount = (short)(11 - start);
         byte charMode = (byte)(this.mode & 127);
         int base = this.offset;
         int used;
         if(charMode == 0) {
            used = this.length << 1;
         } else {
            used = this.length;
         }

         copyConverted(this.digits, start, this.data, base + used, digitCount, 1, charMode);
         this.length += digitCount;
         return this;
      }
   }

   public final void setCharAt(int index, char ch) {
      if(!this.isMutable()) {
         return;
      }

      byte charMode = (byte)(this.mode & 127);
      short encoded = (short)ch;
      // Only one-byte buffers encode chars above 127 through GraphicsUtil; two-byte buffers store
      // the char code as is, high byte first.
      if(encoded > 127 && charMode != 0) {
         encoded = GraphicsUtil.encodeChar(encoded);
      }

      int base = this.offset;
      int step;
      if(charMode == 0) {
         step = index << 1;
      } else {
         step = index;
      }

      // length is not changed, so index must already lie below length for the write to show in
      // charAt or toString.
      int pos = base + step;
      if(charMode == 0) {
         this.data[pos++] = (byte)(encoded >> 8);
      }

      this.data[pos] = (byte)encoded;
   }

   final short charAt(int index) {
      if((this.mode & 127) == 0) {
         int pos = this.offset + (index << 1);
         // Two-byte chars are read high byte first; one-byte chars come back as 0 to 255 without
         // passing through GraphicsUtil.
         return (short)((this.data[pos] & 255) << 8 | this.data[pos + 1] & 255);
      } else {
         return (short)(this.data[this.offset + index] & 255);
      }
   }

   public final TextBuffer concat(TextBuffer other) {
      byte charMode = (byte)(this.mode & 127);
      byte otherMode = (byte)(other.mode & 127);
      TextBuffer result = new TextBuffer();
      result.length = (short)(this.length + other.length);
      result.offset = 0;
      // The result is two-byte unless both modes match or the other side is one-byte; its mode
      // never carries the mutable bit, so append and setCharAt leave it unchanged.
      if(charMode != otherMode && otherMode != 1) {
         result.mode = 0;
      } else {
         result.mode = charMode;
      }

      byte[] buffer;
      if(result.mode == 0) {
         buffer = new byte[result.length << 1];
      } else {
         buffer = new byte[result.length];
      }

      result.data = buffer;
      int end = copyConverted(this.data, this.offset, result.data, 0, this.length, charMode, result.mode);
      copyConverted(other.data, other.offset, result.data, end, other.length, otherMode, result.mode);
      return result;
   }

   public final String toString() {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < this.length; ++i) {
         buffer.append((char)this.charAt(i));
      }

      return buffer.toString();
   }

   public final TextBuffer concatInt(int value) {
      return this.concat(new TextBuffer((new StringBuffer()).append("").append(value).toString()));
   }

   public final TextBuffer concatString(String text) {
      return this.concat(new TextBuffer(text));
   }
}
