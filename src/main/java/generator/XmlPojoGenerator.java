/*
 * Compiles an XML Schema string into JAXB classes with XJC and returns the fully qualified name of
 * the first mapped type. The caller stores that name as the operation's main class.
 */
package generator;

import com.sun.codemodel.JCodeModel;
import com.sun.tools.xjc.api.S2JJAXBModel;
import com.sun.tools.xjc.api.SchemaCompiler;
import com.sun.tools.xjc.api.XJC;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import javax.xml.bind.JAXBException;

import org.xml.sax.InputSource;

public class XmlPojoGenerator {
    public static String generate(String opName, String destDir, String basePackage, String content) throws IOException, JAXBException {
        // XJC parses from a system-id URI, so the schema text is written to a temp file first.
        Path tempFile = Files.createTempFile(null, null);

        try (BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile.toFile()))) {
            bw.write(content);
        }

        try {
            SchemaCompiler sc = XJC.createSchemaCompiler();
            sc.forcePackageName(basePackage + ".pojo." + opName.toLowerCase());
            InputSource is = new InputSource(tempFile.toUri().toString());
            sc.parseSchema(is);
            S2JJAXBModel model = sc.bind();

            // The code model is generated without an error listener and written under destDir.
            JCodeModel jCodeModel = model.generateCode(null, null);
            jCodeModel.build(new File(destDir));

            return new ArrayList<>(model.getMappings()).get(0).getType().getTypeClass().fullName();
        } finally {
            // The temp file is removed even if parsing, binding or building fails.
            Files.deleteIfExists(tempFile);
        }
    }
}
