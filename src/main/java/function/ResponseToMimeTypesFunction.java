/*
 * Guava function mapping a RAML response to the MIME types of its body, taken as the values of its
 * body map.
 */
package function;

import com.google.common.base.Function;

import java.util.Collection;

import javax.annotation.Nullable;

import org.raml.model.MimeType;
import org.raml.model.Response;

public class ResponseToMimeTypesFunction implements Function<Response, Collection<MimeType>> {
        @Nullable
        @Override
        public Collection<MimeType> apply(@Nullable Response response) {
            return response.getBody().values();
        }
}
