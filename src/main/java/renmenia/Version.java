package renmenia;

/**
 * A program version, ordered by major, then minor.
 */
public class Version {
	public final int major;
	public final int minor;

	public Version(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	/**
	 * Strict comparison: equal versions are not lower. The minors compare as ints, so 1.9 is lower
	 * than 1.10.
	 */
	public boolean lowerThan(Version other) {
		return major < other.major || (major == other.major && minor < other.minor);
	}
}
