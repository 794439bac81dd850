/*
 * Gathers twelve named asynchronous presenter providers into one singleton map, keyed by the same
 * strings as their Named bindings, so client code can pick a presenter widget by name and load it
 * on demand.
 */
package com.selririx.themescape.client.gin;

import com.google.gwt.inject.client.AsyncProvider;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.gwtplatform.mvp.client.PresenterWidget;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class NamedPresenterProvider 
    implements Provider<Map<String, AsyncProvider<PresenterWidget>>> {

  /**
   * Filled once in the constructor; the keys are distinct, so no entry overwrites another.
   */
  private final HashMap<String, AsyncProvider<PresenterWidget>> presenters = 
      new HashMap<String, AsyncProvider<PresenterWidget>>();

  @SuppressWarnings({"unchecked"})
  @Inject
  public NamedPresenterProvider(
      @Named("topics") AsyncProvider<PresenterWidget> topics,
      @Named("groups") AsyncProvider<PresenterWidget> groups,
      @Named("timeslices") AsyncProvider<PresenterWidget> timeslices,
      @Named("doctable") AsyncProvider<PresenterWidget> doctable,
      @Named("summary") AsyncProvider<PresenterWidget> summary,
      @Named("document") AsyncProvider<PresenterWidget> document,
      @Named("query") AsyncProvider<PresenterWidget> query,
      @Named("options") AsyncProvider<PresenterWidget> options,
      @Named("publish") AsyncProvider<PresenterWidget> publish,
      @Named("pubsetup") AsyncProvider<PresenterWidget> pubsetup,
      @Named("snapshot") AsyncProvider<PresenterWidget> snapshot,
      @Named("copy") AsyncProvider<PresenterWidget> copy) {
    
    // Keys repeat the Named values exactly, so a lookup must use the same spelling, e.g. doctable,
    // not docTable.
    presenters.put("topics", topics);
    presenters.put("groups", groups);
    presenters.put("timeslices", timeslices);
    presenters.put("doctable", doctable);
    presenters.put("summary", summary);
    presenters.put("document", document);
    presenters.put("query", query);
    presenters.put("options", options);
    presenters.put("publish", publish);
    presenters.put("pubsetup", pubsetup);
    presenters.put("snapshot", snapshot);
    presenters.put("copy", copy);
  }

  /**
   * Hands out the live map itself, shared by all callers; looking up an unregistered name such as
   * viewport returns null from the HashMap.
   */
  @Override
  public Map<String, AsyncProvider<PresenterWidget>> get() {
    return presenters;
  }

}
