/*
 * Sends dispatch actions to the server over GWT RPC. Map actions are filled with the open map's id
 * and the current query options, held back until a map is open, answered from a cache when
 * possible, and merged into timed batches. execute chooses the path: batch actions and non-map
 * actions go straight out, while map actions may be deferred, served from the cache, batched or
 * sent alone. Every path ends in callService, which picks the JSONP or the default service by a
 * static switch. The static setters configure the shared default service for all instances, while
 * the map id, cache, deferred list and open batches belong to the injected singleton.
 */
package com.selririx.themescape.client.dispatch;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.RpcRequestBuilder;
import com.google.gwt.user.client.rpc.ServiceDefTarget;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.selririx.themescape.client.event.MapOpenedEvent;
import com.selririx.themescape.client.event.MapOpenedEventHandler;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.rpc.BatchAction;
import com.selririx.themescape.shared.rpc.BatchResult;
import com.selririx.themescape.shared.rpc.CachedMapAction;
import com.selririx.themescape.shared.rpc.MapAction;
import com.selririx.themescape.shared.rpc.OpenMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;
import net.customware.gwt.dispatch.shared.Action;
import net.customware.gwt.dispatch.shared.Result;

/**
 * Themescape DispatchAsync wrapper: Provides map action batching and caching
 */
@Singleton
public class ThemscapeDispatchAsync implements DispatchAsync {
    private final static Logger logger = Logger.getLogger(ThemscapeDispatchAsync.class.getName());
    
    /**
     * Both service proxies are static, so entry point and request builder changes made anywhere in
     * this class apply to every instance.
     */
    private static final DefaultDispatchServiceAsync defaultService = (DefaultDispatchServiceAsync) GWT.create(DefaultDispatchService.class);
    private static final JsonpDispatchServiceAsync jsonpService = (JsonpDispatchServiceAsync) GWT.create(JsonpDispatchService.class);
    /**
     * Read on every callService call; when true, requests go through the JSONP service, which the
     * entry point, proxy and header settings in this class never touch.
     */
    private static boolean jsonpEnabled = false;
    /**
     * Read each time a request is finished, not when the builder is installed, so the header
     * always carries the latest value.
     */
    private static String remoteModuleBaseUrl = null;
    @SuppressWarnings("unused")
    private static boolean proxied = false;
    
    private final Parameters params;
    /**
     * Read at dispatch time and written into every map action, so a change affects only actions
     * executed afterwards.
     */
    private final HasValue<QueryOptions> queryOptions;
    /**
     * Results of CachedMapAction requests, keyed by the filled-in action, so a hit depends on the
     * action's equals and hashCode; this class only adds entries and never removes them.
     */
    private Map<Action, Result> cache = new HashMap<Action, Result>();
    /**
     * Null until a MapOpenedEvent arrives; after that it replaces the map id of map actions other
     * than a standalone OpenMap.
     */
    private String mapId;
    
    /**
     * Pairs a map action with its caller's callback, both for actions waiting on a map and for
     * members of a pending batch.
     */
    private static class DeferredAction {
        MapAction action;
        AsyncCallback callback;
        
        DeferredAction(MapAction action, AsyncCallback callback) {
            this.action = action;
            this.callback = callback;
        }
    }
    
    /**
     * Map actions that arrived with no map id before any map was opened, kept in arrival order;
     * the MapOpenedEvent handler replays and then empties them.
     */
    private ArrayList<DeferredAction> deferredActions = new ArrayList<DeferredAction>();
    
    /**
     * Pending actions of one action class. callbackMap is a LinkedHashMap, so iteration keeps
     * first-insertion order; that order sets both the order of the batch request and the index
     * each result is read back from. timer is set once the first action arrives.
     */
    private static class Batch {
        HashMap<Object, DeferredAction> callbackMap = new LinkedHashMap<Object, DeferredAction>();
        Timer timer;
    }
    
    /**
     * At most one open batch per action class; the entry is removed when its timer fires, so later
     * actions of that class start a new batch.
     */
    private Map<Class<? extends Action>, Batch> batchMap = new HashMap<Class<? extends Action>, Batch>();
    
