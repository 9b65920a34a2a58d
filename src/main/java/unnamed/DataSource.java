package unnamed;

/**
 * Key material given to a cipher's init.
 */
public interface DataSource
{
}
