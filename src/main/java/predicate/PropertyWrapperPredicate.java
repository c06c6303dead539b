/*
 * Tests a wrapped predicate against a value reached by walking a dotted property path from the
 * item, reading each step through bean getters with Commons BeanUtils. The path is split once in
 * the constructor, so each call only walks the stored segments. Reflection failures at any step
 * are rethrown as InvalidPropertyException naming the object and segment.
 */
package predicate;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;

import exception.InvalidPropertyException;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * Apply predicate to item property
 * item.property1.property2.[...]
 *
 */
public class PropertyWrapperPredicate<T> implements Predicate<T> {

    private final Predicate<Object> propertyPredicate;
    private final List<String> properties;


    public PropertyWrapperPredicate(final String property, Predicate<Object> propertyPredicate) {
        // Spaces around segments are trimmed, e.g. "owner . name" gives ["owner", "name"].
        this.properties = Splitter.on(".").trimResults().splitToList(property);
        this.propertyPredicate = propertyPredicate;
    }

    @Override
    public boolean apply(@Nullable final T item) {
        Object element = item;
        for (String property : properties) {
            // a null link ends the path; the predicate then sees null
            if (element == null) {
                break;
            }
            try {
                element = PropertyUtils.getProperty(element, property);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                // Reports the object that lacked the property, not the original item.
                throw new InvalidPropertyException(element, property, e);
            }
        }
        return propertyPredicate.apply(element);
    }
}
