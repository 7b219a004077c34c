/*
 * Holds a package-wide version string that is public and not final, so any code can reassign it.
 */
package fs.media;

public class FsVersion {
	public static String version = "9";

}
