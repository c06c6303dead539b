/*
 * Checks the predicates used to filter RAML model objects, all applied to GET /users from
 * test.raml. The response predicates take status-code-to-Response map entries.
 * PropertyWrapperPredicate follows a dot-separated property path from an action and hands the
 * final value to an inner predicate.
 */
package predicate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import exception.InvalidPropertyException;

import java.util.Map;

import org.junit.Test;
import org.raml.model.Action;
import org.raml.model.ActionType;
import org.raml.model.Response;
import org.raml.parser.visitor.RamlDocumentBuilder;

public class PredicatesTest {
    private final Action getUsers = new RamlDocumentBuilder().build("test.raml").getResource("/users").getAction(ActionType.GET);

    @Test
    public void responsePredicatesKeepOkResponsesWithBody() {
        // getOnlyElement throws unless GET /users declares exactly one response.
        Map.Entry<String, Response> okWithBody = Iterables.getOnlyElement(getUsers.getResponses().entrySet());
        assertTrue(new OkResponsePredicate().apply(okWithBody));
        assertTrue(new HasBodyPredicate().apply(okWithBody));
        assertFalse(new OkResponsePredicate().apply(Maps.immutableEntry("404", new Response())));
        // Status 200 alone is not enough; an empty Response is rejected for lacking a body.
        assertFalse(new HasBodyPredicate().apply(Maps.immutableEntry("200", new Response())));
    }

    @Test
    public void propertyPathIsFollowedUpToANullLink() {
        // The space after the dot still resolves, so path segments tolerate surrounding
        // whitespace.
        assertTrue(new PropertyWrapperPredicate<Action>("resource. displayName", Predicates.<Object>equalTo("Users"))
                .apply(getUsers));
        // /users is top-level, so parentResource is null; evaluation hands null to the inner
        // predicate instead of throwing.
        assertTrue(new PropertyWrapperPredicate<Action>("resource.parentResource.displayName", Predicates.isNull())
                .apply(getUsers));
    }

    @Test(expected = InvalidPropertyException.class)
    public void unknownPropertyIsRefused() {
        // A segment the object lacks raises InvalidPropertyException rather than yielding null.
        new PropertyWrapperPredicate<Action>("resource.unknown", Predicates.alwaysTrue()).apply(getUsers);
    }
}