    @Inject
    public ThemscapeDispatchAsync(EventBus eventBus, Parameters params, 
            HasValue<QueryOptions> queryOptions) {
        this.params = params;
        this.queryOptions = queryOptions;
        
        // Registered once, at construction. The map id is stored before the replay, so each
        // replayed execute call finds mapId set and sends its action instead of queuing it again
        // while the list is being iterated.
        eventBus.addHandler(MapOpenedEvent.TYPE, new MapOpenedEventHandler() {
            @Override
            public void onMapOpened(MapOpenedEvent event) {
                mapId = event.getResult().getMapId();
                for (DeferredAction deferred : deferredActions) {
                    execute(deferred.action, deferred.callback);
                }
                // Cleared only after the replay; each queued callback is answered through its
                // replayed call.
                deferredActions.clear();
            }
        });
    }
    
    /**
     * Executes an action and returns the result via an AsyncCallback
     *
     * @param action The action to execute
     * @param callback The callback to report success or failure to 
     */
    @Override
    @SuppressWarnings("unchecked")
        public <A extends Action<R>, R extends Result> void execute(final A action, final AsyncCallback<R> callback) {
        
        // Switch DispatchService to proxy_servlet parameter if set 
        String proxy = params.get("proxy_servlet", null);
        // Checked on every call, so a proxy_servlet parameter replaces any entry point set by
        // setServiceUrl before each request; only the default service is redirected.
        if (proxy != null) {
            ServiceDefTarget serviceDef = (ServiceDefTarget) defaultService;
            serviceDef.setServiceEntryPoint(proxy);
        }
        
        // A caller-built batch gets the map id and query options on every member, OpenMap
        // included, and is then sent without caching or further batching.
        if (action instanceof BatchAction) {
            
            //  If this is a batch action, add in standard QueryOptions and execute it
            BatchAction batch = (BatchAction) action;
            for (MapAction<R> mapAction : batch.getBatch()) {
                if (mapId != null) {
                    mapAction.setMapId(mapId);
                }
                mapAction.setQueryOptions(queryOptions.getValue());
            }
            
            executeUncached(action, callback);

        } else if (action instanceof MapAction) {
            MapAction<R> mapAction = (MapAction) action;                       
            // With no map open and no map id of its own, the action waits in deferredActions, and
            // its callback gets no answer until a MapOpenedEvent replays it.
            if (mapId == null && mapAction.getMapId() == null) {
                deferredActions.add(new DeferredAction(mapAction, callback));
                return;
            }
            
            // Add in mapId if available and standard QueryOptions; OpenMap keeps the map it names
            if (mapId != null && !(mapAction instanceof OpenMap)) {
                mapAction.setMapId(mapId);
            }
            mapAction.setQueryOptions(queryOptions.getValue());
            
            // The cache is checked only after the map id and query options are filled in, so the
            // lookup key matches the key that executeCached or a batch stored.
            if (mapAction instanceof CachedMapAction) {
                
                // See if this action is cached already
                Result result = cache.get(action);
                if (result != null) {
                    callback.onSuccess((R) result);
                    return;
                }
                
                // A substitution key forces batching even when the action is not batchable,
                // because an earlier action can only be replaced inside a batch.
                if (mapAction.isBatchable() || mapAction.getSubstitutionKey() != null) {
                    executeBatched(mapAction, callback);
                } else {
                    executeCached(mapAction, callback);
                }
            } else {
                if (mapAction.isBatchable() || mapAction.getSubstitutionKey() != null) {
                    executeBatched(mapAction, callback);
                } else {
                    executeUncached(mapAction, callback);
                }
            }
        } else {
            // Actions that are not map actions skip deferral, caching and batching. A
            // DisplayCallback also gets start and stop notices and the session-expired redirect;
            // any other callback goes to callService unchanged.
            if (callback instanceof DisplayCallback) {
                DisplayCallback<R> displayCallback = (DisplayCallback<R>) callback;
                executeUncached(action, displayCallback);
            } else {
                callService(action, callback);
            }
        }
    }
    
    /**
     * Wraps the callback so that its display, if it has one, is stopped before the caller hears
     * the outcome; no result is stored.
     */
    private void executeUncached(final Action action, final AsyncCallback callback) {
        notifyOnStart(callback);
        callService(action, new AsyncCallback<Result>() {
            @Override
            public void onFailure(Throwable caught) {
                notifyOnFinish(callback);
                callback.onFailure(caught);
                
                // Go back to the host page when the session has expired
                if (caught.getMessage() != null && caught.getMessage().contains("sessionExpiredPage")) {
                    // location.replace swaps the current history entry, so the browser's Back
                    // button does not lead back to the expired page.
                    replaceURL(GWT.getHostPageBaseURL());
                }
            }
            
            @Override
            public void onSuccess(Result result) {
                notifyOnFinish(callback);
                callback.onSuccess(result);
            }
        });
    }
    
