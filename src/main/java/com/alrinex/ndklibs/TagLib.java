package com.alrinex.ndklibs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

/**
 * Reads the embedded cover picture from the first bytes of an audio file: ID3v2 (MP3 and others
 * with a leading ID3 tag: APIC, or PIC in v2.2), MP4/M4A (moov/udta/meta/ilst/covr) and FLAC
 * (PICTURE block). The front cover (picture type 3) is preferred, otherwise the first picture
 * found. A picture that does not fit completely in the given bytes is not returned.
 */
public class TagLib {

	public TagObject parseTags(byte[] data, String fileName) {
		TagObject tags = new TagObject();
		if (data == null || data.length < 12) {
			return tags;
		}
		try {
			if (data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
				tags.artworkData = readId3(data);
			} else if (data[0] == 'f' && data[1] == 'L' && data[2] == 'a' && data[3] == 'C') {
				tags.artworkData = readFlac(data);
			} else if (data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p') {
				tags.artworkData = readMp4(data, 0, data.length, 0);
			}
		} catch (RuntimeException e) {
			// a damaged or truncated tag gives no picture
			tags.artworkData = null;
		}
		return tags;
	}

	// ----- ID3v2 -----

	private static int syncSafe(byte[] b, int off) {
		return ((b[off] & 0x7F) << 21) | ((b[off + 1] & 0x7F) << 14) | ((b[off + 2] & 0x7F) << 7) | (b[off + 3] & 0x7F);
	}

	private static int int32(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	/** Removes the 0x00 that unsynchronisation puts after every 0xFF. */
	private static byte[] resync(byte[] b, int off, int len) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(len);
		for (int i = off; i < off + len; i++) {
			out.write(b[i]);
			if ((b[i] & 0xFF) == 0xFF && i + 1 < off + len && b[i + 1] == 0) {
				i++;
			}
		}
		return out.toByteArray();
	}

	private byte[] readId3(byte[] data) {
		int major = data[3] & 0xFF;
		int flags = data[5] & 0xFF;
		int tagSize = syncSafe(data, 6);
		int end = 10 + tagSize;
		if (end > data.length) {
			// the tag is cut off: read the frames that are complete
			end = data.length;
		}
		byte[] tag = data;
		int pos = 10;
		if (major <= 3 && (flags & 0x80) != 0) {
			tag = resync(data, 10, end - 10);
			pos = 0;
			end = tag.length;
		}
		if ((flags & 0x40) != 0 && major >= 3) {
			if (major == 3) {
				pos += 4 + int32(tag, pos);
			} else {
				pos += syncSafe(tag, pos);
			}
		}

		byte[] first = null;
		while (pos + (major == 2 ? 6 : 10) <= end) {
			String id;
			int size;
			int frameFlags = 0;
			int header;
			if (major == 2) {
				id = new String(tag, pos, 3, StandardCharsets.ISO_8859_1);
				size = ((tag[pos + 3] & 0xFF) << 16) | ((tag[pos + 4] & 0xFF) << 8) | (tag[pos + 5] & 0xFF);
				header = 6;
			} else {
				id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
				size = major == 4 ? syncSafe(tag, pos + 4) : int32(tag, pos + 4);
				frameFlags = ((tag[pos + 8] & 0xFF) << 8) | (tag[pos + 9] & 0xFF);
				header = 10;
			}
			if (id.charAt(0) == 0 || size <= 0) {
				break; // padding
			}
			int start = pos + header;
			if (start + size > end) {
				break; // truncated frame
			}
			if (id.equals("APIC") || id.equals("PIC")) {
				byte[] body = frameBody(tag, start, size, major, frameFlags);
				if (body != null) {
					int[] type = new int[1];
					byte[] picture = id.equals("PIC") ? readPic(body, type) : readApic(body, type);
					if (picture != null && picture.length > 0) {
						if (type[0] == 3) {
							return picture;
						}
						if (first == null) {
							first = picture;
						}
					}
				}
			}
			pos = start + size;
		}
		return first;
	}

	private byte[] frameBody(byte[] tag, int start, int size, int major, int frameFlags) {
		if (major == 3) {
			if ((frameFlags & 0x00C0) != 0) {
				// compressed (needs the 4-byte size) or encrypted
				if ((frameFlags & 0x0040) != 0) return null;
				return inflate(tag, start + 4, size - 4);
			}
			return slice(tag, start, size);
		}
		if (major == 4) {
			if ((frameFlags & 0x0004) != 0) return null; // encrypted
			int off = start;
			int len = size;
			if ((frameFlags & 0x0001) != 0) { // data length indicator
				off += 4;
				len -= 4;
			}
			byte[] body = (frameFlags & 0x0002) != 0 ? resync(tag, off, len) : slice(tag, off, len);
			if ((frameFlags & 0x0008) != 0) {
				return inflate(body, 0, body.length);
			}
			return body;
		}
		return slice(tag, start, size);
	}

