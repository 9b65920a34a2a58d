/*
 * Lists locale codes and service display names; a service's index in serviceNames equals the high
 * nibble AccountsScreen puts in its account ids.
 */
package unnamed;

public abstract interface ServiceConstants {
    public static final String[] localeCodes = new String[]{"ar-sy", "ar-iq", "fa", "en", "fr", "id", "ro", "vi", "zh-cn"};
    public static final String[] serviceNames = new String[]{"Yahoo!\u200e", "MSN", "GTalk", "AIM", "ICQ", "Facebook"};
}
