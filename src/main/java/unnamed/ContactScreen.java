/*
 * Final screen type that only inherits Bootstrap's behavior.
 */
package unnamed;

final class ContactScreen extends Bootstrap {
}
