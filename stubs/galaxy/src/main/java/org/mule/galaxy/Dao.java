/* Stand-in for the Galaxy host (not Galaxy's code): only what the console calls. */
package org.mule.galaxy;

import java.util.List;
import java.util.Map;

/** Stores objects of one class and finds them by id or by property values. */
public interface Dao<T> {

    T get(String id) throws NotFoundException;

    /** Stores a new object (and gives it an id) or updates a stored one. */
    void save(T t) throws DuplicateItemException, NotFoundException;

    void delete(String id);

    List<T> listAll();

    /** The objects whose property equals the value. */
    List<T> find(String property, String value);

    /** The objects whose properties equal all the values of the criteria. */
    List<T> find(Map<String, Object> criteria);

    Results<T> find(Map<String, Object> criteria, int start, int pageSize);

    /** As find(criteria, start, pageSize), sorted by the property, ascending or not. */
    Results<T> find(Map<String, Object> criteria, String sortProperty, boolean ascending, int start, int pageSize);

    long count(Map<String, Object> criteria);
}
