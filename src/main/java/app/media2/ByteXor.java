package app.media2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * Static helpers for joining and xoring bytes. These are bounds checked so that no read or write
 * goes past the given length.
 */
public abstract class ByteXor {
  /**
   * Concatenates an unlimited number of byte arrays into one byte array.
   *
   * @param pieces the byte arrays to concatenate.
   * @return the concatenation of all pieces.
   * @throws GeneralSecurityException if the result has more than the maximum number of elements.
   */
  public static byte[] concat(byte[]... pieces) throws GeneralSecurityException {
    // The total length is summed and checked before anything is allocated. With no pieces, the
    // result is an empty array.
    int length = 0;
    for (byte[] piece : pieces) {
      // This is written as a subtraction so the check itself cannot overflow. With length
      // Integer.MAX_VALUE - 2 and a 3-byte piece, the sum would wrap negative; here it throws
      // instead.
      if (length > Integer.MAX_VALUE - piece.length) {
        throw new GeneralSecurityException("exceeded size limit");
      }
      length += piece.length;
    }
    byte[] concat = new byte[length];
    int pos = 0;
    for (byte[] piece : pieces) {
      System.arraycopy(piece, 0, concat, pos, piece.length);
      pos += piece.length;
    }
    return concat;
  }

  /**
   * xors length bytes from x and y into res.
   * <p>This ensures that x and y can't have more than length bytes read.
   *
   * @param res the buffer to receive the results of xoring x and y.
   * @param x the first byte buffer.
   * @param y the second byte buffer.
   * @param length the number of bytes to xor.
   */
  public static final void xorBuffers(ByteBuffer res, ByteBuffer x, ByteBuffer y, int length) {
    // All limits are checked before the first put, so a failure leaves every buffer position
    // unchanged.
    if (!(length >= 0
        && x.remaining() >= length
        && y.remaining() >= length
        && res.remaining() >= length)) {
      throw new IllegalArgumentException(
          "That combination of buffers, offsets and length to xor "
              + "result in out-of-bond accesses.");
    }
    // The positions of res, x and y each advance by exactly length bytes.
    for (int i = 0; i < length; i++) {
      res.put((byte) (x.get() ^ y.get()));
    }
  }

  /**
   * xors length bytes from x at offsetX and y at offsetY.
   * <p>This ensures that there are no out of memory read errors.
   *
   * @param offsetX the offset in x where the xor'ing starts.
   * @param x the first byte array.
   * @param offsetY the offset in y where the xor'ing starts.
   * @param y the second byte array.
   * @param length the number of bytes to xor.
   * @return the xor of the bytes.
   */
  public static final byte[] xorRange(int offsetX, byte[] x, int offsetY, byte[] y, int length) {
    // Subtracting length from the array size avoids the overflow that offsetX + length could
    // cause. For a 10-byte x and length 4, offsetX may be at most 6.
    if (!(length >= 0 && x.length - length >= offsetX && y.length - length >= offsetY)) {
      throw new IllegalArgumentException(
          "That combination of buffers, offsets and length to xor "
              + "result in out-of-bond accesses.");
    }
    byte[] res = new byte[length];
    for (int i = 0; i < length; i++) {
      res[i] = (byte) (x[i + offsetX] ^ y[i + offsetY]);
    }
    return res;
  }

  /**
   * xors each byte from x to byte from y and return the result.
   * <p>Each element i of the result satisfies res[i] := x[i] xor y[i].
   *
   * @param x the first byte array.
   * @param y the second byte array.
   * @return the xor of the bytes.
   * @throws IllegalArgumentException when the arrays x and y are of different length.
   */
  public static final byte[] xor(byte[] x, byte[] y) {
    // Equal lengths are required. Two empty arrays give an empty result.
    if (x.length != y.length) {
      throw new IllegalArgumentException("The lengths of x and y should match.");
    }
    return xorRange(0, x, 0, y, x.length);
  }
}
