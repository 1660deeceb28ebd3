/* Stand-in for the PBX host: creates a function, fills its inputs, runs it and reads its outputs. */
package de.vertico.starface.module.core.runtime.executables;

import de.vertico.starface.module.core.model.Function;
import de.vertico.starface.module.core.runtime.IAGIJavaExecutable;
import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.vertico.starface.module.core.runtime.annotations.InputVar;
import de.vertico.starface.module.core.runtime.annotations.OutputVar;

import java.lang.reflect.Field;
import java.util.Map;

import standin.Pbx;

public class FunctionExec {

	private final Function function;

	public FunctionExec(Function function) {
		if (function == null) {
			throw new IllegalArgumentException("No such function in the module");
		}
		this.function = function;
	}

	public void execute(RuntimeEnvironmentImpl context) throws Exception {
		Object instance = function.getImplementation().getDeclaredConstructor().newInstance();
		for (Field field : function.getImplementation().getFields()) {
			String value = context.getInputs().get(field.getName());
			if (field.isAnnotationPresent(InputVar.class) && value != null) {
				field.set(instance, convert(value, field.getType()));
			}
		}
		if (instance instanceof IAGIJavaExecutable) {
			((IAGIJavaExecutable) instance).execute(context);
		} else {
			((IBaseExecutable) instance).execute(context);
		}
		for (Field field : function.getImplementation().getFields()) {
			if (field.isAnnotationPresent(OutputVar.class)) {
				context.getOutputs().put(field.getName(), field.get(instance));
			}
		}
	}

	private static Object convert(String value, Class<?> type) throws Exception {
		if (type == int.class) {
			return Integer.valueOf(value);
		} else if (type == boolean.class) {
			return Boolean.valueOf(value);
		} else if (Map.class.isAssignableFrom(type)) {
			return Pbx.JSON.readValue(value, Map.class);
		}
		return value;
	}
}
