/*
 * Generates Java classes from a JSON schema with jsonschema2pojo, then renames fields and
 * accessors of the generated classes before writing the sources. Field names not starting
 * lower-case and without underscores are lower-cased or uncapitalised. A field named "Name" and
 * its getter and setter get the class name folded in. All generation shares one static config.
 */
package generator;

import com.sun.codemodel.JCodeModel;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JFieldVar;
import com.sun.codemodel.JMethod;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.jsonschema2pojo.DefaultGenerationConfig;
import org.jsonschema2pojo.GenerationConfig;
import org.jsonschema2pojo.Jackson2Annotator;
import org.jsonschema2pojo.SchemaGenerator;
import org.jsonschema2pojo.SchemaMapper;
import org.jsonschema2pojo.SchemaStore;
import org.jsonschema2pojo.rules.RuleFactory;

/**
 * Handle the generation of POJOs from JSONSchema
 */
public class JsonPojoGenerator {
    /**
     * Shared by every call: builders are generated, the target is Java 1.7, and hashCode/equals
     * are left out.
     */
    private static GenerationConfig config =
            new DefaultGenerationConfig() {
                @Override
                public boolean isGenerateBuilders() {
                    return true;
                }

                @Override
                public String getTargetVersion() {
                    return "1.7";
                }

                @Override
                public boolean isIncludeHashcodeAndEquals() {
                    return false;
                }

            };

    public static void generate(String opName, String destDir, String basePackage, String content)
            throws IOException, URISyntaxException {

        SchemaMapper mapper = new SchemaMapper(new RuleFactory(config,
                new Jackson2Annotator(),
                new SchemaStore()),
                new SchemaGenerator());

        JCodeModel codeModel = new JCodeModel();

        // The content argument is used as a file path whose URL is the schema source. Each
        // operation gets its own package, for example base package org.mule.modules.foobar and
        // name getItemRequest give org.mule.modules.foobar.pojo.getitemrequest.
        mapper.generate(codeModel, opName, basePackage + ".pojo." + opName.toLowerCase(),
                new File(content).toURI().toURL());

        // Only classes in the first package returned by the model are renamed; the build below
        // still writes every package.
        if (codeModel.packages().hasNext()) {
            Iterator<JDefinedClass> classes = codeModel.packages().next().classes();

            while (classes.hasNext()) {

                JDefinedClass jClass = classes.next();
                Map<String, JFieldVar> fields = new HashMap<>();
                // A copy keyed by the original schema property names, so later lookups by those
                // names still work after renaming.
                fields.putAll(jClass.fields());
                String className = jClass.name();
                Map<String, JFieldVar> fieldVarMap = new HashMap<>();
                List<String> keys = new ArrayList<>();
                for (Map.Entry<String, JFieldVar> entry : fields.entrySet()) {
                    JFieldVar updatedVar = entry.getValue();
                    String key = entry.getKey();
                    // Keys starting with a lower-case letter or containing an underscore are left
                    // as they are. An all-upper key such as URL becomes url, and a key such as
                    // FooBar becomes fooBar.
                    if (!Character.isLowerCase(key.charAt(0))) {
                        if (!key.contains("_")) {
                            if (StringUtils.isAllUpperCase(key)) {
                                // name() renames the field object in place, so the map entry now
                                // holds a field whose name differs from its key.
                                updatedVar.name(com.sun.tools.javac.util.StringUtils.toLowerCase(key));
                            } else {
                                updatedVar.name(WordUtils.uncapitalize(key));
                            }
                            keys.add(key);
                            fieldVarMap.put(key, updatedVar);
                        }
                    }
                }
                // Puts each renamed field back under its original key in the copy.
                for (int i = 0; i < fieldVarMap.size(); i++) {
                    String currentKey = keys.get(i);
                    JFieldVar fieldVar = fieldVarMap.get(currentKey);
                    fields.replace(currentKey, fieldVar);
                }

                // For class Item, a field "Name" is renamed again to "itemName", and the
                // getName/setName checks below produce getItemName/setItemName.
                if (fields.keySet().contains("Name")) {
                    fields.get("Name").name(WordUtils.uncapitalize(className) + "Name");
                }

                for (JMethod method : jClass.methods()) {
                    // Accessors whose suffix is all upper-case take the new field name. A getter
                    // getID whose field was renamed to id becomes getId.
                    if (ArrayUtils.contains(new String[]{"get", "set"}, method.name().substring(0, 3))
                            && StringUtils.isAllUpperCase(method.name().substring(3))) {
                        method.name(method.name().substring(0, 3) + WordUtils.capitalize(fields.get(method.name().substring(3)).name()));
                    }
                    if (method.name().equals("getName")) {
                        method.name("get" + className + "Name");
                    }
                    if (method.name().equals("setName")) {
                        method.name("set" + className + "Name");
                    }
                }

            }
        }
        // Writes all generated sources, packages as directories, under destDir.
        codeModel.build(new File(destDir));
    }
}
