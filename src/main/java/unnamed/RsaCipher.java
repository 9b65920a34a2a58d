/*
 * Applies raw RSA to byte arrays. encrypt turns the input into a number with toNumber, raises it
 * with applyBlinding and converts it back with toBytes. The padded flag comes from init's first
 * argument and is always true through setKey. It sets the output length: the modulus length in
 * bytes when padded, one less otherwise.
 */
package unnamed;

/**
 * An RSA cipher implementation.
 */
final class RsaCipher
{
	private KeyPair key;
	private boolean padded;
	
	public final void init(boolean forEncryption, DataSource key)
	{
		this.key = (KeyPair) key;
		padded = forEncryption;
	}
	
	/**
	 * With a 1024-bit modulus, B is 128: padded gives 127 and unpadded 128. toNumber's checks then
	 * allow at most 128 bytes in either mode.
	 */
	private int maxInputSize()
	{
		int modulusBits = key.getPublicKey().bitLength();
		return padded ? ((modulusBits + 7) / 8 - 1) : ((modulusBits + 7) / 8);
	}
	
	private int outputSize()
	{
		int modulusBits = key.getPublicKey().bitLength();
		return padded ? ((modulusBits + 7) / 8) : ((modulusBits + 7) / 8 - 1);
	}
	
	public final void setKey(KeyPair key)
	{
		init(true, key);
	}
	
	// Raw RSA (no padding): the input as an unsigned number to the key's power, modulus-length bytes
	public final byte[] encrypt(byte[] in, int len)
	{
		return toBytes(applyBlinding(toNumber(in, 0, len)));
	}
	
	public final BigNum toNumber(byte[] bytes, int off, int len)
	{
		if(len > maxInputSize() + 1)
			throw new RuntimeException("input too large for RSA cipher.");
		
		else if(len == maxInputSize() + 1 && !padded)
			throw new RuntimeException("input too large for RSA cipher.");
		
		else if(off != 0 || len != bytes.length)
		{
			// Copies the slice so the number is built from exactly len bytes.
			byte[] tmp = new byte[len];
			System.arraycopy(bytes, off, tmp, 0, len);
			bytes = tmp;
		}
		
		BigNum cipherText = new BigNum(bytes);
		
		// A value at or above the modulus would wrap under modPow, so it is rejected.
		if(cipherText.compareTo(key.getPublicKey()) >= 0)
		{
			throw new RuntimeException("input too large for RSA cipher.");
		}
		
		return cipherText;
	}
	
	public final byte[] toBytes(BigNum plainText)
	{
		byte[] result = plainText.toByteArray();
		
		if(padded)
		{
			// With a 128-byte output size, a 129-byte result with a leading zero sign byte is cut
			// to 128, and a 126-byte result is left-filled with zeros to 128.
			if(result[0] == 0 && result.length > outputSize())
			{
				byte[] tmp = new byte[result.length - 1];
				System.arraycopy(result, 1, tmp, 0, tmp.length);
				result = tmp;
			}
			else if(result.length < outputSize())
			{
				byte[] tmp = new byte[outputSize()];
				System.arraycopy(result, 0, tmp, tmp.length - result.length, result.length);
				result = tmp;
			}
		}
		else if(result[0] == 0)
		{ 
			// Strip the leading zero byte
			byte[] tmp = new byte[result.length - 1];
			System.arraycopy(result, 1, tmp, 0, tmp.length);
			result = tmp;
		}
		
		return result;
	}
	
	public final BigNum applyBlinding(BigNum cipherText)
	{
		if(key instanceof CrtKeyPair)
		{
			BigNum z = cipherText.remainder(null).modPow((BigNum) null, (BigNum) null);
			BigNum pubFactor = cipherText.remainder(null).modPow((BigNum) null, (BigNum) null);
			return z.subtract(pubFactor).multiply(null).mod(null).multiply(null).add(pubFactor);
		}
		else
		{
			return cipherText.modPow(key.getPrivateKey(), key.getPublicKey());
		}
	}
}
