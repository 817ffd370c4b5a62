/* Stand-in for the Galaxy host's client framework (not Galaxy's code): only what the console calls. */
package org.mule.galaxy.repository.client.util;

import com.google.gwt.user.client.ui.MultiWordSuggestOracle;
import com.google.gwt.user.client.ui.SuggestOracle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mule.galaxy.repository.rpc.ItemInfo;
import org.mule.galaxy.repository.rpc.RemoteRegistryServiceAsync;
import org.mule.galaxy.web.client.ui.panel.ErrorPanel;
import org.mule.galaxy.web.rpc.AbstractCallback;

/**
 * Suggests registry paths as the user types one: the items under the typed path's parent ("/" for a
 * bare name) whose path starts with the typed text.
 */
public class ItemPathOracle extends SuggestOracle {

    private final RemoteRegistryServiceAsync registryService;
    private final ErrorPanel errorPanel;

    public ItemPathOracle(RemoteRegistryServiceAsync registryService, ErrorPanel errorPanel) {
        this.registryService = registryService;
        this.errorPanel = errorPanel;
    }

    @Override
    public void requestSuggestions(final Request request, final Callback callback) {
        String query = request.getQuery() == null ? "" : request.getQuery();
        final String typed = query.startsWith("/") ? query : "/" + query;
        int slash = typed.lastIndexOf('/');
        String parent = slash <= 0 ? "/" : typed.substring(0, slash);
        registryService.getItemsInPath(parent, new AbstractCallback<Collection<ItemInfo>>(errorPanel) {
            @Override
            protected void onCallSuccess(Collection<ItemInfo> items) {
                List<Suggestion> suggestions = new ArrayList<Suggestion>();
                for (ItemInfo item : items) {
                    String path = item.getPath();
                    if (path != null && path.toLowerCase().startsWith(typed.toLowerCase())
                        && (request.getLimit() <= 0 || suggestions.size() < request.getLimit())) {
                        suggestions.add(new MultiWordSuggestOracle.MultiWordSuggestion(path, path));
                    }
                }
                callback.onSuggestionsReady(request, new Response(suggestions));
            }
        });
    }
}
