/*
 * Turns a named RAML parameter into a fixed description of a generated argument: the map key
 * becomes its name, the RAML type becomes a Java type name, and required flag and description are
 * copied. ParameterTransformFunction adapts this to Guava transforms over map entries, which is
 * how Operation builds its query and URI parameter lists.
 */
package model;

import com.google.common.base.Function;

import java.util.Map;

import javax.annotation.Nullable;

import org.raml.model.ParamType;
import org.raml.model.parameter.AbstractParam;

public class Parameter {
    private final String type;
    private final String name;
    private final boolean required;
    private final String description;

    public final static class ParameterTransformFunction implements Function<Map.Entry<String, ? extends AbstractParam>, Parameter> {
        @Nullable
        @Override
        public Parameter apply(@Nullable Map.Entry<String, ? extends AbstractParam> entry) {
            return new Parameter(entry.getKey(), entry.getValue());
        }
    }

    public Parameter(String name, AbstractParam param) {
        this.type = mapType(param.getType());
        this.name = name;
        this.required = param.isRequired();
        this.description = param.getDescription();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * Covers six RAML types; any other value throws IllegalArgumentException, and a null type
     * throws NullPointerException from the switch, failing the caller's construction.
     */
    String mapType(ParamType type) {
        switch (type) {
            case INTEGER:
                return "Integer";
            case BOOLEAN:
                return "Boolean";
            case NUMBER:
                return "BigDecimal";
            case DATE:
                return "Date";
            case FILE:
                return "File";
            case STRING:
                return "String";
            default:
                throw new IllegalArgumentException("Invalid type value: " + type);
        }
    }
}