	private static byte[] slice(byte[] b, int off, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, off, r, 0, len);
		return r;
	}

	private static byte[] inflate(byte[] b, int off, int len) {
		Inflater inflater = new Inflater();
		try {
			inflater.setInput(b, off, len);
			ByteArrayOutputStream out = new ByteArrayOutputStream(len * 2);
			byte[] buf = new byte[8192];
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
				out.write(buf, 0, n);
			}
			inflater.end();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			inflater.end();
		}
	}

	/** Skips a description in the given text encoding and returns the index after its terminator. */
	private static int skipText(byte[] b, int pos, int encoding) {
		if (encoding == 1 || encoding == 2) {
			while (pos + 1 < b.length && !(b[pos] == 0 && b[pos + 1] == 0)) {
				pos += 2;
			}
			return pos + 2;
		}
		while (pos < b.length && b[pos] != 0) {
			pos++;
		}
		return pos + 1;
	}

	private byte[] readApic(byte[] body, int[] type) {
		int encoding = body[0] & 0xFF;
		int pos = 1;
		while (pos < body.length && body[pos] != 0) {
			pos++; // MIME type
		}
		pos++;
		if (pos >= body.length) return null;
		type[0] = body[pos] & 0xFF;
		pos = skipText(body, pos + 1, encoding);
		if (pos >= body.length) return null;
		return slice(body, pos, body.length - pos);
	}

	private byte[] readPic(byte[] body, int[] type) {
		int encoding = body[0] & 0xFF;
		int pos = 4; // encoding + 3-character image format
		if (pos >= body.length) return null;
		type[0] = body[pos] & 0xFF;
		pos = skipText(body, pos + 1, encoding);
		if (pos >= body.length) return null;
		return slice(body, pos, body.length - pos);
	}

	// ----- FLAC -----

	private byte[] readFlac(byte[] data) {
		int pos = 4;
		byte[] first = null;
		while (pos + 4 <= data.length) {
			int header = data[pos] & 0xFF;
			int type = header & 0x7F;
			int len = ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
			int start = pos + 4;
			if (start + len > data.length) break;
			if (type == 6) {
				int p = start;
				int pictureType = int32(data, p);
				p += 4;
				p += 4 + int32(data, p); // MIME type
				p += 4 + int32(data, p); // description
				p += 16; // width, height, depth, colours
				int dataLen = int32(data, p);
				p += 4;
				if (dataLen > 0 && p + dataLen <= start + len) {
					byte[] picture = slice(data, p, dataLen);
					if (pictureType == 3) return picture;
					if (first == null) first = picture;
				}
			}
			if ((header & 0x80) != 0) break; // last metadata block
			pos = start + len;
		}
		return first;
	}

	// ----- MP4 -----

	private static final String[] MP4_PATH = {"moov", "udta", "meta", "ilst", "covr", "data"};

	private byte[] readMp4(byte[] data, int from, int to, int depth) {
		int pos = from;
		while (pos + 8 <= to) {
			long size = int32(data, pos) & 0xFFFFFFFFL;
			String type = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
			int header = 8;
			if (size == 1) {
				if (pos + 16 > to) return null;
				size = ((long) int32(data, pos + 8) << 32) | (int32(data, pos + 12) & 0xFFFFFFFFL);
				header = 16;
			} else if (size == 0) {
				size = to - pos;
			}
			if (size < header) return null;
			long atomEnd = pos + size;
			if (type.equals(MP4_PATH[depth])) {
				if (atomEnd > to) return null; // not complete in the bytes we have
				int childStart = pos + header;
				if (type.equals("meta") && childStart + 8 <= atomEnd
						&& !"hdlr".equals(new String(data, childStart + 4, 4, StandardCharsets.ISO_8859_1))) {
					childStart += 4; // version and flags (a plain QuickTime meta atom has none)
				}
				if (depth == MP4_PATH.length - 1) {
					// data atom: type indicator (4) and locale (4), then the picture
					int picStart = childStart + 8;
					if (picStart >= atomEnd) return null;
					return slice(data, picStart, (int) atomEnd - picStart);
				}
				byte[] found = readMp4(data, childStart, (int) atomEnd, depth + 1);
				if (found != null) return found;
			}
			if (atomEnd > to) return null;
			pos = (int) atomEnd;
		}
		return null;
	}
}
