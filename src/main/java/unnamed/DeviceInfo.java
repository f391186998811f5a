package unnamed;

/**
 * The phone's user agent for the billing URLs.
 */
public final class DeviceInfo {

	/**
	 * The microedition.platform property, with every character that is not a letter, digit, '.',
	 * '-' or '_' written as '_' so it is safe inside a URL; "unknown" when the phone gives none.
	 */
	public static String getUserAgent() {
		String platform = System.getProperty("microedition.platform");
		if (platform == null || platform.length() == 0) {
			return "unknown";
		}
		StringBuffer agent = new StringBuffer();
		for (int i = 0; i < platform.length(); i++) {
			char c = platform.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_') {
				agent.append(c);
			} else {
				agent.append('_');
			}
		}
		return agent.toString();
	}
}
