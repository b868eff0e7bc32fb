import java.io.File;
import java.util.Collections;

/**
 * Build step: rewrites a library built on the old support library to the androidx classes
 * with jetifier-processor. Usage: java -cp <jetifier class path> build/Jetify.java <in> <out>
 */
public class Jetify {
	public static void main(String[] args) throws Exception {
		Class<?> parserClass = Class.forName("com.android.tools.build.jetifier.core.config.ConfigParser");
		Object config = parserClass.getMethod("loadDefaultConfig").invoke(parserClass.getField("INSTANCE").get(null));
		Class<?> processorClass = Class.forName("com.android.tools.build.jetifier.processor.Processor");
		Object companion = processorClass.getField("Companion").get(null);
		Object processor = null;
		for (java.lang.reflect.Method m : companion.getClass().getMethods()) {
			// createProcessor3$default: every argument after the config keeps its default value
			if (m.getName().equals("createProcessor3$default")) {
				processor = m.invoke(null, companion, config, false, false, false, false, false, null, 0x7e, null);
			}
		}
		Class<?> mappingClass = Class.forName("com.android.tools.build.jetifier.processor.FileMapping");
		Object files = Collections.singleton(mappingClass.getConstructor(File.class, File.class)
				.newInstance(new File(args[0]), new File(args[1])));
		for (java.lang.reflect.Method m : processorClass.getMethods()) {
			if (m.getName().equals("transform2$default")) {
				m.invoke(null, processor, files, false, false, 6, null);
			}
		}
	}
}
