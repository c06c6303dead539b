/*
 * Matches RAML response map entries whose response declares a body, whatever the status code key.
 */
package predicate;

import com.google.common.base.Predicate;

import java.util.Map;

import javax.annotation.Nullable;

import org.raml.model.Response;

public class HasBodyPredicate implements Predicate<Map.Entry<String, Response>> {

    @Override
    public boolean apply(@Nullable final Map.Entry<String, Response> entry) {
        return entry.getValue().hasBody();
    }
}
