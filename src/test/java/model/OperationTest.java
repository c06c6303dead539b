/*
 * Builds Operation objects from actions in test.raml and checks the names, response subtype, void
 * status and argument list they derive. It also checks how Parameter maps RAML parameter types to
 * Java type names. The expected argument string fixes the order: query parameters, then URI
 * parameters, then the connection, then the body entity.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.raml.model.ActionType;
import org.raml.model.ParamType;
import org.raml.model.Raml;
import org.raml.model.parameter.QueryParameter;
import org.raml.parser.visitor.RamlDocumentBuilder;

public class OperationTest {
    /**
     * JUnit creates a new instance per test, so the document is parsed again for every test
     * method.
     */
    private final Raml raml = new RamlDocumentBuilder().build("test.raml");

    private Operation operation(String uri, ActionType type) {
        return new Operation(raml.getResource(uri).getAction(type));
    }

    /**
     * Wraps a bare query parameter of the given type just to read the Java type name Parameter
     * reports; the name "value" plays no part.
     */
    private static String javaType(ParamType type) {
        QueryParameter parameter = new QueryParameter();
        parameter.setType(type);
        return new Parameter("value", parameter).getType();
    }

    @Test
    public void namesAndResponseComeFromTheAction() {
        Operation getUsers = operation("/users", ActionType.GET);
        assertEquals("getUsers", getUsers.getMethodName());
        assertEquals("GetUsersTestCase", getUsers.getTestClassName());
        assertEquals("json", getUsers.getSubType());
        assertFalse(getUsers.isVoid());
        assertTrue(operation("/users", ActionType.POST).isVoid());
    }

    @Test
    public void argumentsListQueryThenUriParametersThenEntityByResponseSubtype() {
        Operation update = operation("/users/{userId}", ActionType.PUT);
        // The XML input class must be set before getArguments, because it becomes the type of the
        // PUT's @Content entity; the POST, which is never given one, gets AddUserRequest.
        update.setXmlMainInputClass("pojo.User");
        assertEquals("@Optional Boolean notify, @Optional String userId, @Connection ConcurConnection connection, "
                + "@Content pojo.User entity", update.getArguments());
        assertEquals("@Connection ConcurConnection connection, @Content AddUserRequest entity",
                operation("/users", ActionType.POST).getArguments());
    }

    @Test
    public void parameterTypesMapToJavaTypes() {
        assertEquals("String", javaType(ParamType.STRING));
        assertEquals("BigDecimal", javaType(ParamType.NUMBER));
        assertEquals("Integer", javaType(ParamType.INTEGER));
        assertEquals("Date", javaType(ParamType.DATE));
        assertEquals("File", javaType(ParamType.FILE));
        assertEquals("Boolean", javaType(ParamType.BOOLEAN));
    }

    /**
     * A parameter with no type makes Parameter throw NullPointerException.
     */
    @Test(expected = NullPointerException.class)
    public void parameterWithoutTypeIsRefused() {
        javaType(null);
    }
}
