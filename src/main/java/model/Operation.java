/*
 * Builds, from one RAML action, a fixed description used for code generation: derived names
 * (method, test class, request and response classes), HTTP method, URI, parameters, a single
 * response media type, input and output schema text, and flags for a request body and a void
 * result. The constructor fills fields in an order that matters: methodName must exist before
 * testClassName, and mediaType before subType, because getSubType reads the mediaType field. Query
 * and URI parameters pass through Parameter.ParameterTransformFunction and are joined into
 * parameters, query first. Only xmlMainInputClass and xmlMainOutputClass change after
 * construction, through their setters, and getArguments reads the input one for xml subtypes.
 */
package model;

import com.google.common.base.CaseFormat;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import function.ResponseToMimeTypesFunction;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.raml.model.Action;
import org.raml.model.MimeType;
import org.raml.model.Resource;
import org.raml.model.Response;

import predicate.HasBodyPredicate;
import predicate.OkResponsePredicate;

public class Operation {
    private final String friendlyName;
    private final String description;
    private final Iterable<Parameter> parameters;
    private final String methodName;
    private final String testClassName;
    private final List<Parameter> uriParameters;
    private final List<Parameter> queryParameters;
    private final String httpMethod;
    private final String uri;
    private final MediaType mediaType;
    private final String inputMetaData;
    private final String outputMetaData;
    private final boolean voidFlag;
    private final boolean entity;
    private final String subType;
    
    private String xmlMainInputClass;
    private String xmlMainOutputClass;
    
    private static final String ANSI_RED = "\u001B[31m";
    private static final String ANSI_YELLOW = "\u001B[33m";
    private static final String ANSI_RESET = "\u001B[0m";
    
    /**
     * Matches response entries whose status key starts with "2" and that carry a body;
     * buildOutputMetadata and isVoid share it, so both judge the same responses.
     */
    private Predicate<Map.Entry<String, Response>> okAndBodyPredicate = Predicates.and(new OkResponsePredicate(), new HasBodyPredicate());

    /**
     * Generates the model for a RAML action
     *
     * @param action the RAML action
     */
    public Operation(Action action) {
        // Falls back to the resource's display name when the action has none; the same fallback
        // drives buildMethodName, so a null here makes buildMethodName throw.
        this.friendlyName = ObjectUtils.firstNonNull(action.getDisplayName(), action.getResource().getDisplayName());
        // Uses the same action-then-resource fallback as the display name, so either may stay
        // null.
        this.description = ObjectUtils.firstNonNull(action.getDescription(), action.getResource().getDescription());
        // Throws IllegalArgumentException when neither the action nor its resource has a display
        // name, so construction fails before any later field is set.
        this.methodName = buildMethodName(action);
        // For example, methodName "getUserInfo" gives "GetUserInfoTestCase".
        this.testClassName = StringUtils.capitalize(methodName) + "TestCase";
        this.httpMethod = action.getType().toString();
        this.uriParameters = buildUriParams(action);
        this.queryParameters = buildQueryParams(action);
        this.uri = action.getResource().getUri();
        this.mediaType = buildMediaType(action);
        // Must run after mediaType is assigned, since getSubType reads that field; for
        // "application/json" it yields "json", and with no response body it yields null.
        this.subType = getSubType();
        this.inputMetaData = buildInputMetadata(action);
        this.outputMetaData = buildOutputMetadata(action);
        this.entity = isEntity(action);
        this.voidFlag = isVoid(action);
        // Query parameters come before URI parameters here, and this order is the order
        // getArguments emits them in.
        parameters = FluentIterable.from(Iterables.concat(queryParameters, uriParameters)).toList();
    }

    /**
     * True for any non-null body map, even an empty one.
     */
    private boolean isEntity(Action action) {        
        return action.getBody() != null;
    }
    
    public boolean isEntity() {
        return this.entity;
    }

    /**
     * Built from methodName, for example "getUserInfo" gives "GetUserInfoRequest"; capitalize
     * never returns null for a non-null name.
     */
    public String getInputClassName() {
        return StringUtils.capitalize(methodName) + "Request";
    }
    
