/*
 * Matches response entries whose status code key begins with "2", such as "200" or "204", ignoring
 * the response.
 */
package predicate;

import com.google.common.base.Predicate;

import java.util.Map;

import javax.annotation.Nullable;

import org.raml.model.Response;

public class OkResponsePredicate implements Predicate<Map.Entry<String, Response>> {

    @Override
    public boolean apply(@Nullable final Map.Entry<String, Response> entry) {
        return entry.getKey().startsWith("2");
    }
}