    /**
     * Only a callback implementing HasDisplay with a non-null display is notified; any other
     * callback is ignored here and in notifyOnFinish.
     */
    private void notifyOnStart(AsyncCallback callback) {
        if (callback instanceof HasDisplay) {
            HasDisplay hasDisplay = (HasDisplay) callback;
            if (hasDisplay.getDisplay() != null) {
                hasDisplay.getDisplay().startProcessing();
            }
        }
    }
    
    private void notifyOnFinish(AsyncCallback callback) {
        if (callback instanceof HasDisplay) {
            HasDisplay hasDisplay = (HasDisplay) callback;
            if (hasDisplay.getDisplay() != null) {
                hasDisplay.getDisplay().stopProcessing();
            }
        }
    }
    
    /**
     * $wnd is the host page window, since GWT script runs in its own frame.
     */
    private native void replaceURL(String url) /*-{
        $wnd.location.replace(url);
    }-*/;
    
    /**
     * Works like executeUncached without the session redirect, and stores a successful result
     * under the action. A failure stores nothing, so the next identical action is sent again.
     */
    private void executeCached(final Action action, final AsyncCallback callback) {
        notifyOnStart(callback);
        callService(action, new AsyncCallback<Result>() {
            @Override
            public void onFailure(Throwable caught) {
                notifyOnFinish(callback);
                callback.onFailure(caught);
            }
            
            @Override
            public void onSuccess(Result result) {
                notifyOnFinish(callback);
                callback.onSuccess(result);
                // Stored after onSuccess returns, so if the callback throws, the result is not
                // cached.
                cache.put(action, result);
            }
        });
    }
    
    /**
     * Collects map actions of one class that arrive within 250 ms into one BatchAction. For
     * example, three actions of one class with distinct request ids arriving at 0, 100 and 200 ms
     * all join the batch started by the first. At 250 ms a single request carries all three, and
     * their results are read back at indexes 0, 1 and 2.
     */
    private void executeBatched(final MapAction action, final AsyncCallback callback) {
        
        // Find existing batch
        Batch existingBatch = batchMap.get(action.getClass());
        if (existingBatch == null) {
            existingBatch = new Batch();
            batchMap.put(action.getClass(), existingBatch);
        }
        
        // Put our callback in the callback map
        final Batch batch = existingBatch != null ? existingBatch : new Batch();
        // The substitution key is used first, else the request id. A later action with the same
        // substitution key replaces the earlier one in place, keeping its position, and the
        // replaced action's callback is never called.
        Object key = action.getSubstitutionKey() != null ? action.getSubstitutionKey() : action.getRequestId();
        DeferredAction deferred = new DeferredAction(action, callback);
        if (batch.callbackMap.put(key, deferred) != null) {
            logger.fine("Action " + action + " substitues the old one");
        } else if (batch.callbackMap.size() > 1) {
            logger.fine("Batching action " + action);
        }
        
        // If the timer is already running, then we are done
        if (batch.timer != null) {
            return;
        }
        
        // Create a timer to execute the batch
        batch.timer = new Timer() {
            
            @Override
            public void run() {
                
                // Remove reference to the batch so we can start a new one
                batchMap.remove(action.getClass());
                
                // Start and stop notices go only to the callback of the action that created the
                // timer, not to the other members.
                notifyOnStart(callback);
                
                // Create batch action
                List<MapAction> actions = new ArrayList<MapAction>();
                for (DeferredAction da : batch.callbackMap.values()) {
                    actions.add(da.action);
                }
                final BatchAction batchAction = new BatchAction(actions);
                if (batchAction.getBatch().size() > 1) {
                    logger.fine("Executing batch: " + batchAction.getBatch());
                }
                
                callService(batchAction, new AsyncCallback<BatchResult>() {
                    
                    @Override
                    public void onFailure(Throwable caught) {
                        notifyOnFinish(callback);
                        // When the batch fails, every member receives the same exception.
                        for (DeferredAction da : batch.callbackMap.values()) {
                            da.callback.onFailure(caught);
                        }
                    }
                    
                    @Override
                    public void onSuccess(BatchResult result) {
                        notifyOnFinish(callback);
                        // Results are matched to callbacks by position, so they must come back in
                        // request order; the index follows the same LinkedHashMap iteration that
                        // built the request.
                        int index = 0;
                        for (DeferredAction da : batch.callbackMap.values()) {
                            Result resultItem = result.getBatchResult(index++);
                            da.callback.onSuccess(resultItem);
                            // All members share the class of the action that created the timer, so
                            // this one test decides caching for the whole batch.
                            if (action instanceof CachedMapAction) {
                                cache.put(da.action, resultItem);
                            }
                        }
                    }
                });
            }
        };
        // The 250 ms delay is the window in which further actions of the same class can join this
        // batch.
        batch.timer.schedule(250);
    }
    