    public String getOutputClassName() {
        return StringUtils.capitalize(methodName) + "Response";
    }

    private List<Parameter> buildQueryParams(Action action) {
        // Each entry's map key becomes the Parameter name; a parameter whose type has no Java
        // mapping makes the constructor throw.
        return Lists.newArrayList(Iterables.transform(action.getQueryParameters().entrySet(), new Parameter.ParameterTransformFunction()));
    }

    private List<Parameter> buildUriParams(Action action) {
        // Reads the resource's resolved URI parameters, not parameters declared on the action.
        return Lists.newArrayList(Iterables.transform(action.getResource().getResolvedUriParameters().entrySet(), new Parameter.ParameterTransformFunction()));
    }

    /**
     * Build the action's method name.
     *
     * @param action the action
     * @return the action method name
     */
    private String buildMethodName(Action action) {
        Resource res = action.getResource();
        String raw = ObjectUtils.firstNonNull(action.getDisplayName(), action.getResource().getDisplayName());

        if (raw == null) {
            throw new IllegalArgumentException(String.format("Resource '%s' doesn't have a displayName", res.getUri()));
        } else {
            if (raw.contains(" ")) {
                raw = raw.replace(" ", "_");
            }
            // Trace: "Get user info" becomes "Get_user_info", then "GET_USER_INFO", which converts
            // to "getUserInfo"; uppercasing first lets mixed-case names fit the UPPER_UNDERSCORE
            // format.
            raw = raw.toUpperCase();
            return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.LOWER_CAMEL, raw);
        }
    }

    /**
     * Build the action's media type.
     *
     * @param action the action
     * @return the action media type
     */
    private MediaType buildMediaType(Action action) {
        Set<String> mediaTypes = new LinkedHashSet<>();
        // Looks at every response with a body, not only 2xx ones, and keeps first-seen order of
        // the body content-type keys.
        for (Response response : Maps.filterEntries(action.getResponses(), new HasBodyPredicate())
                .values()) {
            mediaTypes.addAll(response.getBody().keySet());
        }
        // No response has a body, so the media type and subType stay null.
        if (mediaTypes.isEmpty()) {
            return null;
        }
        // Two responses declaring the same type count once.
        if (mediaTypes.size() != 1) {
            throw new IllegalArgumentException("Action '" + action.getDisplayName() + "' contains multiple MediaTypes in response: " + mediaTypes);
        }
        return MediaType.valueOf(Iterables.getFirst(mediaTypes, null));
    }

    private String buildInputMetadata(Action action) {
        Map<String, MimeType> bodies = action.getBody();
        if (bodies != null) {
            // Passes all request body types, but getSchema only uses the first in map order.
            return getSchema(action, Lists.newArrayList(bodies.values()));
        }
        return null;
    }

    private String buildOutputMetadata(Action action) {
        List<MimeType> mediaTypes = new ArrayList<>();
        // Only successful (2xx) responses with a body feed the output schema.
        for (Response response : Maps.filterEntries(action.getResponses(), okAndBodyPredicate).values()) {
            mediaTypes.addAll(response.getBody().values());
        }
        return getSchema(action, mediaTypes);
    }

    /**
     * Returns the schema of the first mime type only: raw schema text for XML, the compiled
     * schema's string form for JSON, and null for an empty list, a missing schema or any other
     * type, warning on standard output for more than one type or an unsupported type.
     */
    private String getSchema(Action action, List<MimeType> mediaTypes) {
        if (mediaTypes != null && !mediaTypes.isEmpty()) {
            if (mediaTypes.size() > 1) {
                System.out.println(String.format("%s Operation %s contains more than one media type. Found: %d media types. Will use the first one %s", ANSI_RED, action.getDisplayName(),mediaTypes.size(), ANSI_RESET));
            }
            
            // The type is compared as an exact string, so a value with parameters or another
            // spelling goes to the unsupported branch.
            if (mediaTypes.get(0).getType().equals("application/xml")) {
                if (mediaTypes.get(0).getSchema() != null) {
                    return mediaTypes.get(0).getSchema();
                }
            } else if (mediaTypes.get(0).getType().equals("application/json")) {
                if (mediaTypes.get(0).getCompiledSchema() != null) {
                    return mediaTypes.get(0).getCompiledSchema().toString();
                } 
            } else {
                System.out.println(String.format("%s Media type %s cannot be parsed for operation %s %s", ANSI_YELLOW, mediaTypes.get(0).getType(), action.getDisplayName(), ANSI_RESET));
            } 
        }
        return null;
    }
    
    private boolean isVoid(Action action) {
        FluentIterable<MimeType> mediaTypes = FluentIterable
                .from(Maps.filterEntries(action.getResponses(), okAndBodyPredicate).values())
                .transformAndConcat(new ResponseToMimeTypesFunction());
        // Void when no 2xx response has a body, or the first such body has no raw schema; this
        // checks getSchema even for JSON bodies. orNull cannot return null here because the
        // iterable is not empty.
        return mediaTypes.isEmpty() || mediaTypes.first().orNull().getSchema() == null;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getMethodName() {
        return methodName;
    }

    public List<Parameter> getQueryParameters() {
        return queryParameters;
    }

    public List<Parameter> getUriParameters() {
        return uriParameters;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getUri() {
        return uri;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getTestClassName() {
        return testClassName;
    }

    public String getInputMetaData() {
        return inputMetaData;
    }

    public String getOutputMetaData() {
        return outputMetaData;
    }

    public Iterable<Parameter> getParameters() {
        return parameters;
    }
    
    /**
     * Builds the comma-separated argument declarations: query parameters, URI parameters, the
     * connection argument, then the request entity when the action has a body.
     */
    public String getArguments() {                
        List<String> arguments = new ArrayList<String>();
                
        for (Parameter parameter : parameters) {          
            StringBuilder sb = new StringBuilder();
            // Required parameters get an empty annotation, so their text starts with a space, e.g.
            // " String id"; an optional one gives "@Optional String id".
            sb.append(parameter.isRequired() ? "" : "@Optional");
            sb.append(" ");
            sb.append(parameter.getType()); 
            sb.append(" ");               
            sb.append(parameter.getName());          
            arguments.add(sb.toString());
        } 
        
        arguments.add("@Connection ConcurConnection connection");
                       
        // The entity's type follows the response subtype, not the request body type: none or
        // "json" uses the request class name, "xml" uses xmlMainInputClass, which is null unless
        // set; any other subtype adds no type name.
        if (isEntity()) {
            StringBuilder sb = new StringBuilder();
            sb.append("@Content ");                                
            
            if (this.subType == null ) {
                if (this.getInputClassName() == null) {
                    sb.append(this.getXmlMainInputClass());
                } else {
                    sb.append(this.getInputClassName());
                }
            } else if (this.subType.equals("json")) {
                sb.append(this.getInputClassName());
            } else if (this.subType.equals("xml")) {
                sb.append(this.getXmlMainInputClass());
            }
            
            sb.append(" entity");                                                       
            arguments.add(sb.toString());
        }                     
        
        // Example: one optional String query parameter "q" on an action without body gives
        // "@Optional String q" followed by ", " and the connection argument.
        return Joiner.on(", ").join(arguments);
    }
    
    public boolean isVoid() {
        return voidFlag;
    }
    
    /**
     * Reads the stored response media type, so it is null whenever buildMediaType found no body.
     */
    public String getSubType() {
        if (mediaType != null) {
            return this.mediaType.getSubtype();
        }          
        return null;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    /**
     * Null until setXmlMainInputClass is called.
     */
    public String getXmlMainInputClass() {
        return this.xmlMainInputClass;
    }
    
    public void setXmlMainInputClass(String xmlMainInputClass) {
        this.xmlMainInputClass = xmlMainInputClass;
    }
    
    public String getXmlMainOutputClass() {
        return this.xmlMainOutputClass;
    }
    
    public void setXmlMainOutputClass(String xmlMainOutputClass) {
        this.xmlMainOutputClass = xmlMainOutputClass;
    }
}
