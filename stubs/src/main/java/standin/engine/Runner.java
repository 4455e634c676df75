// Stand-in for the engine's part in a run: it runs one action, as the engine does.
package standin.engine;

import com.semarchy.xdi.engine.common.exceptions.EngineExceptionI;
import com.zenriza.engine.action.common.ActionCodeTypeI;
import com.zenriza.engine.actionCodes.utils.Constant;
import com.zenriza.engine.core.EngineContext;
import com.zenriza.engine.core.IScriptingEngineProvider.IScriptingEngineWrapper;
import com.zenriza.engine.core.RuntimeContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptException;

/**
 * Runs one action:
 * {@code Runner <actionClass> NAME=VALUE... [--text FILE] [--script FILE]}.
 * It creates the action by class name, binds the parameters and the action text read from the
 * --text file (UTF-8), sets the temporary folder variable to the system's temporary folder, and runs
 * prepareSimpleExecuteCode, executeSimpleCode and finalizeExecuteCode, the last also after a failure.
 * It prints every published variable as NAME=value; on failure it prints the exception with its
 * causes and exits 1. --script evaluates a JavaScript file, after a successful run, in the scripting
 * engine named by the SCRIPTING_ENGINE_NAME parameter, and prints the result unless it is null.
 */
public class Runner {

	/**
	 * One engine context for every action run in this JVM, so that scripting engines outlive the
	 * action that created them.
	 */
	private static final EngineContext ENGINE_CONTEXT = new EngineContext();

	/**
	 * Exits 0 after a successful run, 1 after a failure, 2 on wrong arguments.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			usage();
		}
		Map<String, String> parameters = new LinkedHashMap<>();
		String textFile = null;
		String scriptFile = null;
		for (int i = 1; i < args.length; i++) {
			String arg = args[i];
			if (arg.equals("--text") && i + 1 < args.length) {
				textFile = args[++i];
			} else if (arg.equals("--script") && i + 1 < args.length) {
				scriptFile = args[++i];
			} else if (arg.indexOf('=') > 0) {
				parameters.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			} else {
				usage();
			}
		}
		ActionCodeTypeI action = null;
		try {
			String text = textFile == null ? null : Files.readString(Paths.get(textFile), StandardCharsets.UTF_8);
			action = newAction(args[0]);
			run(action, parameters, text);
		} catch (EngineExceptionI | IOException | RuntimeException e) {
			printVariables(action);
			fail(e);
		}
		printVariables(action);
		if (scriptFile != null) {
			try {
				Object result = eval(parameters.get("SCRIPTING_ENGINE_NAME"),
						Files.readString(Paths.get(scriptFile), StandardCharsets.UTF_8));
				if (result != null) {
					System.out.println(result);
				}
			} catch (EngineExceptionI | IOException | RuntimeException e) {
				fail(e);
			}
		}
		// Threads that the action left running do not keep the process alive.
		System.exit(0);
	}

	private static void usage() {
		System.err.println("usage: Runner <actionClass> NAME=VALUE... [--text FILE] [--script FILE]");
		System.exit(2);
	}

	/**
	 * Creates the action of that class by its no-argument constructor and runs it; see
	 * run(ActionCodeTypeI, Map, String).
	 */
	public static Map<String, Object> run(String actionClass, Map<String, String> parameters, String actionText)
			throws EngineExceptionI {
		return run(newAction(actionClass), parameters, actionText);
	}

	/**
	 * Binds the parameters and the action text (which may be null), runs the lifecycle and gives the
	 * published variables. finalizeExecuteCode runs also after a failure of prepare or execute; its
	 * own failure then goes into the suppressed exceptions of the first one.
	 */
	public static Map<String, Object> run(ActionCodeTypeI action, Map<String, String> parameters, String actionText)
			throws EngineExceptionI {
		RuntimeContext runtimeContext = new RuntimeContext();
		runtimeContext.setVariable(RuntimeContext.VAR_PREFIXE + Constant.VAR_CORE_TEMPORARY_FOLDER,
				System.getProperty("java.io.tmpdir"));
		action.bind(parameters, actionText, runtimeContext, ENGINE_CONTEXT);
		try {
			action.prepareSimpleExecuteCode();
			action.executeSimpleCode();
		} catch (EngineExceptionI | RuntimeException e) {
			try {
				action.finalizeExecuteCode();
			} catch (EngineExceptionI | RuntimeException f) {
				e.addSuppressed(f);
			}
			throw e;
		}
		action.finalizeExecuteCode();
		return action.getPublishedVariables();
	}

	/**
	 * Evaluates a script in the scripting engine that an action created under that name.
	 */
	public static Object eval(String engineName, String script) throws EngineExceptionI {
		IScriptingEngineWrapper engine = ENGINE_CONTEXT.getScriptingProvider().getScriptingEngine(engineName);
		if (engine == null) {
			throw new EngineExceptionI("No scripting engine is named " + engineName + ".");
		}
		try {
			return engine.eval(script);
		} catch (ScriptException e) {
			throw new EngineExceptionI(e);
		}
	}

	private static ActionCodeTypeI newAction(String actionClass) throws EngineExceptionI {
		try {
			return (ActionCodeTypeI) Class.forName(actionClass).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new EngineExceptionI("The action " + actionClass + " cannot be created.", e);
		}
	}

	private static void printVariables(ActionCodeTypeI action) {
		if (action != null) {
			action.getPublishedVariables().forEach((name, value) -> System.out.println(name + "=" + value));
		}
	}

	/**
	 * Prints the message, then each cause unless it only repeats the text above it, then what
	 * failed afterwards, and exits 1.
	 */
	private static void fail(Exception e) {
		String above = e instanceof EngineExceptionI ? e.getMessage() : e.toString();
		System.err.println(above);
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			if (!cause.toString().equals(above)) {
				System.err.println("caused by: " + cause);
			}
			above = cause.toString();
		}
		for (Throwable suppressed : e.getSuppressed()) {
			System.err.println("then: " + suppressed);
		}
		System.exit(1);
	}
}
