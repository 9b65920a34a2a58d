package unnamed;

import java.math.BigInteger;

/**
 * An arbitrary-precision integer for RSA, over java.math.BigInteger. Byte arrays given to the
 * constructors are unsigned big-endian magnitudes.
 */
public final class BigNum
{
	private BigInteger value;

	private BigNum(BigInteger value)
	{
		this.value = value;
	}

	public BigNum(byte[] magnitude)
	{
		// Sign 1 reads the bytes as non-negative, so {0xFF} is 255, not -1.
		this(new BigInteger(1, magnitude));
	}

	// The second argument plays no part.
	public BigNum(byte[] magnitude, byte unused)
	{
		this(magnitude);
	}

	public static BigNum valueOf(long value)
	{
		return new BigNum(BigInteger.valueOf(value));
	}

	public int bitLength()
	{
		return value.bitLength();
	}

	public int compareTo(BigNum other)
	{
		return value.compareTo(other.value);
	}

	// Two's complement, big-endian, with a leading zero byte when the top bit is set
	public byte[] toByteArray()
	{
		// A 128-byte value with its top bit set comes back as 129 bytes.
		return value.toByteArray();
	}

	public BigNum modPow(BigNum exponent, BigNum modulus)
	{
		// modulus must be positive, or BigInteger throws ArithmeticException.
		return new BigNum(value.modPow(exponent.value, modulus.value));
	}

	/**
	 * The sign follows this value: -7 remainder 3 is -1.
	 */
	public BigNum remainder(BigNum other)
	{
		return new BigNum(value.remainder(other.value));
	}

	/**
	 * The result is never negative: -7 mod 3 is 2. A modulus of zero or less throws.
	 */
	public BigNum mod(BigNum other)
	{
		return new BigNum(value.mod(other.value));
	}

	public BigNum add(BigNum other)
	{
		return new BigNum(value.add(other.value));
	}

	public BigNum subtract(BigNum other)
	{
		return new BigNum(value.subtract(other.value));
	}

	public BigNum multiply(BigNum other)
	{
		return new BigNum(value.multiply(other.value));
	}
}
