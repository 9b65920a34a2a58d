/*
 * Holds the two numbers RsaCipher works with. modPow uses publicKey as the modulus and privateKey
 * as the exponent. Both are null after the empty constructor.
 */
package unnamed;

public class KeyPair
	implements DataSource
{
    private BigNum    publicKey;
    private BigNum    privateKey;
    
    public KeyPair()
    {    
    }
    
    public KeyPair(
        BigNum   publicKey,
        BigNum	  privateKey)
    {
	this();
        
    	this.publicKey = publicKey;    
        this.privateKey = privateKey;
    }
    
    public BigNum getPublicKey()
    {
        return publicKey;
    }
    
    public BigNum getPrivateKey()
    {
        return privateKey;
    }
}
