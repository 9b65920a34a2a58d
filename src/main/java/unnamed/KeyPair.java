package unnamed;

public class KeyPair
	implements DataSource
{
    private BigNum    modulus;
    private BigNum    exponent;
    
    public KeyPair()
    {    
    }
    
    public KeyPair(
        BigNum   modulus,
        BigNum	  exponent)
    {
	this();
        
    	this.modulus = modulus;    
        this.exponent = exponent;
    }
    
    public BigNum getModulus()
    {
        return modulus;
    }
    
    public BigNum getExponent()
    {
        return exponent;
    }
}
