/*
 * Drives the whole generation. It parses a RAML file and flattens its resources, nested ones
 * included, into actions. Actions become Operation models. Request and response POJOs are then
 * generated from each operation's metadata, and Velocity templates are merged into connector,
 * config-provider and functional-test sources. One VelocityContext is shared by every template
 * merge, and its OPERATION entry is overwritten before each test merge. A POJO failure caused by
 * an IOException or JAXBException is logged as a warning and the run continues; other failures
 * propagate to the caller.
 */
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.TreeTraverser;

import generator.JsonPojoGenerator;
import generator.XmlPojoGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.bind.JAXBException;

import model.Operation;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.plugin.Mojo;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.raml.model.Action;
import org.raml.model.Raml;
import org.raml.model.Resource;
import org.raml.parser.visitor.RamlDocumentBuilder;

import predicate.PropertyWrapperPredicate;

/**
 * Cradle to grave raml to connector creator
 */
public class Raml2Connector {
    /**
     * Keys under which values are put into the Velocity context; the templates read the model by
     * these names.
     */
    public static final String CONNECTOR_NAME = "connectorName";
    public static final String PACKAGE_NAME = "connectorBasePackage";
    public static final String OPERATIONS = "operations";
    public static final String OPERATION = "operation";
    public static final String BASE_PATH = "basePath";

    /**
     * Template names resolved through the classpath resource loader set up in applyTemplate, so
     * these .vm files must be on the plugin's classpath.
     */
    public static final String CONNECTOR_TEMPLATE_VM = "ConnectorTemplate.vm";
    public static final String REST_CLIENT_CONFIG_PROVIDER_VM = "RestClientConfigProvider.vm";
    public static final String FUNCTIONAL_TEST_CASE_VM = "FunctionalTestCase.vm";
    public static final String ABSTRACT_TEST_CASE_VM = "AbstractTestCases.vm";

    /**
     * Defines the resource tree by each resource's child-resource map, so a pre-order traversal
     * yields a resource followed by all resources nested under it.
     */
    private static final TreeTraverser<Resource> TRAVERSER = new TreeTraverser<Resource>() {
        @Override
        public Iterable<Resource> children(Resource root) {
            return root.getResources().values();
        }
    };
    /**
     * Only used here for its Maven log.
     */
    private final Mojo mojo;

    public Raml2Connector(Raml2ConnectorMojo mojo) {
        this.mojo = mojo;
    }

    /**
     * Runs the whole flow in order. POJOs are generated first so XML operations carry their main
     * class names into the templates. Example: name "Foo Bar" gives package
     * "org.mule.modules.foobar" and class "BaseFooBarConnector".
     */
    public void parseRamlAndMakeConnector(String connectorName, String ramlFileName) throws Exception {
        // parse the RAML file
        Raml raml = getRaml(ramlFileName);
        String baseUri = raml.getBaseUri();

        List<Operation> operations = buildOperationsModel(raml);

        // Only spaces are removed and case is kept, so the result serves both as the Velocity
        // connector name and, lower-cased, as the package suffix.
        String connectorBaseName = connectorName.replace(" ", "");
        String connectorClassName = connectorBaseName + "Connector";
        String connectorBasePackage = "org.mule.modules." + connectorBaseName.toLowerCase();

        // Relative path, so it resolves against the working directory Maven runs in; POJO sources
        // of every operation land under this root.
        File metaDataFolder = new File("target/generated-sources/raml2connector");
        metaDataFolder.mkdirs();

        //generate java classes from jsons
        for (Operation op : operations) {
            try {
                if (isInput(op)) {
                    // A null subtype is treated as JSON; any subtype other than json or xml
                    // generates no POJO.
                    if (op.getSubType() == null || op.getSubType().equals("json")) {
                        JsonPojoGenerator.generate(op.getMethodName() + "Request", metaDataFolder.getPath(),
                                connectorBasePackage, op.getInputMetaData());
                    } else if (op.getSubType().equals("xml")) {
                        // Only the XML path records a class name, which the templates can read
                        // from the operation.
                        op.setXmlMainInputClass(XmlPojoGenerator.generate(op.getMethodName() + "Request",
                                metaDataFolder.getPath(), connectorBasePackage, op.getInputMetaData()));
                    }
                }

                if (isOutput(op)) {
                    if (op.getSubType() == null || op.getSubType().equals("json")) {
                        JsonPojoGenerator.generate(op.getMethodName() + "Response", metaDataFolder.getPath(),
                                connectorBasePackage, op.getOutputMetaData());
                    } else if (op.getSubType().equals("xml")) {
                        op.setXmlMainOutputClass(XmlPojoGenerator.generate(op.getMethodName() + "Response",
                                metaDataFolder.getPath(), connectorBasePackage, op.getOutputMetaData()));
                    }
                }
            } catch (IOException | JAXBException e) {
                // Only the method name is logged, not the exception. A URISyntaxException from the
                // JSON generator is not in this catch and propagates out of the method.
                mojo.getLog().warn(String.format("Error while creating POJO file: %s", op.getMethodName()));
            }
        }

        // Create a velocity context to hold the model and configuration
        VelocityContext context = new VelocityContext();
        context.internalPut(CONNECTOR_NAME, connectorBaseName);
        context.internalPut(PACKAGE_NAME, connectorBasePackage);
        context.internalPut(OPERATIONS, operations);

        // BASE_PATH is set only for a non-blank base URI. Only the path part is kept, so a base
        // URI whose path is /v1 puts "/v1" into the context. A malformed URI throws here and ends
        // the run.
        if (StringUtils.isNotBlank(baseUri)) {
            URI uri = new URI(baseUri);
            context.internalPut(BASE_PATH, uri.getPath());
        }

        // apply the model, write the connectors
        applyTemplate(CONNECTOR_TEMPLATE_VM, "target/generated-sources/raml2connector/" +
                        connectorBasePackage.replace('.', File.separatorChar),
                "Base" + connectorClassName,
                ".java",
                context);

        // Written into the same package directory as the connector, and rewritten on every run.
        applyTemplate(REST_CLIENT_CONFIG_PROVIDER_VM,
                String.format("target/generated-sources/raml2connector/%s",
                        connectorBasePackage.replace('.', File.separatorChar)),
                "RestClientConfigProvider", ".java", context);

        // Hand-kept tests under src/test/java are only checked for existence; generated tests
        // always go to the target folder below.
        String existingTestFolder = String.format("src/test/java/%s/automation/functional",
                connectorBasePackage.replace('.', File.separatorChar));
        String createTestFolder =
                String.format("target/generated-test-sources/raml2connector/%s/automation/functional",
                        connectorBasePackage.replace('.', File.separatorChar));

        // The shared abstract test base is generated only when no AbstractTestCases.java exists in
        // the source test folder.
        if (!new File(existingTestFolder, "AbstractTestCases.java").exists()) {
            applyTemplate(ABSTRACT_TEST_CASE_VM,
                    createTestFolder,
                    "AbstractTestCases", ".java",
                    context);
        }

        for (Operation op : operations) {
            // The shared context is changed in place, so each merge sees its own operation, and
            // the last operation stays in the context after the loop.
            context.internalPut(OPERATION, op);
            // Existence is checked in src/test/java, not in the target folder, so generated test
            // files for missing classes are rewritten each run.
            File classFile = new File(existingTestFolder, op.getTestClassName() + ".java");
            if (!classFile.exists()) {
                applyTemplate(FUNCTIONAL_TEST_CASE_VM,
                        createTestFolder,
                        op.getTestClassName(), ".java",
                        context);
            }
        }
    }