    /**
     * Sends an action without deferral, caching, batching or display notices; it only logs before
     * handing the outcome to the callback. It is public, so callers can bypass the other paths,
     * and the JSONP switch is read on each call.
     */
    @SuppressWarnings("unchecked")
    public <A extends Action<R>, R extends Result> void callService(final A action, final AsyncCallback<R> callback) {
        
        // Send RPC request with or without JSONP
        if (jsonpEnabled) {
            // The entry point is only looked up when FINE logging is on.
            if (logger.isLoggable(Level.FINE)) {
                ServiceDefTarget serviceDef = (ServiceDefTarget) jsonpService;
                logger.fine("Sending jsonp rpc action " + action + " using " + serviceDef.getServiceEntryPoint());
            }
            jsonpService.execute(action, new AsyncCallback<Result>() {
                @Override
                public void onFailure(Throwable caught) {
                    ServiceDefTarget serviceDef = (ServiceDefTarget) jsonpService;
                    logger.log(Level.SEVERE, "rpc request failed " + action + " using " + serviceDef.getServiceEntryPoint(), caught);
                    callback.onFailure(caught);
                }
                
                @Override
                public void onSuccess(Result result) {
                    logger.fine("rpc request " + action + " succeeded");
                    callback.onSuccess((R) result);
                }
            });
        } else {
            if (logger.isLoggable(Level.FINE)) {
                ServiceDefTarget serviceDef = (ServiceDefTarget) defaultService;
                logger.fine("Sending rpc action " + action + " using " + serviceDef.getServiceEntryPoint());
            }
            
            defaultService.execute(action, new AsyncCallback<Result>() {
                @Override
                public void onFailure(Throwable caught) {
                    ServiceDefTarget serviceDef = (ServiceDefTarget) defaultService;
                    logger.log(Level.SEVERE, "rpc request failed " + action + " using " + serviceDef.getServiceEntryPoint(), caught);
                    callback.onFailure(caught);
                }
                
                @Override
                public void onSuccess(Result result) {
                    logger.fine("rpc request " + action + " succeeded");
                    callback.onSuccess((R) result);
                }
            });
        }
    }
    
    /**
     * Points the shared default service at url for all instances; a proxy_servlet parameter still
     * overrides it on the next execute call.
     */
    public static void setServiceUrl(String url) {
        proxied = true;
        ServiceDefTarget serviceDef = (ServiceDefTarget) defaultService;
        serviceDef.setServiceEntryPoint(url);
    }
    
    /**
     * Takes effect at the next callService call and does not affect requests already sent.
     */
    public static void enableJsonpService(boolean enable) {
        jsonpEnabled = enable;
    }
    
    /**
     * Installs a request builder that adds the Remote-Module-Base header to every default-service
     * request; with a null url, null is passed instead of that builder. The JSONP service gets
     * neither.
     */
    public static void setRemoteModuleBaseUrl(String url) {
        remoteModuleBaseUrl = url;
        ServiceDefTarget serviceDef = (ServiceDefTarget) defaultService;
        if (url == null) {
            serviceDef.setRpcRequestBuilder(null);
        } else {
            serviceDef.setRpcRequestBuilder(new RpcRequestBuilder() {
                
                @Override
                protected void doFinish(RequestBuilder rb) {
                    super.doFinish(rb);
                    rb.setHeader("Remote-Module-Base", remoteModuleBaseUrl);
                }
            });
        }
    }
}
