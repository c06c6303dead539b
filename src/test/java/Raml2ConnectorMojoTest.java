/*
 * Runs the connector goal once against test.raml and then checks the generated Java sources and
 * test scaffolds as plain text. The static setup creates an empty hand-written test file, sets the
 * mojo's private parameters by reflection, and swaps in a log that records warnings. It then
 * executes the goal. Each test method reads files that this single run leaves on disk, or reads
 * the shared warning list, so every test relies on the setup having completed first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.logging.SystemStreamLog;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the goal on src/test/resources/test.raml, from the working directory surefire gives it
 * under target/.
 */
public class Raml2ConnectorMojoTest {
    /**
     * Relative paths resolve against the current working directory. The testapi segment is where
     * the assertions expect output for the name "Test Api".
     */
    private static final String SOURCES = "target/generated-sources/raml2connector/org/mule/modules/testapi/";
    private static final String TESTS = "target/generated-test-sources/raml2connector/org/mule/modules/testapi/automation/functional/";
    /**
     * Static because the warning hook is installed in the static setup, while JUnit builds a fresh
     * instance for each test method that reads the list.
     */
    private static final List<String> WARNINGS = new ArrayList<>();

    @BeforeClass
    public static void runGoal() throws Exception {
        // The empty file stands in for a hand-written test at the scaffold's package path, so
        // scaffoldsSkipHandWrittenTests can expect no generated AddUserTestCase. mkdirs and
        // createNewFile leave existing directories and files as they are.
        File handWritten = new File("src/test/java/org/mule/modules/testapi/automation/functional/AddUserTestCase.java");
        handWritten.getParentFile().mkdirs();
        handWritten.createNewFile();

        Raml2ConnectorMojo mojo = new Raml2ConnectorMojo();
        // The raml path is relative to the working directory, not to the project root.
        setParameter(mojo, "raml", "../test-classes/test.raml");
        setParameter(mojo, "name", "Test Api");
        // Only warn is overridden, so the other levels still print through SystemStreamLog.
        mojo.setLog(new SystemStreamLog() {
            @Override
            public void warn(CharSequence content) {
                WARNINGS.add(content.toString());
            }
        });
        mojo.execute();
    }

    private static void setParameter(Raml2ConnectorMojo mojo, String name, String value) throws Exception {
        // getDeclaredField finds only fields declared on Raml2ConnectorMojo itself, and throws
        // NoSuchFieldException for a misspelled parameter.
        Field field = Raml2ConnectorMojo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    private static String read(String path) throws IOException {
        // A file the goal did not generate makes this throw, so the test errors rather than
        // failing an assertion.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void connectorHasOneMethodPerOperation() throws IOException {
        String connector = read(SOURCES + "BaseTestApiConnector.java");
        assertTrue(connector.contains("import org.mule.modules.testapi.pojo.adduserrequest.AddUserRequest;"));
        // The two spaces before "Integer limit" are expected verbatim: this parameter carries no
        // @Optional, unlike since.
        assertTrue(connector.contains("public org.mule.modules.testapi.pojo.getusersresponse.GetUsersResponse getUsers("
                + "@Optional Date since,  Integer limit, @Connection ConcurConnection connection) {"));
        assertTrue(connector.contains("public void addUser(@Connection ConcurConnection connection, @Content AddUserRequest entity) {"));
        // Both User types are fully qualified because the request and response classes share the
        // simple name User.
        assertTrue(connector.contains("public org.mule.modules.testapi.pojo.updateuserresponse.User updateUser(@Optional Boolean notify, "
                + "@Optional String userId, @Connection ConcurConnection connection, "
                + "@Content org.mule.modules.testapi.pojo.updateuserrequest.User entity) {"));
        assertTrue(connector.contains("public void getGroups(@Connection ConcurConnection connection) {"));
        // Splitting on the annotation gives one more piece than there are occurrences: 4
        // annotations yield 5 pieces, and 5 - 1 = 4. That count matches the four operations above,
        // so the /orphans action produced no method.
        assertEquals(4, connector.split("@DisplayName\\(").length - 1);
        assertTrue(read(SOURCES + "RestClientConfigProvider.java").contains("BASE_PATH = \"/api/v2\";"));
    }

    @Test
    public void actionWithoutDisplayNameIsWarnedAboutAndSkipped() {
        // Exactly one warning is expected over the whole run, and it names the /orphans resource.
        assertEquals(1, WARNINGS.size());
        assertTrue(WARNINGS.get(0).endsWith("/orphans"));
    }

    @Test
    public void scaffoldsSkipHandWrittenTests() throws IOException {
        assertTrue(read(TESTS + "AbstractTestCases.java").contains("protected TestApiConnector connector;"));
        assertTrue(new File(TESTS + "GetUsersTestCase.java").exists());
        assertTrue(new File(TESTS + "UpdateUserTestCase.java").exists());
        assertFalse(new File(TESTS + "AddUserTestCase.java").exists());
    }

    @Test
    public void jsonResponseClassKeepsAccessorPrefixes() throws IOException {
        String response = read(SOURCES + "pojo/getusersresponse/GetUsersResponse.java");
        assertTrue(response.contains("public Integer getId() {"));
        // The setter's parameter name ID differs from the field name and is checked exactly as
        // generated.
        assertTrue(response.contains("public void setId(Integer ID) {"));
        assertTrue(response.contains("private String email;"));
        assertTrue(response.contains("public String getGetUsersResponseName() {"));
    }

    @Test
    public void xsdGivesJaxbClassesPerOperation() {
        // One class per operation, in separate request and response packages, lets the same XSD
        // type name User exist twice without clashing.
        assertTrue(new File(SOURCES + "pojo/updateuserrequest/User.java").exists());
        assertTrue(new File(SOURCES + "pojo/updateuserresponse/User.java").exists());
    }
}
