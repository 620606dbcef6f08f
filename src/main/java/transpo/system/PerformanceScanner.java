package transpo.system;

/** Mesure la durée des traitements et l'écrit au journal. */
public class PerformanceScanner {

	public static final int PROCESS = 0;

	public long startAbsoluteTime() {
		return System.currentTimeMillis();
	}

	public void endAbsoluteTime(int kind, String label, long start) {
		TimsLogger.info(label + " : " + (System.currentTimeMillis() - start) + " ms");
	}
}
