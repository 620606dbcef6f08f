package transpo.system;

/**
 * Journal de l'application : une ligne par message, précédée de son niveau. debug et verbose
 * n'écrivent que lorsque Transport.debug est au-dessus de 0.
 */
public class TimsLogger {

	public static void debug(String message) {
		if (Transport.debug > 0) {
			log("DEBUG", message);
		}
	}

	public static void verbose(String message) {
		if (Transport.debug > 0) {
			log("VERBOSE", message);
		}
	}

	public static void verbose(String where, String message) {
		verbose(where + " " + message);
	}

	public static void info(String message) {
		log("INFO", message);
	}

	public static void warn(String message) {
		log("WARN", message);
	}

	private static void log(String level, String message) {
		System.out.println(level + " " + message);
	}
}
