package com.lanbetro.selrofen;

import com.selrofen.crypto.sharedpreferences.crypto.CryptoHelper;

/**
 * Implements CryptoHelper by passing each byte array, along with this device's ID and salt, to
 * native encrypt and decrypt. signData and verifyData are static wrappers over native sign and
 * verify and use no device values.
 */
public class SelrofenPreferencesCrypto implements CryptoHelper {

	private String deviceId;
	private byte[] deviceSalt;

	public SelrofenPreferencesCrypto(final String deviceId,
			final byte[] deviceSalt) {
		this.deviceId = deviceId;
		this.deviceSalt = deviceSalt;
	}

	@Override
	public byte[] encrypt(final byte[] bytes) {
		return encrypt(bytes, this.deviceId, this.deviceSalt);
	}

	@Override
	public byte[] decrypt(final byte[] bytes) {
		return decrypt(bytes, this.deviceId, this.deviceSalt);
	}

	public static byte[] signData(final byte[] data) {
		return sign(data);
	}

	public static boolean verifyData(final byte[] signature, final byte[] data) {
		return verify(signature, data);
	}

	private static native boolean verify(byte[] sign, byte[] toVerify);

	private static native byte[] encrypt(byte[] bytes, String deviceId,
			byte[] deviceSalt);

	private static native byte[] decrypt(byte[] bytes, String deviceId,
			byte[] deviceSalt);

	private static native byte[] sign(byte[] data);
}
