/*
 * Maven goal, bound to generate-sources by default, that reads the raml and name parameters and
 * hands them to Raml2Connector. Any failure is wrapped in MojoExecutionException so the build
 * stops.
 */
import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * Goal which generates a connector from a RAML file.
 */
@Mojo( name = "raml2connector", defaultPhase = LifecyclePhase.GENERATE_SOURCES )
public class Raml2ConnectorMojo
        extends AbstractMojo {
    /**
     * Built during field initialisation, passing this mojo so the generator can log through it.
     */
    private Raml2Connector parser = new Raml2Connector(this);

    @Parameter( property = "raml")
    private String raml;

    @Parameter( property = "name")
    private String name;

    public void execute() throws MojoExecutionException {
        getLog().info("RAML file: " + new File(raml).toString());
        try {
            parser.parseRamlAndMakeConnector(name, raml);
        } catch (Exception e) {
            // Every exception from the generation flow, checked or not, is reported to Maven as an
            // execution failure.
            throw new MojoExecutionException("Failed to build connector", e);
        }
    }
}
