/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.web.client.ui.field;

import com.extjs.gxt.ui.client.data.ModelData;
import com.extjs.gxt.ui.client.store.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A search box that matches the typed text against several properties of each model, one {@link Criteria}
 * per property. Text of the form "name:value" searches only the criteria called "name"; plain text searches
 * them all. Matching is a case-insensitive "contains".
 */
public class CompositeSearchStoreFilterField<M extends ModelData> extends SearchStoreFilterField<M> {

    private final List<Criteria<?>> criteria;

    public CompositeSearchStoreFilterField(Criteria<?>... criteria) {
        this.criteria = new ArrayList<Criteria<?>>(Arrays.asList(criteria));
    }

    public List<Criteria<?>> getCriteria() {
        return criteria;
    }

    @Override
    protected boolean doSelect(Store<M> store, M parent, M record, String property, String filter) {
        if (filter == null || filter.trim().length() == 0) {
            return true;
        }
        String text = filter.trim().toLowerCase();
        String name = null;
        int colon = text.indexOf(':');
        if (colon > 0) {
            String prefix = text.substring(0, colon).trim();
            for (Criteria<?> c : criteria) {
                if (c.getName().toLowerCase().equals(prefix)) {
                    name = prefix;
                    text = text.substring(colon + 1).trim();
                    break;
                }
            }
        }
        for (Criteria<?> c : criteria) {
            if (name != null && !c.getName().toLowerCase().equals(name)) {
                continue;
            }
            String value = c.extractValue(record);
            if (value != null && value.toLowerCase().indexOf(text) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * One searched property of the models: its value (of type V) is turned into text by convertValue.
     * 'name' is what the user types before a colon to search only this property (the property by default).
     */
    public static class Criteria<V> {

        private final String property;
        private final String name;

        public Criteria(String property) {
            this(property, property);
        }

        public Criteria(String property, String name) {
            this.property = property;
            this.name = name;
        }

        public String getProperty() {
            return property;
        }

        public String getName() {
            return name;
        }

        /** The text searched in a model: its property's value, converted. */
        @SuppressWarnings("unchecked")
        protected <T extends ModelData> String extractValue(T bean) {
            Object value = bean.get(property);
            return value == null ? null : convertValue((V) value);
        }

        protected String convertValue(V value) {
            return value == null ? null : String.valueOf(value);
        }
    }
}
