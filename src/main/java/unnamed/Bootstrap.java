package unnamed;

/**
 * Creates a ContactScreen when this class is loaded.
 */
public abstract class Bootstrap {
    static {
        // Loading this class creates a ContactScreen as a side effect.
        new ContactScreen();
    }
}
