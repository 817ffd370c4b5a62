/*
 * Fills a text template from a raised alert's getter values. build lists every public method
 * starting with "get" on the alert's runtime class and derives a property name from each. It then
 * replaces every occurrence of that property's placeholder with the getter's result as text.
 * Placeholders with no matching getter stay in the output unchanged.
 */
package com.garletia.console.alert.builder;

import com.garletia.console.alert.RaisedAlert;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.util.StringUtils;

public class PlaceHolderResolvingAlertFactory implements AlertFactory<String>{
    
    public static final String DEFAULT_PLACEHOLDER_PREFIX = "${";

    public static final String DEFAULT_PLACEHOLDER_SUFFIX = "}";

    private static final String GET_PREFIX = "get";

    private final String template;

    private final String placeholderPrefix;

    private final String placeholderSuffix;

    /**
     * Construct a new PlaceHolderResolvingAlertFactory that will use the specified <code>template</code> as a template
     * for each alert. <p>
     * Template placeholders use "${[name]}" with [name] being the name of one of the properties in
     * {@link RaisedAlert}. <p> E.g.: <p> <pre> Alert ${severity} was generated for ${serverName} ${source}. </pre>
     */
    public PlaceHolderResolvingAlertFactory(final String template) {
        this(template, DEFAULT_PLACEHOLDER_PREFIX, DEFAULT_PLACEHOLDER_SUFFIX);
    }

    /**
     * Allows other delimiters, e.g. prefix "#[" and suffix "]" make "#[name]" a placeholder.
     */
    public PlaceHolderResolvingAlertFactory(final String template, final String placeholderPrefix,
        final String placeholderSuffix) {
        this.template = template;
        this.placeholderPrefix = placeholderPrefix;
        this.placeholderSuffix = placeholderSuffix;
    }

    @Override
    public String build(final RaisedAlert alert) {
        String message = this.template;
        // For example, with getServerName returning "web1", "Alert on ${serverName}" becomes
        // "Alert on web1". Object.getClass also matches, so "${class}" resolves to the class's
        // text.
        for (String property : getProperties(alert)) {
            String placeHolder = placeholderPrefix + property + placeholderSuffix;
            // The getter is invoked only when its placeholder actually appears in the current
            // text.
            if (message.contains(placeHolder)) {
                // Quoting is needed because "${" contains regex metacharacters.
                String regex = Pattern.quote(placeHolder);
                // Values may contain "$" or "\", which replaceAll would otherwise treat as group
                // references or escapes.
                String replacement = Matcher.quoteReplacement(getPropertyValue(alert, property));
                message = message.replaceAll(regex, replacement);
            }
        }

        return message;
    }

    protected final Collection<String> getProperties(final RaisedAlert alert) {
        Collection<String> properties = new LinkedList<String>();
        for (Method method : alert.getClass().getMethods()) {
            // Strips "get" and lowercases the first letter, e.g. getServerName gives "serverName".
            if (method.getName().startsWith(GET_PREFIX)) {
                properties.add(StringUtils.uncapitalize(method.getName().substring(GET_PREFIX.length())));
            }
        }
        return properties;
    }

    private String getPropertyValue(final RaisedAlert alert, final String property) {
        try {
            // The getter is looked up with no parameters, so a "get" method that needs arguments
            // fails here if its placeholder is used.
            Object propertyValue = alert.getClass().getMethod(GET_PREFIX + StringUtils.capitalize(property)).invoke(alert);
            // A null value is written as an empty string.
            return propertyValue == null ? "" : propertyValue.toString();
        } catch (Exception e) {
            // Any reflection failure is rethrown unchecked, so build ends without a result.
            throw new RuntimeException(e);
        }
    }
}
