/*
 * Writes a 44-byte RIFF header followed by 16-bit little-endian samples of a 440 Hz sine. It reads
 * files back by skipping those 44 bytes, and millis converts the sample count to milliseconds.
 */
package com.bravafen.mktv;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** Writes the tests' input, a PCM 16-bit sine WAV, and reads back the WAVs the library writes. */
final class Wav {
	static final int AMPLITUDE = 8000;

	static File sine(File file, int ms, int rate, int channels) throws IOException {
		// For 500 ms at 44100 Hz stereo: 500 * 44100 / 1000 * 2 = 44100 samples, or 88200 data
		// bytes; ms * rate overflows int beyond about 48 seconds at 44100 Hz.
		int samples = ms * rate / 1000 * channels;
		ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
				.putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			// i / channels is integer division, so every channel of a frame gets the same value.
			b.putShort((short) (AMPLITUDE * Math.sin(i / channels * 2 * Math.PI * 440 / rate)));
		}
		Files.write(file.toPath(), b.array());
		return file;
	}

	/** The samples of a WAV that the library wrote (a 44-byte header). */
	static short[] samples(File file) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		short[] s = new short[(b.capacity() - 44) / 2];
		b.position(44);
		b.asShortBuffer().get(s);
		return s;
	}

	static int millis(File file, int rate, int channels) throws IOException {
		// The long arithmetic avoids overflow and the result truncates, so 4410 mono samples at
		// 8000 Hz give 551 ms.
		return (int) (samples(file).length * 1000L / rate / channels);
	}
}
