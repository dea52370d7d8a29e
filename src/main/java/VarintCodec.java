/*
 * Converts shorts and ints to and from fixed-length runs of seven-bit bytes, three for a short and
 * five for an int. The first byte carries the leftover high bits, two for a short and four for an
 * int. Stream reading takes exactly five bytes and decodes them as an int.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Packs values into bytes carrying 7 bits each, most significant group first.
public class VarintCodec {
	public static int lowSevenBits(byte b) {
		return 0x7f & b;
	}

	public static byte toSevenBitByte(int v) {
		return (byte)(v & 0x7f);
	}

	public static int readVarint16(byte[] bs, int o) {
		// Bytes 1, 0, 5 give (1<<14)|5 = 16389.
		return ((bs[o] & 3) << 14) | ((bs[o+1] & 0x7f) << 7) | (bs[o+2] & 0x7f);
	}

	public static byte[] encodeShort(short v) {
		byte[] buf = new byte[3];
		buf[0] = (byte)( (v&0xc000) >> 14 );
		buf[1] = (byte)( (v&0x3f80) >> 7 );
		buf[2] = (byte)( (v&0x7f) );
		return buf;
	}

    public static void writeShort(short v, byte[] buf, int i) {
	    buf[i  ] = (byte)( (v&0xc000) >> 14 );
	    buf[i+1] = (byte)( (v&0x3f80) >> 7 );
	    buf[i+2] = (byte)( (v&0x7f) );
    }

	public static int readVarint32(byte[] bs, int o) {
		return
			((bs[o] & 0xf) << 28)
			| ((bs[o+1] & 0x7f) << 21)
			| ((bs[o+2] & 0x7f) << 14)
			| ((bs[o+3] & 0x7f) << 7)
			| (bs[o+4] & 0x7f);
	}

	public static byte[] encodeInt(int v) {
		byte[] buf = new byte[5];
		// For a negative int the arithmetic shift can set bits above the low four, so -1 writes
		// 0xFF here; readVarint32 masks them off with 0xf.
		buf[0] = (byte)( (v&0xf0000000) >> 28 );
		buf[1] = (byte)( (v&0xfe00000) >> 21 );
		buf[2] = (byte)( (v&0x1fc000) >> 14 );
		buf[3] = (byte)( (v&0x3f80) >> 7 );
		buf[4] = (byte)( (v&0x7f) );
		return buf;
	}

	public static void writeInt(int v, byte[] buf, int i) {
		buf[i  ] = (byte)( (v&0xf0000000) >> 28 );
		buf[i+1] = (byte)( (v&0xfe00000) >> 21 );
		buf[i+2] = (byte)( (v&0x1fc000) >> 14 );
		buf[i+3] = (byte)( (v&0x3f80) >> 7 );
		buf[i+4] = (byte)( (v&0x7f) );
	}

	public static int readIntFromStream(InputStream is) throws IOException {
		byte[] b = new byte[5];
		try {
			// Reads until all five bytes are in; the end of the stream throws.
			new DataInputStream(is).readFully(b, 0, 5);
		} catch ( IOException e ) {
			e.printStackTrace();
			// After printing, the error is rethrown so the caller still sees the failure.
			throw e;
		}
		return readVarint32(b, 0);
	}
}
