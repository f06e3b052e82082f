/*
 * Part of the stand-in for the camera SDK com.garvitia.ipca (outside code): writes an MJPEG AVI,
 * one '00dc' chunk a JPEG frame, with an idx1 index; the headers are filled in on close.
 */
package com.garvitia.ipca;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class AviWriter {
	private static final int HEADER = 224;
	private final RandomAccessFile file;
	private final int width, height;
	private final long start = System.currentTimeMillis();
	private final ByteArrayOutputStream index = new ByteArrayOutputStream();
	private int frames;
	private int moviSize = 4;

	AviWriter(String path, int width, int height) throws IOException {
		file = new RandomAccessFile(path, "rw");
		file.setLength(0);
		file.write(new byte[HEADER]);
		this.width = width;
		this.height = height;
	}

	synchronized void frame(byte[] jpeg) throws IOException {
		index.write(le(16).put(fourcc("00dc")).putInt(0x10).putInt(moviSize).putInt(jpeg.length).array());
		file.write(le(8).put(fourcc("00dc")).putInt(jpeg.length).array());
		file.write(jpeg);
		if (jpeg.length % 2 == 1) {
			file.write(0);
		}
		moviSize += 8 + (jpeg.length + 1) / 2 * 2;
		frames++;
	}

	synchronized void close() throws IOException {
		file.write(le(8).put(fourcc("idx1")).putInt(index.size()).array());
		file.write(index.toByteArray());
		int usPerFrame = frames == 0 ? 100000 : (int) (Math.max(1, System.currentTimeMillis() - start) * 1000 / frames);
		ByteBuffer h = le(HEADER).put(fourcc("RIFF")).putInt((int) file.length() - 8).put(fourcc("AVI "))
				.put(fourcc("LIST")).putInt(192).put(fourcc("hdrl"))
				.put(fourcc("avih")).putInt(56).putInt(usPerFrame).putInt(0).putInt(0).putInt(0x10).putInt(frames)
				.putInt(0).putInt(1).putInt(0).putInt(width).putInt(height).put(new byte[16])
				.put(fourcc("LIST")).putInt(116).put(fourcc("strl"))
				.put(fourcc("strh")).putInt(56).put(fourcc("vids")).put(fourcc("MJPG")).putInt(0).putInt(0).putInt(0)
				.putInt(usPerFrame).putInt(1000000).putInt(0).putInt(frames).putInt(0).putInt(-1).putInt(0)
				.putShort((short) 0).putShort((short) 0).putShort((short) width).putShort((short) height)
				.put(fourcc("strf")).putInt(40).putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24)
				.put(fourcc("MJPG")).putInt(width * height * 3).put(new byte[16])
				.put(fourcc("LIST")).putInt(moviSize).put(fourcc("movi"));
		file.seek(0);
		file.write(h.array());
		file.close();
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] fourcc(String code) {
		return code.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
	}
}
