package unnamed;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 over 16-byte blocks, one block per call, with no chaining (ECB); the key is a 32-byte
 * ByteData.
 */
final class AesCipher
{
	private Cipher cipher;

	void init(boolean forEncryption, DataSource key)
	{
		try
		{
			// NoPadding means each call needs a whole 16-byte block starting at the given offset.
			cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
			            new SecretKeySpec(((ByteData) key).getData(), "AES"));
		}
		catch(java.security.GeneralSecurityException e)
		{
			// Setup failures, such as a key of the wrong length, are rethrown unchecked with only
			// their message text.
			throw new RuntimeException(e.toString());
		}
	}

	// In place is allowed; returns the block size.
	int processBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		try
		{
			// Each call is a complete doFinal, so no state carries over from one block to the
			// next.
			return cipher.doFinal(in, inOff, 16, out, outOff);
		}
		catch(java.security.GeneralSecurityException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
