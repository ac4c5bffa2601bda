package arc.message;

import app.client.BinaryIO;
import app.client.PositionedInputStream;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * An InputStream to (forwards only) read a DIME Record.
 */
public class DimeRecord extends PositionedInputStream {
	private DataInputStream input;
	private boolean messageBegin, messageEnd, chunked;
	private long recordLength, bytesRead;
	private String id;
	private int typeT;
	private String type;

	public DimeRecord(DataInputStream is)
			throws DimeRecord.ExInvalidDIMEFormat, IOException {
		this.input = is;
		this.id = null;
		readHeader();
	}

	public boolean isMessageBegin() {
		return messageBegin;
	}

	public boolean isMessageEnd() {
		return messageEnd;
	}

	public boolean isChunked() {
		return chunked;
	}

	public int getTypeT() {
		return typeT;
	}

	@Override
	public String getName() {
		return type;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] dst, int off, int len) throws IOException {
		if (this.recordLength == -1) {
			return -1;
		}
		int n = 0;
		int tot = len;
		while (tot > 0) {
			if (this.recordLength == 0) {
				if (isChunked()) {
					try {
						readHeader();
					} catch (IOException ioe) {
						throw ioe;
					} catch (Throwable t) {
						throw new IOException(t.getMessage());
					}
				} else {
					this.recordLength = -1;
					if (n > 0)
						return n;
					else
						return -1;
				}
			}
			int toread = tot;
			// read no more than the record length.
			if (this.bytesRead + toread > this.recordLength) {
				toread = (int) (this.recordLength - this.bytesRead);
			}
			int total = toread;
			while (total > 0) {
				int k = this.input.read(dst, off, total);
				if (k == -1) {
					throw new EOFException(
							"End of data input stream reached while reading DIME record. "
									+ "Attempting to read " + total
									+ " byte(s). Current position is "
									+ this.bytesRead + " in a record of length "
									+ this.recordLength);
				}
				total -= k;
				off += k;
			}
			this.bytesRead += toread;
			tot -= toread;
			n += toread;
			if (this.bytesRead == this.recordLength) {
				// record has been exhausted.
				// if the record was chunked, the next read will read the next
				// chunk.
				try {
					skipPadding(this.recordLength);
					this.recordLength = 0;
				} catch (IOException ioe) {
					throw ioe;
				} catch (Throwable t) {
					throw new IOException(t.getMessage());
				}
			}
		}
		return n;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		int o = read(one, 0, 1);
		if (o == -1) {
			return -1;
		}
		byte bval = one[0];
		if (bval < 0) {
			return 256 + bval;
		} else {
			return bval;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			skipToEnd();
		} catch (IOException ioe) {
			throw ioe;
		} catch (Throwable t) {
			throw new IOException(t.getMessage());
		}
	}

	/**
	 * Move to the end of the record (including the padding). After a call to
	 * skipToEnd, all subsequent reads will return -1.
	 * 
	 * @throws DimeRecord.ExInvalidDIMEFormat
	 *             An invalid dime format
	 * @throws IOException
	 *             Error on underlying stream.
	 */
	@Override
	public void skipToEnd() throws DimeRecord.ExInvalidDIMEFormat, IOException {
		while (isChunked() || this.recordLength > 0) {
			if (this.recordLength > 0) {
				long bytesToSkip = this.recordLength - this.bytesRead;
				while (bytesToSkip > 0) {
					try {
						long skipped = this.input.skip(bytesToSkip);
						if (skipped <= 0) {
							break;
						}
						bytesToSkip -= skipped;
					} catch (Throwable t) {
						break;
					}
				}
				skipPadding(this.recordLength);
				this.recordLength = 0;
			}
			if (isChunked()) {
				readHeader();
			}
		}
	}

	@Override
	public long remaining() {
		return this.recordLength;
	}

	@Override
	public long length() {
		// the total length is not known.
		return -1;
	}

	/**
	 * Reads the header for a DIME record, sets fields appropriately and resets
	 * the bytesRead field to zero. If the last header was read from a chunked
	 * record, the payload of the next one will start reading straight after
	 * this read.
	 * 
	 * @throws DimeRecord.ExInvalidDIMEFormat
	 *             An invalid dime format
	 * @throws IOException
	 *             An IO exception occurred.
	 */
	private void readHeader() throws DimeRecord.ExInvalidDIMEFormat,
			IOException {

		// version, beginning, end, chunking
		int b = this.input.read();
		if (b == -1) {
			this.recordLength = 0;
			this.chunked = false;
			throw new EOFException("Unexpected end of stream");
		}
		int version = (b & 0xf8) >> 3;
		if (version != 1) {
			throw new IOException(
					"DIME version 1 supported. Cannot read DIME version "
							+ version);
		}
		this.messageBegin = (b & 4) != 0;
		this.messageEnd = (b & 2) != 0;
		this.chunked = (b & 1) != 0;

		b = this.input.read();
		if (b == -1) {
			throw new IOException("Unexpected end of stream");
		}
		this.typeT = (b & 0xf0) >> 4;
		switch (this.typeT) {
		case 0:
		case 1:
			break;
		case 2:
		case 3:
			this.type = null;
			break;
		case 4:
			this.type = null;
			break;
		default:
			throw new DimeRecord.ExInvalidDIMEFormat(
					"Invalid (reserved) TYPE_T: " + this.typeT);
		}

		// description
		int optionsLength = BinaryIO.readLength(this.input);
		int idLength = BinaryIO.readLength(this.input);
		int typeLength = BinaryIO.readLength(this.input);
		this.recordLength = BinaryIO.readDataLength(this.input);

		if (optionsLength > 0) {
			this.input.skipBytes(optionsLength + paddingFor(optionsLength));
		}

		if (idLength > 0) {
			byte[] idBytes = new byte[idLength];
			if (this.input.readNBytes(idBytes, 0, idLength) != idLength) {
				throw new IOException("Could not read id");
			}
			this.id = new String(idBytes);
			skipPadding(idLength);
		}

		if (typeLength == 0) {
			if (this.typeT != 3) {
				this.type = null;
			}
		} else {
			// we must have a type
			if (this.typeT == 3) {
				throw new DimeRecord.ExInvalidDIMEFormat(
						"TYPE_LENGTH must be zero if the TYPE_T is set to "
								+ "0x3 (Unknown)");
			} else if (this.typeT == 4) {
				throw new DimeRecord.ExInvalidDIMEFormat(
						"TYPE_LENGTH must be zero if the TYPE_T is set to "
								+ "0x4 (None)");
			} else {
				byte[] typeBytes = new byte[typeLength];
				if (this.input.readNBytes(typeBytes, 0, typeLength) != typeLength) {
					throw new IOException("Could not read type");
				}
				this.type = new String(typeBytes);
				skipPadding(typeLength);
			}
		}
		this.bytesRead = 0;
	}

	/**
	 * Return the number of padding bytes needed to bring the given number of
	 * payload bytes up to a multiple of 4 bytes.
	 * 
	 * @param payloadBytes
	 *            The number of bytes in the payload.
	 * @return The number of padding bytes.
	 */
	private static int paddingFor(long payloadBytes) {
		int pad = (int) (payloadBytes % 4);
		if (pad > 0) {
			pad = 4 - pad;
		}
		return pad;
	}

	/**
	 * Skips padding bytes in stream.
	 * 
	 * @param payloadBytes
	 *            The number of bytes to pad for.
	 */
	private void skipPadding(long payloadBytes) throws IOException {
		if (payloadBytes == 0) {
			return;
		}
		int pad = paddingFor(payloadBytes);
		while (pad > 0) {
			try {
				long skipped = this.input.skip(pad);
				if (skipped <= 0) {
					break;
				}
				pad -= skipped;
			} catch (Throwable t) {
				break;
			}
		}
	}

	/**
	 * The stream is not in the DIME format.
	 */
	public static class ExInvalidDIMEFormat extends IOException {

		public ExInvalidDIMEFormat(String message) {
			super("Invalid DIME format: " + message);
		}
	}
}
