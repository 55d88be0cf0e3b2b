/*
 * Reads a data source's configuration from its attributes when it is constructed: name, source,
 * query, provider type, HTTP method, cache duration and recordset status. It then creates the
 * matching provider through the factory and forwards queries, uploads and property reads to that
 * provider. Outside updates arrive as key/value pairs through accept, which sends each to a
 * setter; several of these run the query again. Receivers register in four maps, one per event
 * type, and the notify methods either post a Message to a container's data source handler or
 * enqueue an Action. A query runs only when both the source and the query are non-empty.
 */
package com.obsavio.android.datasources;

import android.os.Message;

import com.obsavio.android.action.Action;
import com.obsavio.android.action.ActionsQueue;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.PairListener;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSource implements PairListener {

    private String name;
    /**
     * Attribute values are resolved against the owning view, which is passed as each getter's
     * second argument.
     */
    AttributeManager attributes;

    String source = null;
    String query = null;

    /**
     * Each listener map is keyed by a name taken from the receiver, so a second receiver with the
     * same name replaces the first.
     */
    private Map<String, Object> queryCompleteListeners;
    private Map<String, Object> queryErrorListeners;
    private Map<String, Object> interactionRequestListeners;
    private Map<String, Object> interactionResponseListeners;

    private DataSourceProvider provider;

    RootView container;

    /**
     * Held in milliseconds: the configured value in seconds multiplied by 1000.
     */
    int cacheDuration;

    /**
     * Stays null until notifyQueryError runs; getProperty("errorMessage") reads it.
     */
    private String errorMessage = null;
    String recordsetStatus = null;

    private UriDataSource postFile;

    /**
     * Method code 0 to 3, read by AbstractDataSourceProvider.executeRequest.
     */
    private int httpMethod;

    public DataSource(Map<String, String> attributes, RootView view) {
        this.attributes = new AttributeManager(view, view);
        this.attributes.setAttributes(attributes);
        this.container = view;
        // The listener maps are created before initialize, so they already exist when the provider
        // is built there.
        initListenerMaps();
        initialize();
    }

    private void initialize() {

        String name = attributes.getString("name", container);
        String source = attributes.getString("source", container);
        String query = attributes.getString("query", container);
        String providertype = attributes.getString("providertype", container);
        String recordsetstatus = attributes.getString("recordsetStatus", container);

        // HTTP method codes: 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
        String httpmethod = attributes.getString("httpmethod", container);
        // An unrecognised value such as "patch" matches no branch and leaves the field at its int
        // default of 0, which is GET.
        if (httpmethod != null && !httpmethod.isEmpty()) {

            if (httpmethod.equalsIgnoreCase("post")) {
                httpMethod = 1;
            } else if (httpmethod.equalsIgnoreCase("get")) {
                httpMethod = 0;
            } else if (httpmethod.equalsIgnoreCase("put")) {
                httpMethod = 2;
            } else if (httpmethod.equalsIgnoreCase("delete")) {
                httpMethod = 3;
            }

        } else {
            httpMethod = 0;
        }

        attributes.getString("querycomplete", container);
        attributes.getString("datasourceerror", container);

        // The application-wide default is in seconds. Integer.valueOf throws NumberFormatException
        // if the property is not numeric.
        String cacheDurStr = ApplicationContext.getInstance().getProperty("urlcacheduration");
        int cacheDur = 0;
        if (cacheDurStr != null) {
            cacheDur = Integer.valueOf(cacheDurStr);
            cacheDur = cacheDur * 1000;
        }
        // A per-datasource attribute overrides the global value; for example, a global "60" gives
        // 60000 but an attribute of 5 gives 5000.
        if (attributes.hasAttribute("urlcacheduration")) {
            cacheDur = attributes.getInt("urlcacheduration", container);
            cacheDur = cacheDur * 1000;
        }

        this.name = name;
        this.source = source;
        // A missing query is stored as an empty string, so getQuery returns non-null unless
        // setQuery(null) is called later.
        this.setQuery(query == null ? "" : query);

        // The factory returns null for a missing or unknown type, and the check below handles that
        // case.
        setProvider(DataSourceProviderFactory.getInstance().createProvider(this, providertype));
        setRecordsetStatus(recordsetstatus);

        // A null provider logs an error and throws, so the constructor fails and cacheDuration is
        // never assigned.
        if (getProvider() == null) {
            Logger2.error("DataSource", "Invalid datasource provider type \"" + providertype + "\".  A `providertype` attribute must be specified for each datasource.");
            throw new RuntimeException("Invalid datasource provider type \"" + providertype + "\".  A `providertype` attribute must be specified for each datasource.");
        }

        cacheDuration = cacheDur;
    }

    private void initListenerMaps() {
        queryCompleteListeners = new HashMap<String, Object>();
        queryErrorListeners = new HashMap<String, Object>();
        interactionRequestListeners = new HashMap<String, Object>();
        interactionResponseListeners = new HashMap<String, Object>();
    }

    // Listener types: 0 = query complete, 1 = query error, 2 = interaction request, 3 = interaction response
    public void addListener(int type, Object receiver) {

        // Containers are keyed by name plus id and actions by their name. Every other receiver
        // shares the key "noname", so such receivers of one type replace each other. An unknown
        // type number only logs a warning.
        String name = "noname";
        if (receiver instanceof Container) {
            Container target = (Container) receiver;
            name = target.getName() + target.getId();
        }

        if (receiver instanceof Action) {
            name = ((Action) receiver).getName();
        }

        if (type == 0) {
            Logger2.verbose("DataSource", "Adding query complete listener " + name + " for " + receiver + ".");
            queryCompleteListeners.put(name, receiver);
        } else if (type == 1) {
            Logger2.verbose("DataSource", "Adding query error listener " + name + " for " + receiver + ".");
            queryErrorListeners.put(name, receiver);
        } else if (type == 2) {
            Logger2.verbose("DataSource", "Adding interaction request listener " + name + " for " + receiver + ".");
            interactionRequestListeners.put(name, receiver);
        } else if (type == 3) {
            Logger2.verbose("DataSource", "Adding interaction request listener " + name + " for " + receiver + ".");
            interactionResponseListeners.put(name, receiver);
        } else {
            Logger2.warn("DataSource", "Data source event type for action " + getName() + " not found: " + type);
        }
    }

    /**
     * Removal uses the same derived name, so it removes whatever receiver currently holds that
     * key, which may not be the object passed in.
     */
    public void removeListener(int type, Object receiver) {
        String name = "noname";
        if (receiver instanceof Container) {
            Container target = (Container) receiver;
            name = target.getName() + target.getId();
        }

        if (receiver instanceof Action) {
            name = ((Action) receiver).getName();

        }

        if (type == 0) {
            Logger2.verbose("DataSource", "Removing query complete listener " + name + " for " + receiver + ".");
            queryCompleteListeners.remove(name);
        } else if (type == 1) {
            Logger2.verbose("DataSource", "Removing query error listener " + name + " for " + receiver + ".");
            queryErrorListeners.remove(name);
        } else if (type == 2) {
            Logger2.verbose("DataSource", "Removing interaction request listener " + name + " for " + receiver + ".");
            interactionRequestListeners.remove(name);
        } else if (type == 3) {
            Logger2.verbose("DataSource", "Removing interaction request listener " + name + " for " + receiver + ".");
            interactionResponseListeners.remove(name);
        } else {
            Logger2.warn("DataSource", "Data source event type for action " + getName() + " not found: " + type);
        }
    }

    public int getCacheDuration() {
        return cacheDuration;
    }

    public DataSourceProvider getProvider() {
        return provider;
    }

    public void uploadData(String data) {
        // The uploaded data goes in the provider's source argument, with the upload flag set to
        // true.
        getProvider().execute(container, data, getQuery(), true);
    }

    /**
     * Only the two provider kinds checked here are refreshed; for any other provider this does
     * nothing.
     */
    void clearSocial(String type) {
        if (getProvider() instanceof StudioOAuthDataSource) {
            getProvider().refresh();
        }
        if (getProvider() instanceof TwitterDataSourceProvider) {
            getProvider().refresh();
        }
    }

    public String getName() {
        return name;
    }

    void setInteractionResponse(String response) {
        getProvider().setQuery(response);
    }

    void postContent(String postcontent) {
        getProvider().setPostContent(postcontent);
    }

    void setPostFile(String postfile) {
        postFile = new UriDataSource(postfile, container);
        getProvider().setPostFileInfo(postFile);
    }

    /**
     * The raw value is stored, but an empty or blank query runs as "1" so that executeQuery's
     * guard passes. For example, reloadQuery(" ") stores " " and executes "1".
     */
    void reloadQuery(String query) {
        setQuery(query);

        String q = getQuery();

        if (q == null || q.trim().length() == 0) {
            q = "1";
        }

        executeQuery(source, q);
    }

    /**
     * Returns a new empty list when no provider is set, never null.
     */
    public List<Object> getResults() {

        if (provider != null) {
            return provider.getResults();
        }
        return new ArrayList<Object>();
    }

    /**
     * Runs the query at once, but unlike reloadQuery there is no "1" fallback, so an empty query
     * means nothing runs.
     */
    void setSource(String source) {
        this.source = source;
        executeQuery(this.source, getQuery());
    }

    public String getSource() {
        return source;
    }

    public void notifyInteractionRequest() {

        Collection<Object> listeners = interactionRequestListeners.values();
        Iterator<Object> iterator = listeners.iterator();

        while (iterator.hasNext()) {

            Object obj = iterator.next();
            if (obj instanceof Container) {
                Container target = (Container) obj;
                // Message codes match the listener types (0 complete, 1 error, 2 request, 3
                // response). The message is obtained with the target's handler but sent through
                // its data source handler.
                Message msg = Message.obtain(target.getHandler(), 2, Integer.valueOf(2));
                target.getDataSourceHandler().sendMessage(msg);

            } else if (obj instanceof Action) {
                // Actions are queued against this data source's container, not the listener's own.
                ActionsQueue.enqueue((Action) obj, container);
            }
        }
    }

    public void notifyInteractionResponse() {
        Collection<Object> listeners = interactionResponseListeners.values();
        Iterator<Object> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof Container) {
                Container target = (Container) obj;
                Message msg = Message.obtain(target.getHandler(), 3, Integer.valueOf(3));
                target.getDataSourceHandler().sendMessage(msg);

            } else if (obj instanceof Action) {
                ActionsQueue.enqueue((Action) obj, container);
            }
        }
    }

    /**
     * Also triggered when accept receives "event" with the value "querycomplete".
     */
    void notifyQueryComplete() {

        Collection<Object> listeners = queryCompleteListeners.values();
        Iterator<Object> iterator = listeners.iterator();

        if (queryCompleteListeners.values().isEmpty()) {
            Logger2.warn("DataSource", "No one needs to be notified   of query complete event");
        }
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof Container) {
                Container target = (Container) obj;
                Logger2.warn("DataSource", "Notifying container `%s` of query complete event", target.getPath());
                Message msg = Message.obtain(target.getHandler(), 0, Integer.valueOf(0));
                target.getDataSourceHandler().sendMessage(msg);
            } else if (obj instanceof Action) {
                ActionsQueue.enqueue((Action) obj, container);
            } else {
                // A receiver that is neither a Container nor an Action is only logged.
                Logger2.error("DataSource", "Query complete called on unknown object");
            }
        }

    }

    public void refresh() {
        Logger2.error("DataSource","Datasource refreshed");
        executeQuery(this.source, getQuery());
    }

    private void addItem(String id) {
        provider.onEvent(id);
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setRecordsetStatus(String recordsetStatus) {
        this.recordsetStatus = recordsetStatus;
    }


    public String getQuery() {
        return query;
    }

    UriDataSource getPostFileInfo() {
        return getProvider().getPostFileInfo();
    }

    public DataSourceType getProviderType() {
        // Returns null for provider classes that DataSourceType does not list, such as the
        // location or recordset providers.
        return DataSourceType.fromClassName(getProvider().getClass().getName());
    }

    public int getResultCount() {
        return getProvider().getResultCount();
    }

    void setSnapshot(String snapshot) {
        if (getProvider() instanceof StudioOAuthDataSource) {
            StudioOAuthDataSource dataSource = (StudioOAuthDataSource) getProvider();
            dataSource.createSnapshot(snapshot);
        }
    }

    void setProvider(DataSourceProvider provider) {
        this.provider = provider;
    }

    public int getHttpMethod() {
        return httpMethod;
    }

    public String getQueryString() {
        return getQuery();
    }

    private void handleEvent(String event) {
        if (event.equalsIgnoreCase("querycomplete")) {
            notifyQueryComplete();
        }
    }

    public void notifyQueryError(String errorMessage) {

        // The message is stored before listeners are notified, so a listener that reads the
        // errorMessage property sees the new value.
        this.errorMessage = errorMessage;

        Collection<Object> listeners = queryErrorListeners.values();
        Iterator<Object> iterator = listeners.iterator();

        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (obj instanceof Container) {
                Container target = (Container) obj;
                Message msg = Message.obtain(target.getHandler(), 1, Integer.valueOf(1));
                target.getDataSourceHandler().sendMessage(msg);
            } else if (obj instanceof Action) {
                ActionsQueue.enqueue((Action) obj, container);

            }
        }
    }

    void executeQuery(String source, String query) {
        // Either guard makes the call return without running anything and without logging.
        if (source == null || source.length() <= 0) {
            return;
        }

        if (query == null || query.trim().length() <= 0) {
            return;
        }
        // Recordset providers receive the current status filter and the optional trimvalues flag
        // before each run.
        if( provider instanceof RecordsetDataSource){
            RecordsetDataSource dataSource = (RecordsetDataSource) provider;
            dataSource.setStatusFilter(recordsetStatus);
            if(attributes.hasAttribute("trimvalues")){
                dataSource.setTrimValues(attributes.getBoolean("trimvalues", container));
            }
            Logger2.info("DataSource","Executing RecordsetDataSourceProvider with query : " + query + " and status filter : " + recordsetStatus);
        }
        getProvider().execute(container, source, query);
    }

    public String getProperty(String name) {
        // A name with exactly one dot is treated as "index.property"; for example, "3.title"
        // becomes getIndexedProperty("title", 3). A name with two dots splits into three parts and
        // goes to the named branch instead.
        String[] nameParts = name.split("\\.");
        if (nameParts.length == 2) {
            String indexStr = nameParts[0];
            int index = 0;
            try {
                index = Integer.valueOf(indexStr);
            } catch (NumberFormatException e) {
                Logger2.warn("DataSource", "Invalid datasource property request: '" + name + "'.");
            }

            String property = nameParts[1];
            return getProvider() != null ? getProvider().getIndexedProperty(property, index) : "";
        } else {
            if (name.equalsIgnoreCase("errorMessage")) {
                return errorMessage;
            } else if (name.equalsIgnoreCase("dataSourceInteractionRequest")) {
                return getProvider().getSource();
            } else if (name.equalsIgnoreCase("dataSourceResultCount")) {
                return String.valueOf(getProvider().getResultCount());
            } else if (name.equalsIgnoreCase("postFile")) {
                return getPostFileInfo().getPath();
            } else if (name.equalsIgnoreCase("query")) {
                return getQueryString();
            } else if (name.equalsIgnoreCase("source")) {
                return getSource();
            } else {
                // Any name not matched above is passed to the provider, whose default warns and
                // returns an empty string.
                return getProvider().getProperty(name);
            }
        }
    }

    public String getIndexedProperty(String property, int index) {
        return getProvider().getIndexedProperty(property, index);
    }

    public Map<String, String> getValuesMap(int index) {
        return getProvider().getValuesMap(index);
    }

    @Override
    public void accept(String key, String value) {
        // Keys are compared ignoring case, and a key that matches nothing is only logged.
        if (key.equalsIgnoreCase("source")) {
            setSource(value);
        } else if (key.equalsIgnoreCase("query")) {
            reloadQuery(value);
        } else if (key.equalsIgnoreCase("postContent")) {
            postContent(value);
        } else if (key.equalsIgnoreCase("postFile")) {
            setPostFile(value);
        } else if (key.equalsIgnoreCase("data")) {
            uploadData(value);
        } else if (key.equalsIgnoreCase("dataSourceInteractionResponse")) {
            setInteractionResponse(value);
        } else if (key.equalsIgnoreCase("dataSourceClearSocial")) {
            clearSocial(value);
        } else if (key.equalsIgnoreCase("snapshot")) {
            setSnapshot(value);
        } else if (key.equalsIgnoreCase("removeindex")) {
            // parseInt throws NumberFormatException on a non-numeric value.
            int index = Integer.parseInt(value);
            removeIndex(index);
        } else if (key.equalsIgnoreCase("event")) {
            handleEvent(value);
        } else if (key.equalsIgnoreCase("add")) {
            addItem(value);
        } else if (key.equalsIgnoreCase("logout")) {
            // Only the exact string "1" triggers a refresh; any other value is logged and ignored.
            if ("1".equals(value)) {
                provider.refresh();
            } else {
                Logger2.warn("DataSource", "Invalid logout value - set to \"1\" to log out.");
            }
        } else if (key.equalsIgnoreCase("location") ||
                key.equalsIgnoreCase("accuracy") ||
                key.equalsIgnoreCase("distanceFilter") ||
                key.equalsIgnoreCase("eventDuration")) {
            // These keys are passed through to the provider; the base provider ignores them.
            provider.setAttribute(key, value);
        } else if (key.equalsIgnoreCase("recordsetstatus")) {

            // Stores the new status filter and runs the query again, using the same "1" fallback
            // as reloadQuery.
            recordsetStatus = value;
            String q = getQuery();
            if (q == null || q.trim().length() == 0) {
                q = "1";
            }
            executeQuery(source, q);
        } else {
            Logger2.error("DataSource", key + " not found value:" + value);
        }
    }

    private void removeIndex(int index) {
        provider.removeIndex(index);
    }

    public AttributeManager getAttributes() {
        return attributes;
    }

	/**
	 * Same as refresh, but without the log line.
	 */
	public void reload() {
        executeQuery(this.source, getQuery());
	}
}
