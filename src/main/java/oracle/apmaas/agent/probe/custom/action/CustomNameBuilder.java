/*
 * Builds an operation name for a probed method. With no pattern it uses the simple class name and
 * method name; otherwise it replaces the placeholders in the pattern with class, method and
 * parameter-type names. buildParamsString is called only when a parameter placeholder appears.
 */
package oracle.apmaas.agent.probe.custom.action;

import java.lang.reflect.Method;

public class CustomNameBuilder {

    // placeholders supported in operation name patterns
    static String VAR_class = "{class}";
    static String VAR_classFQN = "{classFQN}";
    static String VAR_method = "{method}";
    static String VAR_paramTypes = "{paramTypes}";
    static String VAR_paramTypesFQN = "{paramTypesFQN}";

    public static String buildOperationName(String opName, Class klass, Method method) {
        // A null pattern yields, for example, "Foo.bar" for method bar of class Foo.
        if (opName == null) {
            StringBuilder sb = new StringBuilder(50);
            sb.append(klass.getSimpleName()).append('.').append(method.getName());
            return sb.toString();
        }
        // A pattern without '{' cannot hold a placeholder, so it is returned unchanged.
        if (opName.contains("{")) {
            String tempStr = opName.replace(VAR_class, klass.getSimpleName());
            // {classFQN} is replaced only when {class} matched nothing, so a pattern holding both
            // keeps {classFQN} as literal text.
            opName = tempStr.equals(opName) ? opName.replace(VAR_classFQN, klass.getName()) : tempStr;
            opName = opName.replace(VAR_method, method.getName());
            // Only one parameter form is filled in; if both appear, {paramTypesFQN} stays literal.
            if (opName.contains(VAR_paramTypes))
                opName = opName.replace(VAR_paramTypes, buildParamsString(method, false));
            else if (opName.contains(VAR_paramTypesFQN))
                opName = opName.replace(VAR_paramTypesFQN, buildParamsString(method, true));
            return opName;
        }
        return opName;
    }

    private static String buildParamsString(Method method, boolean useFQN) {
        StringBuilder paramsSB = new StringBuilder();
        for (Class paramClass : method.getParameterTypes()) {
            if (paramsSB.length() > 0) {
                paramsSB.append(',');
            }
            // Parameters (String, int) give "String,int", or "java.lang.String,int" with useFQN; a
            // method with no parameters gives "".
            paramsSB.append(useFQN ? paramClass.getName() : paramClass.getSimpleName());
        }
        return paramsSB.toString();
    }
}
