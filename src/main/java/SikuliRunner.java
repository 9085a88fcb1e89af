/**
 * Runs SikuliX with -r and the given script, using the sikuli.run property for the executable and
 * inheriting its output; a non-zero exit throws.
 */
public class SikuliRunner {
	public static String Sikuli = System.getProperty("sikuli.run", "/Applications/SikuliX.app/run");
	public static void run(String fileArgs) throws Exception{
		ProcessBuilder automate = new ProcessBuilder(Sikuli,"-r",fileArgs);
		automate.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		if (automate.start().waitFor() != 0){
			throw new Exception("automate fail");
		}
	}
}
