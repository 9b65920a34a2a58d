package unnamed;

/**
 * An RSA private key in Chinese-remainder form; only tested for by RsaCipher.
 */
final class CrtKeyPair extends KeyPair
{
}