    /**
     * Null or empty output metadata means the operation has no response POJO.
     */
    private boolean isOutput(Operation op) {
        return op.getOutputMetaData() != null && !op.getOutputMetaData().isEmpty();
    }

    private boolean isInput(Operation op) {
        return op.getInputMetaData() != null && !op.getInputMetaData().isEmpty();
    }

    /**
     * Two filters over the same action list. The first warns about actions whose own display name
     * and whose resource's display name both match isNull. The second keeps as operations only the
     * actions where both match notNull.
     */
    private List<Operation> buildOperationsModel(Raml raml) {
        List<Action> actions = getActions(raml);
        // Both wrapped checks must match: one on "displayName", one on "resource.displayName".
        Predicate<Action> displayNamePredicate = Predicates.and(
                new PropertyWrapperPredicate<Action>("displayName", Predicates.isNull()),
                new PropertyWrapperPredicate<Action>("resource.displayName", Predicates.isNull()));
        for (Action action : Iterables.filter(actions, displayNamePredicate)) {
            mojo.getLog().warn(String.format("Resource ignored because it doesn't have a displayName: %s",
                    action.getResource().getUri()));
        }
        displayNamePredicate = Predicates.and(
                new PropertyWrapperPredicate<Action>("displayName", Predicates.notNull()),
                new PropertyWrapperPredicate<Action>("resource.displayName", Predicates.notNull()));
        List<Operation> operations = new ArrayList<>();
        for (Action action : Iterables.filter(actions, displayNamePredicate)) {
            operations.add(new Operation(action));
        }
        return operations;
    }

    /**
     * @param ramlFileName file name for the RAML file
     * @return the Raml model for the given file
     */
    private Raml getRaml(String ramlFileName) {
        return new RamlDocumentBuilder().build(ramlFileName);
    }

    /**
     * Each top-level resource is expanded pre-order, so a parent precedes its children, and the
     * actions of every visited resource are concatenated. Guava's toList returns an immutable
     * list.
     */
    private List<Action> getActions(Raml raml) {
        Map<String, Resource> resources = raml.getResources();
        return FluentIterable
                .from(resources.values())
                .transformAndConcat(new Function<Resource, Iterable<Resource>>() {
                    @Nullable
                    @Override
                    public Iterable<Resource> apply(@Nullable Resource input) {
                        return TRAVERSER.preOrderTraversal(input);
                    }
                })
                .transformAndConcat(new Function<Resource, Iterable<Action>>() {
                    @Nullable
                    @Override
                    public Iterable<Action> apply(@Nullable Resource input) {
                        return input.getActions().values();
                    }
                }).toList();
    }

    /**
     * Generate the resources based on the supplied data
     *
     * @param templateVm the velocity template to fill
     * @param outputDirectory the base directory to deploy the completed template
     * @param outputFilename the file basename
     * @param extension file extension
     * @param context the aggregated variable context
     * @throws Exception
     */
    public void applyTemplate(final String templateVm, final String outputDirectory,
                              final String outputFilename, final String extension, VelocityContext context)
            throws Exception {

        // mkdirs creates the whole missing directory chain, as the package-path directories
        // usually don't exist yet.
        File directory = new File(outputDirectory);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // A fresh engine is built and initialised on each call, configured to load templates only
        // from the classpath.
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        ve.init();

        // The template is read as UTF-8
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(
                new File(outputDirectory + File.separator + outputFilename + extension),
                false))) {
            Template template = ve.getTemplate(templateVm, "UTF-8");
            mojo.getLog().info("Writing " + outputDirectory + File.separator + outputFilename + extension);
            template.merge(context, writer);
        }
    }

}
