/*
 * Builds the application's root screen presenter, which fills the root layout and hosts the
 * viewport plus a set of named child presenters that it fetches lazily through async providers and
 * shows, hides or toggles in slots. Selection changes and query-option changes from the event bus
 * decide which of those children (document table, groups, topics, time slices) to load and whether
 * to reveal them, and they also update the indicator lights in the view. Recently used group and
 * time-slice ids live in two most-recent lists. These lists stay null until the server answers a
 * query for them, and each later selection is pushed to the front and saved back. The group and
 * time-slice popup menus are built from those lists and the full collections, and a global
 * key-preview handler maps Ctrl shortcuts onto the same load, toggle, undo and mouse-mode actions.
 */
package com.selririx.themescape.client.mvp.main;

import com.google.gwt.core.client.Callback;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.inject.client.AsyncProvider;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.MenuBar;
import com.google.gwt.user.client.ui.MenuItem;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PopupView;
import com.gwtplatform.mvp.client.Presenter;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.gwtplatform.mvp.client.annotations.NameToken;
import com.gwtplatform.mvp.client.annotations.ProxyStandard;
import com.gwtplatform.mvp.client.proxy.PlaceManager;
import com.gwtplatform.mvp.client.proxy.PlaceRequest;
import com.gwtplatform.mvp.client.proxy.ProxyPlace;
import com.gwtplatform.mvp.client.proxy.RevealRootLayoutContentEvent;
import com.selririx.themescape.client.command.CommandManager;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.event.DocSelectionEvent;
import com.selririx.themescape.client.event.DocSelectionHandler;
import com.selririx.themescape.client.event.MapOpenedEvent;
import com.selririx.themescape.client.event.MapOpenedEventHandler;
import com.selririx.themescape.client.event.PresenterLoadedEvent;
import com.selririx.themescape.client.event.PrintEvent;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.event.ServerErrorHandler;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.CurrentObjectSetEvent;
import com.selririx.themescape.client.model.CurrentObjectSetHandler;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.model.Preferences;
import com.selririx.themescape.client.mvp.groups.GroupsGridColumnLayout;
import com.selririx.themescape.client.mvp.timeslices.ChildIdGenerator;
import com.selririx.themescape.client.mvp.viewport.ViewportDisplay;
import com.selririx.themescape.client.place.ViewportAndSelectionPlace;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.selection.ManualSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.utils.BrowserUtils;
import com.selririx.themescape.client.utils.ContentUtils;
import com.selririx.themescape.shared.DateRange;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.ServiceException;
import com.selririx.themescape.shared.ThemescapeAnalytics;
import com.selririx.themescape.shared.TimeSliceDTO;
import com.selririx.themescape.shared.TimeSliceSelection;
import com.selririx.themescape.shared.rpc.QueryIdsResult;
import com.selririx.themescape.shared.rpc.QueryMostRecentIds;
import com.selririx.themescape.shared.rpc.UpdateRecentIds;
import com.selririx.themescape.shared.rpc.VoidResult;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Singleton, so the presentersLoaded cache, toggle map and recent-id lists are shared by every
 * caller for the life of the page; it also listens for selection, document, current-document,
 * query-option and server-error events.
 */
@Singleton
public class MainPresenter extends Presenter<MainDisplay, MainPresenter.MyProxy> implements ChangeSelectionHandler,
		DocSelectionHandler, CurrentObjectSetHandler<DocumentDTO>, ValueChangeHandler<QueryOptions>, ServerErrorHandler
{
	private static final Logger logger = Logger.getLogger(MainPresenter.class.getName());

	/**
	 * Created once through deferred binding; its SafeHtml methods escape the slice and group names
	 * passed to them before the menu labels are built.
	 */
	private static MainPresenter.Template template = GWT.create(MainPresenter.Template.class);

	/**
	 * Field-injected after the constructor has run, so the initial value only holds if no binding
	 * supplies it; revealPresenterIfNeeded reads it and, when false, updates toggle status but
	 * leaves every presenter unattached.
	 */
	@Inject
	@Named("arp")
	private boolean autoRevealPresentersOnLoad = true;

	private final DispatchAsync dispatcher;
	/**
	 * Maps a presenter name such as "doctable", "groups" or "snapshot" to the provider that
	 * fetches it; a name missing here is looked up as null in loadPresenter.
	 */
	private final Map<String, AsyncProvider<PresenterWidget>> namedPresenters;
	/**
	 * Cache of presenters already fetched, filled in the provider callback before anything else
	 * runs, so later loads of the same name skip the async fetch.
	 */
	private final Map<String, PresenterWidget> presentersLoaded = new HashMap<String, PresenterWidget>();
	/**
	 * Shared query options; this presenter listens to it (onValueChange) and also writes new
	 * values from the time-slice menu, which feeds back into onValueChange.
	 */
	private final HasValue<QueryOptions> queryOptions;
	private final HasValue<MapEntryDTO> mapEntry;
	private final ContentItemSelectionModel ciSelectionModel;
	private static GroupsGridColumnLayout layout;
	private final UIMessages msg;
	private final CommandManager commandManager;
	private final PlaceManager placeManager;
	/**
	 * Handles the "vp-sel" place request on reset.
	 */
	private final ViewportAndSelectionPlace vpsel;
	private final ViewportDisplay viewPort;
	private final DTOCollection<GroupDTO> groups;
	private final DTOCollection<TimeSliceDTO> slices;
	private final Preferences prefs;

	/**
	 * Format used for the dates shown in time-slice menu labels; dtoDateFormat below parses the
	 * yyyymmdd integers first.
	 */
	private final DateTimeFormat rangeDateFormat;
	private final DateTimeFormat dtoDateFormat;
	private final Parameters params;
	private final boolean published;

	/**
	 * Visible/hidden state per presenter name, changed by updateToggledStatus and read by
	 * togglePresenter; a missing key counts as not shown.
	 */
	private final Map<String, Boolean> toggleStatus = new HashMap<String, Boolean>();

	/**
	 * Set only by the presenter-tab selection handler, and consumed and cleared by the next
	 * revealPresenterIfNeeded call, which then skips toggle bookkeeping for every name except
	 * "topics".
	 */
	private boolean togglerFlag = false;

	/**
	 * Both lists are null until a QueryMostRecentIds call succeeds; code that reads them either
	 * checks for null or runs only after that load, and each is kept most recent first with at
	 * most MOST_RECENT_BUFFER_SIZE entries.
	 */
	private LinkedList<Integer> recentGroups = null;
	private LinkedList<Integer> recentTimeSlices = null;
	/**
	 * Keyed by positive child slice id and filled by idgen.createIdToRangeMapping from a parent
	 * slice; both the menu builder and the pruning in getMostRecentSlices read date ranges back
	 * from it.
	 */
	LinkedHashMap<Integer, DateRange> idToRangeMap = new LinkedHashMap<Integer, DateRange>();

	/**
	 * Number of recent entries shown at the top of each popup menu, out of the up to
	 * MOST_RECENT_BUFFER_SIZE that are kept and saved.
	 */
	public static final int MOST_RECENT_COUNT = 5;
	public static final int MOST_RECENT_BUFFER_SIZE = 20;

	/**
	 * Maps child slice ids back to their parent slice and builds their date ranges into
	 * idToRangeMap.
	 */
	private ChildIdGenerator idgen;

	/*
	 * This is a flag for ignoring events fired from programatic invocations. Events fired
	 * from user interaction with widget will fire an event in this layer regardless, but we
	 * need to make sure they do not inadvertently trigger a user inaction event from the LayoutPanel
	 * code - the changing of the selection in the layout panel also causes an event to be fired
	 * 
	 */
	private boolean ignorePresenterSelection = false;

	/**
	 * Wires the view, flags and handlers in a fixed order: default query options, feature
	 * visibility, bind(), the viewport slot, then menu, tab and keyboard handlers.
	 */
	@Inject
	public MainPresenter(final EventBus eventBus, MainDisplay display, MyProxy proxy,
			@Named("viewport") PresenterWidget viewportPresenter, Map<String, AsyncProvider<PresenterWidget>> namedPresenters,
			HasValue<QueryOptions> queryOptions, HasValue<MapEntryDTO> mapEntry, final DispatchAsync dispatcher, UIMessages msg,
			GroupsGridColumnLayout layout, Parameters params, DTOCollection<DocumentDTO> documents,
			ContentItemSelectionModel ciSelectionModel, CommandManager commandManager, final ViewportAndSelectionPlace vpsel,
			PlaceManager placeManager, ViewportDisplay viewPort, final DTOCollection<GroupDTO> groups,
			final DTOCollection<TimeSliceDTO> slices, @Named("DocDateFormat") DateTimeFormat rangeDateFormat,
			@Named("DTODocDateFormat") DateTimeFormat dtoDateFormat, @Named("pub") boolean published, final Preferences prefs,
			ChildIdGenerator idgen)
	{
		super(eventBus, display, proxy);

			this.dispatcher = dispatcher;
			this.namedPresenters = namedPresenters;
			this.queryOptions = queryOptions;
			this.mapEntry = mapEntry;
			this.ciSelectionModel = ciSelectionModel;
			MainPresenter.layout = layout;
			this.msg = msg;
			this.commandManager = commandManager;
			this.placeManager = placeManager;
			this.vpsel = vpsel;
			this.viewPort = viewPort;
			this.groups = groups;
			this.slices = slices;
			this.prefs = prefs;
			this.params = params;
			this.rangeDateFormat = rangeDateFormat;
			this.dtoDateFormat = dtoDateFormat;
			this.published = published;
			this.idgen = idgen;

			// Guarantees a non-null value so later code such as showTimeSliceToolMenu can call
			// getValue().getTimeSliceSelection() without a null check.
			if (this.queryOptions.getValue() == null)
			{
				this.queryOptions.setValue(new QueryOptions());
			}

			// Each optional feature is hidden unless its parameter is true; a missing parameter
			// falls back to false.
			display.getPublishSetupVisible().setVisible(params.getBoolean("publish_feature", false));
			display.getPrintVisible().setVisible(params.getBoolean("print_feature", false));
			display.getSearchVisible().setVisible(params.getBoolean("search_feature", false));

			// The help link and help image are shown only when a help page address is configured,
			// matching the Window.open calls in onBind that read the same parameter.
			display.getHelpVisibility().setVisible(params.get("applet_help_page", null) != null);
			display.getHelpImgVisibility().setVisible(params.get("applet_help_page", null) != null);

			// Running bind() here invokes onBind, so the event-bus and view click handlers
			// registered there are in place before the viewport is set and the constructor's own
			// handlers are added.
			bind();

			// The viewport sits in its own "viewport" slot, separate from the slots named after
			// lazily loaded presenters.
			setInSlot("viewport", viewportPresenter, false);

			// A tab or entry chosen in the presenter selector loads and reveals that presenter by
			// its name.
			display.getPresenterSelection().addSelectionHandler(new SelectionHandler<String>()
			{
				@Override
				public void onSelection(SelectionEvent<String> event)
				{
					if (ignorePresenterSelection)
					{
						return;
					}

					// If the presenter is not cached yet, loadPresenter returns before the async
					// reveal runs, so ignorePresenterSelection is cleared early while togglerFlag
					// stays set until revealPresenterIfNeeded consumes it.
					ignorePresenterSelection = true;
					togglerFlag = true;
					loadPresenter(event.getSelectedItem(), true);
					ignorePresenterSelection = false;
				}
			});

			// Opens the time-slice popup; slices.fetchAll runs first so the collection is complete
			// before the menu reads names and ranges from it.
			display.getTimeSlicesMenu().addClickHandler(new ClickHandler()
			{
				@Override
				public void onClick(ClickEvent event)
				{
					ThemescapeAnalytics.trackEvent("di-themescape-gutter-menu", "dropup-opened");

					// Lazy fetch to get the full popup info.
					slices.fetchAll(display, new Callback<List<TimeSliceDTO>, Throwable>()
					{
						@Override
						public void onFailure(Throwable reason)
						{
							getEventBus().fireEvent(new ServerErrorEvent(reason));
						}

						@Override
						public void onSuccess(List<TimeSliceDTO> result)
						{
							// When the recent list is already loaded the menu is built at once;
							// otherwise it is fetched first and the menu is shown from the server
							// callback.
							if (recentTimeSlices != null)
							{
								showTimeSliceToolMenu();
							}
							else
							{
								logger.fine("Querying most recent Ids for time slices" + TimeSliceDTO.class.getName());
								QueryMostRecentIds action = new QueryMostRecentIds(TimeSliceDTO.class);
								dispatcher.execute(action, new AsyncCallback<QueryIdsResult>()
								{
									@Override
									public void onSuccess(QueryIdsResult idresults)
									{
										// Replaces any earlier list; inserting from the last id to
										// the first with addFirst keeps the server's order, e.g.
										// ids [4, 8, 2] end up as [4, 8, 2].
										recentTimeSlices = new LinkedList<Integer>();
										logger.fine("Got " + idresults.getIds().length + " recent ids of "
												+ TimeSliceDTO.class.getName());
										for (int i = idresults.getIds().length - 1; i > -1; i--)
										{
											// Ids above 32767 are stored negated, e.g. 40000
											// becomes -40000, which is how getMostRecentSlices and
											// addTimeSliceItem tell child slices from top-level
											// ones.
											if (idresults.getIds()[i] > 32767)
											{
												addToMostRecentSlices(-idresults.getIds()[i]);
											}
											else
											{
												addToMostRecentSlices(idresults.getIds()[i]);
											}
										}
										showTimeSliceToolMenu();
									}

									@Override
									public void onFailure(Throwable e)
									{
										logger.log(Level.SEVERE,
												"Error querying recent ids of " + TimeSliceDTO.class.getName(), e);
										eventBus.fireEvent(new ServerErrorEvent(e));
									}
								});
							}

						}
					});

				}
			});

			// Same flow as the time-slice menu: fetch all groups, then load the recent group ids
			// once and build the group popup.
			display.getGroupsMenu().addClickHandler(new ClickHandler()
			{
				@Override
				public void onClick(ClickEvent event)
				{
					ThemescapeAnalytics.trackEvent("di-themescape-gutter-menu", "dropup-opened");

					// Lazy fetch to get the full popup info.
					groups.fetchAll(display, new Callback<List<GroupDTO>, Throwable>()
					{
						@Override
						public void onFailure(Throwable reason)
						{
							getEventBus().fireEvent(new ServerErrorEvent(reason));
						}

						@Override
						public void onSuccess(List<GroupDTO> result)
						{
							if (recentGroups != null)
							{
								showGroupToolMenu();
							}
							else
							{
								logger.fine("Querying most recent Ids for groups" + GroupDTO.class.getName());
								QueryMostRecentIds action = new QueryMostRecentIds(GroupDTO.class);
								dispatcher.execute(action, new AsyncCallback<QueryIdsResult>()
								{
									@Override
									public void onSuccess(QueryIdsResult idresults)
									{
										// Group ids are stored as received, with no sign change,
										// unlike the time-slice list.
										recentGroups = new LinkedList<Integer>();
										logger.log(Level.FINE,
												"Got recent ids" + idresults.getIds().length + " : " + GroupDTO.class.getName());
										for (int i = idresults.getIds().length - 1; i > -1; i--)
										{
											addToMostRecentGroups(idresults.getIds()[i]);
										}
										showGroupToolMenu();
									}

									@Override
									public void onFailure(Throwable e)
									{
										logger.log(Level.SEVERE,
												"Error querying recent ids of " + GroupDTO.class.getName(), e);
										eventBus.fireEvent(new ServerErrorEvent(e));
									}
								});
							}
						}
					});
				}
			});

			// The handler method onCurrentObjectSet has an empty body, so registering here has no
			// visible effect.
			documents.addCurrentObjectSetHandler(this);

			// A native preview handler sees every key event in the page before widgets do, so
			// these shortcuts work wherever focus is, apart from the undo/redo exception below.
			Event.addNativePreviewHandler(new Event.NativePreviewHandler()
			{
				@Override
				public void onPreviewNativeEvent(Event.NativePreviewEvent event)
				{
					NativeEvent ne = event.getNativeEvent();
					int eventType = event.getTypeInt();
					boolean keyHandled = false;
					switch (eventType)
					{
						case Event.ONKEYDOWN:
							// Only Ctrl combinations are checked; Ctrl-M, Ctrl-U and the other
							// cases compare the upper-case key codes noted on each case.
							if (ne.getCtrlKey())
							{
								// Shortcuts are matched by the upper-case key code.
								switch (ne.getKeyCode())
								{
									case 77: // Ctrl-M
										loadPresenter("snapshot", true);
										keyHandled = true;
										break;

									case 73: // Ctrl-I
										togglePresenter("topics", true);
										keyHandled = true;
										break;

									case 84: // Ctrl-T
										togglePresenter("timeslices", true);
										keyHandled = true;
										break;

									case 85: // Ctrl-U
										// The shortcut opens the publish presenter only while the
										// publish menu is enabled, but the key is marked handled
										// either way so the browser's own Ctrl-U action does not
										// run.
										if (display.getPublishMenuEnabled().isEnabled())
										{
											loadPresenter("publish", true);
										}
										keyHandled = true;
										break;

									case 71: // Ctrl-G
										togglePresenter("groups", true);
										keyHandled = true;
										break;

									case 89: // Ctrl-Y Redo Action
										// Inside a text input or textarea the event is left alone
										// by returning early, so the browser's native text undo
										// and redo still work there.
										if (!isTextEditor(getActiveElement()))
										{
											commandManager.redo(null);
											keyHandled = true;
										}
										else
										{
											return;
										}
										break;
									case 90: // Ctrl-Z Undo Action
										if (!isTextEditor(getActiveElement()))
										{
											commandManager.undo(null);
											keyHandled = true;
										}
										else
										{
											return;
										}
										break;
									case 81: // Ctrl-Q
										togglePresenter("query", true);
										keyHandled = true;
										break;

									case 78: // Ctrl-N
										viewPort.getMouseMode().setValue(ViewportDisplay.MouseMode.NAVIGATION, true);
										keyHandled = true;
										break;

									case 82: // Ctrl-R
										viewPort.getMouseMode().setValue(ViewportDisplay.MouseMode.FREE_SELECTION, true);
										keyHandled = true;
										break;

									case 76: // Ctrl-L
										viewPort.getMouseMode().setValue(ViewportDisplay.MouseMode.LABEL_EDIT, true);
										keyHandled = true;
										break;

									case 69: // Ctrl-E
										viewPort.getMouseMode().setValue(ViewportDisplay.MouseMode.SIMPLE_SELECTION, true);
										keyHandled = true;
										break;

									case 68: // Ctrl-D
										togglePresenter("doctable", true);
										keyHandled = true;
										break;
								}
							}
					}

					// Consuming, cancelling and preventing the default keeps both other widgets
					// and the browser from acting on a shortcut handled here.
					if (keyHandled)
					{
						event.consume();
						event.cancel();
						ne.preventDefault();
					}

				}
			});

	}

	@Override
	protected void revealInParent()
	{
		// Places this presenter's view in the root layout panel rather than inside another
		// presenter.
		RevealRootLayoutContentEvent.fire(this, this);
	}

	/**
	 * Only INPUT elements of type "text" and TEXTAREA elements count; other input types such as
	 * "password" return false, so undo/redo shortcuts act on the command stack there.
	 */
	private boolean isTextEditor(Element elem)
	{
		if ("INPUT".equals(elem.getTagName()))
		{
			InputElement input = InputElement.as(elem);
			if ("text".equals(input.getType()))
			{
				return true;
			}
		}
		else if ("TEXTAREA".equals(elem.getTagName()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads the document's focused element through JSNI for the undo/redo check.
	 */
	private native Element getActiveElement() /*-{
		 return $doc.activeElement;
		}-*/;

	/**
	 * Updates toggle status first, then attaches or reveals the presenter; firstTime is passed
	 * only to the popup slot, and presenters whose style contains "passive" are never attached
	 * here.
	 */
	private void revealPresenterIfNeeded(String name, PresenterWidget presenter, boolean firstTime)
	{
		Widget widget = presenter.getView().asWidget();

		//Add or remove items from the toggle status map.
		if (!togglerFlag)
		{
			// Normal loads flip status; loads from the presenter selector skip this so the
			// selector does not disturb the mutually exclusive state of the four shortcut names.
			updateToggledStatus(name);
		}

		if (togglerFlag && name.equals("topics"))
		{
			updateToggledStatus(name);
		}
		// Cleared here so only the single reveal that follows a selector choice is affected.
		togglerFlag = false;

		// No auto-reveal, so initially load is hidden.
		if (!autoRevealPresentersOnLoad)
		{
			return;
		}

		// If this presenter is passive, do not attach it.
		if (widget.getStyleName() == null)
		{
			// A widget with no style name is treated like a passive one and left unattached.
			return;
		}

		if (widget.getStyleName().contains("passive"))
		{
			return;
		}

		// Popup views toggle: a visible popup is removed from the popup slot and a hidden one is
		// added.
		if (presenter.getView() instanceof PopupView)
		{
			if (presenter.isVisible())
			{
				removeFromPopupSlot(presenter);
			}
			else
			{
				addToPopupSlot(presenter, firstTime);
			}
		}
		else
		{
			// Add the presenter to the slot.
			if (!presenter.isVisible())
			{
				// Add it to the slot, visibility may or may not be set so force it and layout.
				setInSlot(name, presenter, false);

				// Setting the slot alone may leave the widget hidden, so it is revealed and the
				// layout recomputed explicitly.
				getView().revealWidget(presenter.asWidget());
				getView().forceLayout();
			}
			else
			{
				// Visible but may be hidden, reveal it and force layout.
				getView().revealWidget(presenter.asWidget());
				getView().forceLayout();
			}
		}
	}

	/**
	 * The four names whose toggle state is kept mutually exclusive by updateToggleStatus;
	 * updateToggledStatus repeats these names literally, so both places must change together.
	 */
	private String[] namedTokensForShorcuts = { "groups", "query", "timeslices", "topics" };

	/**
	 * A shown name becomes hidden; a hidden or unknown name outside the four shortcut names
	 * becomes shown; a hidden shortcut name becomes the only shown one of the four. Example: with
	 * "groups" true, loading "query" sets query true and groups, timeslices and topics false.
	 */
	private void updateToggledStatus(String name)
	{
		// If its in the map, and the status is true
		if (toggleStatus.get(name) != null && toggleStatus.get(name) == true)
		{
			toggleStatus.put(name, false);
		}
		else if (!name.equals("groups") && !name.equals("query") && !name.equals("timeslices") && !name.equals("topics"))
		{
			// if not in the namedTokensForShorcuts
			toggleStatus.put(name, true);
		}
		else
		{
			if (name.equals("groups"))
			{
				updateToggleStatus("groups");
			}
			else if (name.equals("query"))
			{
				updateToggleStatus("query");
			}
			else if (name.equals("timeslices"))
			{
				updateToggleStatus("timeslices");
			}
			else if (name.equals("topics"))
			{
				updateToggleStatus("topics");
			}
		}
	}

	/**
	 * Hides and unslots only when the status is true, then flips that status through
	 * updateToggledStatus.
	 */
	private void hidePresenterIfNeeded(String name, PresenterWidget presenter)
	{
		if (toggleStatus.get(name) == true)
		{
			getView().hideWidget(presenter.asWidget());
			removeFromSlot(name, presenter);
		}

		updateToggledStatus(name);
	}

	/**
	 * Updates the toggle status hashmap.
	 * Sets each named token to false except for the targetToken
	 * @param targetToken
	 */
	private void updateToggleStatus(String targetToken)
	{
		// After this loop exactly one of the four names is true and the other three are false.
		for (String namedToken : namedTokensForShorcuts)
		{
			toggleStatus.put(namedToken, targetToken.equals(namedToken));
		}
	}

	/**
	 * Loads the presenter and reveals it on first load and on every later call.
	 */
	private void loadPresenter(String name)
	{
		loadPresenter(name, true, true);
	}

	/**
	 * Always reveals on first load; revealIfAlreadyLoaded decides whether an already cached
	 * presenter is revealed again.
	 */
	private void loadPresenter(String name, boolean revealIfAlreadyLoaded)
	{
		loadPresenter(name, true, revealIfAlreadyLoaded);
	}

	/**
	 * Load and reveal a presenter, gets it asynchronously.
	 * 
	 * @param name
	 * @param revealIfFirstTime - will always reveal the presenter if it is not already visible.
	 * @param revealIfAlreadyLoaded - if the presenter has already loaded, attempt reveal.
	 */
	public void loadPresenter(String name, boolean revealIfFirstTime, boolean revealIfAlreadyLoaded)
	{
		loadPresenter(name, revealIfFirstTime, revealIfAlreadyLoaded, null);
	}

	/**
	 * If the presenter is toggled on, this will hide it
	 * If the presenter is not toggled on, this will show it
	 * @param name
	 */
	private void togglePresenter(String name, boolean revealIfAlreadyLoaded)
	{
		// A true status hides the presenter; a false or missing status loads it, and the resulting
		// reveal flips the status to true.
		if (toggleStatus.get(name) != null && toggleStatus.get(name) == true)
		{
			hidePresenter(name);
		}
		else
		{
			loadPresenter(name, revealIfAlreadyLoaded);
		}
	}

	/**
	 * Hide a presenter that is currently visible. If the presenter is not visible does nothing.
	 * @param name
	 */
	private void hidePresenter(String name)
	{
		// Does nothing for a presenter that has never been fetched.
		if (presentersLoaded.containsKey(name))
		{
			hidePresenterIfNeeded(name, presentersLoaded.get(name));
		}
	}

	/**
	 * Core loader: a cached presenter is optionally revealed and eventToFire is fired at once;
	 * otherwise the provider fetches it, caches it, optionally reveals it, fires
	 * PresenterLoadedEvent and then eventToFire. The event is fired only after the presenter
	 * exists, so the print click and re-fired query-option changes can reach it.
	 */
	private void loadPresenter(String name, boolean revealIfFirstTime, boolean revealIfAlreadyLoaded, final GwtEvent eventToFire)
	{
		logger.info("Loading presenter " + name);

		if (presentersLoaded.containsKey(name))
		{
			if (revealIfAlreadyLoaded)
			{
				revealPresenterIfNeeded(name, presentersLoaded.get(name), false);
			}

			if (eventToFire != null)
			{
				getEventBus().fireEvent(eventToFire);
			}

			return;
		}

		// Errors from the provider are reported as ServerErrorEvent on the event bus, which
		// onServerError logs.
		AsyncProvider<PresenterWidget> provider = namedPresenters.get(name);
		logger.info("Using async provider " + provider);

		provider.get(new AsyncCallback<PresenterWidget>()
		{
			@Override
			public void onFailure(Throwable caught)
			{
				logger.log(Level.SEVERE, "Presenter failed to load" + name, caught);
				getEventBus().fireEvent(new ServerErrorEvent(caught));
			}

			@Override
			public void onSuccess(PresenterWidget result)
			{
				logger.info("Presenter loaded " + name);
				// Cached before the NullPresenter check, so a NullPresenter is stored too and
				// later calls take the cached path.
				presentersLoaded.put(name, result);

				// A NullPresenter is neither revealed nor announced, and eventToFire is not fired
				// on this first load.
				if (result instanceof NullPresenter)
				{
					return; // null presenters should be ignored.
				}

				logger.fine("Revealing presenter " + name);
				if (revealIfFirstTime)
				{
					revealPresenterIfNeeded(name, result, true);
				}

				getEventBus().fireEvent(new PresenterLoadedEvent(name, result));

				// Fired after PresenterLoadedEvent, so listeners of that event have seen the new
				// presenter first.
				if (eventToFire != null)
				{
					getEventBus().fireEvent(eventToFire);
				}
			}
		});
	}

	/**
	 * Decides which presenters to load from the new selection and its source, then records group
	 * ids in the recent list and sets the indicator lights.
	 */
	@Override
	public void onChangeSelection(ChangeSelectionEvent event)
	{
		boolean isAutomaticallyShowDocumentViewer = prefs.isAutomaticallyShowDocumentViewer();

		// This branch runs only when the selection is non-null and its mode differs from the
		// model's current mode; a null selection or the same mode goes to the else branch.
		if (event.getSelection() != null && ciSelectionModel.getCurrentMode() != event.getMode())
		{
			// Force the doctable if not showing, do this here at top so its on top of the ordering
			if (event.getSelection() instanceof GroupSelection)
			{
				if (isAutomaticallyShowDocumentViewer)
					loadPresenter("doctable", true);
				else
				{
					loadPresenter("doctable", false, false);
				}
			}
			else
			{
				loadPresenter("doctable", true);
			}

			// UI-sourced selections avoid re-revealing presenters that are already loaded, and
			// query-sourced ones avoid showing the groups presenter.
			boolean isFromUI = event.getSelectionSource() == Selection.Source.UI;
			boolean isFromQuery = event.getSelectionSource() == Selection.Source.QUERY;

			switch (event.getMode())
			{
				case GROUP: // Always load the groups view when group combine selection is made.
					// Trace for a UI selection without a topic index: groups gets
					// revealIfFirstTime true and revealIfAlreadyLoaded false, so it is shown only
					// the first time it loads.
					GroupSelection groupSelection = (GroupSelection) event.getSelection();

					// Load topics when topics are available and selected. Show groups only if topics are
					// not available.

					if (groupSelection.hasTopicIndex())
					{
						Set<Integer> topicSelection = groupSelection.getTopicIds();

						boolean topicsSelected = !topicSelection.isEmpty();
						if (topicsSelected)
						{
							loadPresenter("topics", !isFromUI);
						}
					}

					// Load the groups Presenter (but not for topics)
					loadPresenter("groups", (!groupSelection.hasTopicIndex() && !isFromQuery),
							!isFromUI && !groupSelection.hasTopicIndex() && !isFromQuery);

					break;
				case TOPIC:
					loadPresenter("topics", !isFromUI);
					break;
			}
		}
		else
		{
			// In the same mode, group selections follow the viewer preference, manual selections
			// only fill the table, other non-null selections reveal it, and a null selection loads
			// nothing.
			if (event.getSelection() instanceof GroupSelection)
			{
				// Force the doctable if not showing
				if (isAutomaticallyShowDocumentViewer)
					loadPresenter("doctable", true);
				else
					loadPresenter("doctable", false, false);
			}
			else if (event.getSelection() instanceof ManualSelection)
			// Populate doctable without showing
			{
				loadPresenter("doctable", false, false);
			}
			else if (!(event.getSelection() instanceof GroupSelection) && event.getSelection() != null)
			{
				// Force the doctable if not showing
				loadPresenter("doctable", true);
			}
		}

		// Update the LED's
		if (event.getSelection() instanceof GroupSelection)
		{
			// The query below is asynchronous, so recentGroups is still null for the rest of this
			// event and the ids of this selection are not added.
			if (recentGroups == null)
			{
				queryMostRecentGroupIds();
			}
			GroupSelection groupSelection = (GroupSelection) event.getSelection();
			// Every add returns true, so the ids are saved for every group selection once the
			// recent list has been loaded; a selection made before that (from the URL) is not
			// recorded.
			boolean newlyAdded = recentGroups != null;
			// add each selection to most recent
			for (int id : groupSelection.getGroupIds())
			{
				if (id != 0 && newlyAdded)
				{
					newlyAdded = addToMostRecentGroups(id); // record the most recent ones.
				}
			}
			// When the list has been loaded it is saved even if every id in the selection was 0
			// and nothing was added.
			if (newlyAdded)
			{
				logger.fine("Saving most recent Ids for groups" + GroupDTO.class.getName());
				// Deleted and parent groups are pruned from the list before the first 20 ids are
				// sent to the server.
				int[] recentIds = getMostRecentGroups(true, MOST_RECENT_BUFFER_SIZE);
				dispatcher.execute(new UpdateRecentIds(GroupDTO.class, recentIds), new AsyncCallback<VoidResult>()
				{
					@Override
					public void onSuccess(VoidResult result)
					{
						logger.log(Level.FINE, "Successfully saved recent group Ids to hbase");
					}

					@Override
					public void onFailure(Throwable e)
					{
						logger.log(Level.SEVERE, "Error saving recent group ids" + GroupDTO.class.getName(), e);
						getEventBus().fireEvent(new ServerErrorEvent(e));
					}
				});
			}
			// Exactly one of each selected/unselected light pair is visible; topics count as
			// selected only with a topic index and at least one topic id.
			boolean groupsSelected = !groupSelection.getGroupIds().isEmpty();
			getView().getGroupsSelectedLedVisible().setVisible(groupsSelected);
			getView().getGroupsUnselectedLedVisible().setVisible(!groupsSelected);

			boolean topicsSelected = groupSelection.hasTopicIndex() && !groupSelection.getTopicIds().isEmpty();
			getView().getTopicsSelectedLedVisible().setVisible(topicsSelected);
			getView().getTopicsUnselectedLedVisible().setVisible(!topicsSelected);
		}
		else
		{
			// Any non-group selection, including null, resets all lights to unselected, including
			// the topic search pair.
			getView().getGroupsSelectedLedVisible().setVisible(false);
			getView().getGroupsUnselectedLedVisible().setVisible(true);
			getView().getTopicsSelectedLedVisible().setVisible(false);
			getView().getTopicsUnselectedLedVisible().setVisible(true);
			getView().geTopicSearchSelectedLedVisible().setVisible(false);
			getView().geTopicUnSearchSelectedLedVisible().setVisible(true);
		}
	}

	@Override
	public void onDocSelection(DocSelectionEvent event)
	{
	}

	/**
	 * Publishes the new options to RemoteSet, records and saves the selected time slice, loads the
	 * time-slice presenter with this event re-fired, and updates the time-slice lights.
	 */
	@Override
	public void onValueChange(ValueChangeEvent<QueryOptions> event)
	{
		// Stored statically on RemoteSet so later remote queries pick up the current options.
		RemoteSet.setCurrentQueryOptions(event.getValue());

		TimeSliceSelection timeSliceSelection = event.getValue().getTimeSliceSelection();

		if (timeSliceSelection != null)
		{
			// As with groups, the async query leaves the list null for this call, so the slice is
			// not recorded here.
			if (recentTimeSlices == null)
			{
				queryMostRecentSliceIds();
			}
			// Not recorded before the recent list has been loaded, as for a slice from the URL.
			boolean newlyAdded = recentTimeSlices != null && addToMostRecentSlices(timeSliceSelection.getTimeSliceId()); // record the most recent ones.
			if (newlyAdded)
			{
				logger.fine("Saving most recent Ids for TimeSlices: " + timeSliceSelection.getTimeSliceId() + " ");
				// Persistent form: negated child ids are turned positive again, e.g. -40000 is
				// saved as 40000, matching what the load path negates.
				int[] recentIds = getMostRecentSlices(true, true, MOST_RECENT_BUFFER_SIZE);
				// Pruning can leave the list empty, in which case nothing is sent.
				if (recentIds.length > 0)
				{
					dispatcher.execute(new UpdateRecentIds(TimeSliceDTO.class, recentIds), new AsyncCallback<VoidResult>()
					{
						@Override
						public void onSuccess(VoidResult result)
						{
							logger.log(Level.FINE, "Successfully saved recent TimeSlice Ids to hbase: "
									+ recentTimeSlices.toString() + " persistent: " + recentIds);
						}

						@Override
						public void onFailure(Throwable e)
						{
							logger.log(Level.SEVERE, "Error saving recent Time Slice ids" + TimeSliceDTO.class.getName() + " : "
									+ recentTimeSlices.toString(), e);
							getEventBus().fireEvent(new ServerErrorEvent(e));
						}
					});
				}
			}
			// The presenter is revealed only for options restored from history that also ask for
			// history saving; otherwise it is loaded quietly and receives this event.
			boolean reveal = event.getValue().isFromHistory() && event.getValue().isSaveHistory();

			loadPresenter("timeslices", reveal, reveal, event);

		}

		getView().getTimeSlicesSelectedLedVisible().setVisible(timeSliceSelection != null);
		getView().getTimeSlicesUnselectedLedVisible().setVisible(timeSliceSelection == null);
	}

	/**
	 * Appends one stack frame per entry, each followed by a "<br/>" separator.
	 */
	private void printStackTrace(StackTraceElement[] stackTrace, StringBuilder output)
	{
		for (StackTraceElement element : stackTrace)
		{
			output.append(element.toString());
			output.append("<br/>");
		}
	}

	/**
	 * Writes the exception text, then status code and message for HTTP status failures, then the
	 * client stack frames.
	 */
	private void printThrowable(Throwable ex, StringBuilder output)
	{
		output.append(ex.toString());
		output.append("<br/>");
		if (ex instanceof StatusCodeException)
		{
			StatusCodeException sce = (StatusCodeException) ex;
			output.append(" status code=").append(sce.getStatusCode()).append("<br/>");
			output.append(" msg=").append(sce.getMessage()).append("<br/>");
		}
		printStackTrace(ex.getStackTrace(), output);
	}

	/**
	 * Logs the bare message, then a combined client and, for ServiceException, server stack trace
	 * at severe level; nothing is shown to the user here.
	 */
	@Override
	public void onServerError(ServerErrorEvent event)
	{
		logger.severe(event.getCaught().getMessage());

		StringBuilder sb = new StringBuilder();
		sb.append("Client stack trace: <br/>");
		printThrowable(event.getCaught(), sb);

		if (event.getCaught() instanceof ServiceException)
		{
			ServiceException serviceException = (ServiceException) event.getCaught();
			sb.append("Server stack trace: <br/>");
			sb.append(serviceException.getStackTraceString());
		}

		logger.severe(sb.toString());
	}

	/**
	 * Writes to the browser console's debug channel through JSNI.
	 */
	private native static void debugMessage(String message)
	/*-{
		$wnd.console.debug(message);
	}-*/;

	/**
	 * Registers event-bus and value handlers and the view's click handlers; the constructor calls
	 * bind(), so this runs during construction.
	 */
	@Override
	protected void onBind()
	{
		getEventBus().addHandler(ServerErrorEvent.TYPE, this);
		getEventBus().addHandler(ChangeSelectionEvent.TYPE, this);
		getEventBus().addHandler(DocSelectionEvent.TYPE, this);
		getEventBus().addHandler(DocSelectionEvent.TYPE, this);

		// Every QueryOptions change, including those made from the time-slice menu, goes through
		// onValueChange.
		queryOptions.addValueChangeHandler(this);

		getView().getOptionsToolClick().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				ThemescapeAnalytics.trackEvent("di-themescape-options", "opened");
				loadPresenter("options");
			}
		});

		getView().getPublishSetup().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				ThemescapeAnalytics.trackEvent("di-themescape-publish-settings", "opened");

				loadPresenter("pubsetup");
			}
		});

		getView().getPublishMenu().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				ThemescapeAnalytics.trackEvent("di-themescape-gutter-menu", "publish-clicked");
				loadPresenter("publish");
			}
		});

		getView().getSnapshot().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				ThemescapeAnalytics.trackEvent("di-themescape-snapshot", "snapshot-clicked");

				loadPresenter("snapshot");
			}
		});

		getView().getPrint().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				ThemescapeAnalytics.trackEvent("di-themescape-print", "print-clicked");

				// Loads the snapshot presenter without revealing it and fires PrintEvent once it
				// exists, whether it was cached or newly fetched.
				loadPresenter("snapshot", false, false, new PrintEvent());
			}
		});

		getView().getSearch().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				ThemescapeAnalytics.trackEvent("di-themescape-innovation-search", "search-open-clicked");
			}
		});

		// On opening a map: stores its entry, forces the published flag in a published deployment,
		// may remove the first stack panel, reloads both recent lists and enables publishing only
		// for writable maps.
		getEventBus().addHandler(MapOpenedEvent.TYPE, new MapOpenedEventHandler()
		{
			@Override
			public void onMapOpened(MapOpenedEvent event)
			{
				MapEntryDTO dto = event.getResult().getMapEntry();

				// With the published flag set, dto is always non-null and published afterwards, so
				// writable below is false and both publish menus are disabled.
				if (published)
				{
					if (dto == null)
					{
						dto = new MapEntryDTO();
					}

					dto.setPublished(true); // Force this state
				}
				mapEntry.setValue(dto, true);

				// The first stack panel is removed only for entries with version above 7 whose
				// content set passes ContentUtils.isPat.
				String contentSet = params.get("content", null);
				if (mapEntry.getValue() != null && mapEntry.getValue().getVersion() > 7 && ContentUtils.isPat(contentSet))
				{
					getView().getStackLayoutPanel().remove(0);
				}
				// If the map is published, no modifications are allowed.
				boolean writable = (dto == null || !dto.isPublished());

				// Query the most recent group and slice ids
				queryMostRecentGroupIds();
				// Each map open reloads both recent lists from the server, replacing whatever was
				// held for the previous map.
				queryMostRecentSliceIds();

				// Enable or disable the publish menu items based on this condition.
				getView().getPublishSetupEnabled().setEnabled(writable);
				getView().getPublishMenuEnabled().setEnabled(writable);
			}
		});

		getView().getHelpClick().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				ThemescapeAnalytics.trackEvent("di-themescape-help", "help-clicked");
				// Opens the configured help page in the configured window target, "_blank" by
				// default.
				Window.open(params.get("applet_help_page", null), params.get("applet_help_target", "_blank"),
						"resizable=yes,scrollbars=yes,status=yes");
			}
		});

		getView().getHelpImgClick().addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				ThemescapeAnalytics.trackEvent("di-themescape-help", "help-clicked");
				Window.open(params.get("applet_help_page", null), params.get("applet_help_target", "_blank"),
						"resizable=yes,scrollbars=yes,status=yes");
			}

		});
	}

	@Override
	public void onCurrentObjectSet(CurrentObjectSetEvent<DocumentDTO> event)
	{

	}

	/**
	 * Reset re-applies the current place request to the viewport and selection place, but only for
	 * the "vp-sel" token or an empty token.
	 */
	@Override
	protected void onReset()
	{
		PlaceRequest request = placeManager.getCurrentPlaceRequest();

		if ("vp-sel".equals(request.getNameToken()) || "".equals(request.getNameToken()))
		{
			vpsel.handleRequest(request);
		}
	}

	/**
	 * Adds one menu item for a slice; a positive id is a top-level slice, while zero or a negative
	 * id is a negated child id resolved to its parent. Returns false and adds nothing when the
	 * slice is not in the collection.
	 */
	private boolean addTimeSliceItem(final PopupPanel popup, MenuBar menuBar, int id, int start, int end)
	{
		if (id > 0)
		{
			TimeSliceDTO timeSliceDTO = slices.getById(id);
			if (null != timeSliceDTO)
			{
				// Range ends are yyyymmdd integers, converted to text, parsed with the DTO format
				// and reformatted for display.
				Date startDate = dtoDateFormat.parse(DocumentDTO.toYYYYMMDD(start));
				Date endDate = dtoDateFormat.parse(DocumentDTO.toYYYYMMDD(end));
				SafeHtml label = template.sliceMenu(timeSliceDTO.getName(), rangeDateFormat.format(startDate),
						rangeDateFormat.format(endDate));
				final TimeSliceSelection selection = new TimeSliceSelection(id, new DateRange(start, end));

				menuBar.addItem(new MenuItem(label, new Scheduler.ScheduledCommand()
				{
					@Override
					public void execute()
					{
						ThemescapeAnalytics.trackEvent("di-themescape-gutter-menu", "dropup-item-select");

						popup.hide();

						// Built from the current options with the two flags passed true; selecting
						// the slice that is already active clears the selection instead.
						getView().revealWidget(popup);

						// Sets the time slice
						QueryOptions options = new QueryOptions(queryOptions.getValue(), true, true);

						// Toggle selection
						if (options.getTimeSliceSelection() != null && id == options.getTimeSliceSelection().getTimeSliceId())
						{
							options.setTimeSliceSelection(null);
							queryOptions.setValue(options, true);
						}
						else
						{
							options.setTimeSliceSelection(selection);
							queryOptions.setValue(options, true);
						}

						// Re-fires the current content selection as a UI change so selection
						// listeners re-run against the new time slice.
						Selection currentSelection = ciSelectionModel.getCurrentSelection();
						getEventBus().fireEvent(new ChangeSelectionEvent(currentSelection, Selection.Source.UI));
					}
				}));

				return true;
			}
		}
		else
		{
			// Child ids reach here negated, so the id is negated back before looking up the
			// parent, e.g. -40000 looks up the parent of 40000.
			int parentId = idgen.getParentId(-id);
			TimeSliceDTO timeSliceDTO = slices.getById(parentId);

			if (null != timeSliceDTO)
			{
				Date startDate = dtoDateFormat.parse(DocumentDTO.toYYYYMMDD(start));
				Date endDate = dtoDateFormat.parse(DocumentDTO.toYYYYMMDD(end));

				SafeHtml label;
				// To display only single date for Time slice with one Month interval.
				if (timeSliceDTO.getIntervalMonths() == 1
						&& rangeDateFormat.format(startDate).toString().substring(0, 6)
								.matches(rangeDateFormat.format(endDate).toString().substring(0, 6)))
				{
					// For one-month slices whose formatted start and end share their first six
					// characters, the label shows one date instead of a range.
					label = template.sliceMenuMontly(timeSliceDTO.getName(), rangeDateFormat.format(startDate));
				}
				else
				{
					label = template.sliceMenu(timeSliceDTO.getName(), rangeDateFormat.format(startDate),
							rangeDateFormat.format(endDate));
				}

				// The selection is recorded against the parent id with the child's date range,
				// which is why the toggle test compares against parentId.
				final TimeSliceSelection selection = new TimeSliceSelection(timeSliceDTO.getId(), new DateRange(start, end));

				menuBar.addItem(new MenuItem(label, new Scheduler.ScheduledCommand()
				{
					@Override
					public void execute()
					{
						ThemescapeAnalytics.trackEvent("di-themescape-gutter-menu", "dropup-item-select");

						popup.hide();

						getView().revealWidget(popup);

						// Sets the time slice
						QueryOptions options = new QueryOptions(queryOptions.getValue(), true, true);

						// Toggle selection
						if (options.getTimeSliceSelection() != null && parentId == options.getTimeSliceSelection().getTimeSliceId())
						//Compare the parent ID of the selected virtual time slice.
						{
							options.setTimeSliceSelection(null);
							queryOptions.setValue(options, true);
						}
						else
						{
							options.setTimeSliceSelection(selection);
							queryOptions.setValue(options, true);
						}

						Selection currentSelection = ciSelectionModel.getCurrentSelection();
						getEventBus().fireEvent(new ChangeSelectionEvent(currentSelection, Selection.Source.UI));
					}
				}));

				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the time-slice popup: up to five recent slices, a spacer row, submenus of unpublished
	 * and published top-level slices, clear-selection and open-tool items, then shows it beside
	 * the menu button.
	 */
	private void showTimeSliceToolMenu()
	{
		MenuBar menuBar = new MenuBar(true);

		// Auto-hides on an outside click and is modal.
		final PopupPanel popup = new PopupPanel(true, true);

		// Persistent form, so child ids come back positive and above 32767, which the branch below
		// tests for.
		int[] mostRecentSlices = getMostRecentSlices(true, true, MOST_RECENT_COUNT);
		for (Integer slice : mostRecentSlices)
		{
			if (slice > 32767)
			{
				int parentId = idgen.getParentId(slice);
				idgen.createIdToRangeMapping(slices.getById(parentId), idToRangeMap);
				// The parent's child ranges are rebuilt into idToRangeMap first, so this lookup
				// finds the range for the positive child id.
				DateRange range = idToRangeMap.get(slice);

				int start = range.getStart();
				int end = range.getEnd();
				addTimeSliceItem(popup, menuBar, -slice, start, end);
			}
			else
			{
				TimeSliceDTO recentSlice = slices.getById(slice);
				int start = recentSlice.getDateRange().getStart();
				int end = recentSlice.getDateRange().getEnd();
				addTimeSliceItem(popup, menuBar, slice, start, end);
			}
		}

		MenuBar unpublishedMenu = new MenuBar(true);
		MenuBar publishMenu = new MenuBar(true);

		// Add each time slice
		int unPublishedSliceCount = 0;
		int publishedSliceCount = 0;
		for (TimeSliceDTO timeSliceDTO : slices)
		{
			// Child slices are skipped; only top-level slices are listed in the submenus.
			if (timeSliceDTO.getParent() != null)
			{
				continue;
			}
			int id = timeSliceDTO.getId();
			int start = timeSliceDTO.getDateRange().getStart();
			int end = timeSliceDTO.getDateRange().getEnd();

			// Published and unpublished slices go into separate sub-menus.
			if (!timeSliceDTO.isPublished())
			{
				addTimeSliceItem(popup, unpublishedMenu, id, start, end);
				unPublishedSliceCount++;
			}
			else
			{
				addTimeSliceItem(popup, publishMenu, id, start, end);
				publishedSliceCount++;
			}
		}

		addBlankRowMenuBar(menuBar);
		MenuItem unPublishSliceItem = new MenuItem(msg.mainMenuUnpublishedTimeSlices(), unpublishedMenu);
		menuBar.addItem(unPublishSliceItem);
		// Each submenu is disabled when it holds no slices.
		unPublishSliceItem.setEnabled(unPublishedSliceCount != 0);

		MenuItem publishSliceItem = new MenuItem(msg.mainMenuPublishedTimeSlices(), publishMenu);
		menuBar.addItem(publishSliceItem);
		publishSliceItem.setEnabled(publishedSliceCount != 0);

		// Clears any time slice, re-fires the current selection as a UI change, and shows the "no
		// time slice selected" status.
		MenuItem unSelectAll = new MenuItem(msg.mainMenuUnselectAllTimeSlices(), new Scheduler.ScheduledCommand()
		{
			@Override
			public void execute()
			{
				ThemescapeAnalytics.trackEvent("di-themescape-gutter-menu", "dropup-item-select");

				popup.hide();

				QueryOptions options = new QueryOptions(queryOptions.getValue(), true, true);
				options.setTimeSliceSelection(null);
				queryOptions.setValue(options, true);

				Selection currentSelection = ciSelectionModel.getCurrentSelection();
				getEventBus().fireEvent(new ChangeSelectionEvent(currentSelection, Selection.Source.UI));

				getView().getStatusMessage().setText(msg.noTimeSliceSelected());

			}
		});
		menuBar.addItem(unSelectAll);
		// Enabled only while a time slice is selected in the current options.
		unSelectAll.setEnabled(queryOptions.getValue().getTimeSliceSelection() != null);

		menuBar.addItem(new MenuItem(msg.mainMenuTimeSliceTool(), new Scheduler.ScheduledCommand()
		{
			@Override
			public void execute()
			{
				ThemescapeAnalytics.trackEvent("di-themescape-gutter-menu", "dropup-item-select");
				popup.hide();
				// On IE8 or lower the load waits 1000 ms; returning false from the repeating
				// command makes it run just once.
				if (BrowserUtils.isIE8orLower())
				{
					Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand()
					{
						@Override
						public boolean execute()
						{
							loadPresenter("timeslices", true);
							return false;
						}
					}, 1000);
				}
				else
				{
					loadPresenter("timeslices", true);
				}
			}
		}));

		popup.setWidget(menuBar);
		popup.showRelativeTo((UIObject) getView().getTimeSlicesMenu());
		popup.show();
	}

	/**
	 * Adds a menu item for a non-topic group found in the collection and returns whether it did.
	 * The item toggles the group in the current group selection, e.g. with {2, 5} selected,
	 * choosing 5 gives {2}; choosing 7 gives {7} in single mode and {2, 5, 7} otherwise.
	 */
	private boolean addGroupItem(final PopupPanel popup, MenuBar menuBar, final int id)
	{
		GroupDTO groupDTO = groups.getById(id);

		if (null != groupDTO && groupDTO.getType() != GroupDTO.GroupType.TOPIC)
		{
			SafeHtml label = template.groupMenu(groupDTO.getName());

			menuBar.addItem(new MenuItem(label, new Scheduler.ScheduledCommand()
			{
				@Override
				public void execute()
				{
					ThemescapeAnalytics.trackEvent("di-themescape-gutter-menu", "dropup-item-select");
					popup.hide();

					// Starts from the current group ids only when the current selection is a group
					// selection; otherwise from an empty set.
					Set<Integer> ids = new HashSet<Integer>();

					if (ciSelectionModel.getCurrentSelection() instanceof GroupSelection)
					{
						GroupSelection sel = (GroupSelection) ciSelectionModel.getCurrentSelection();
						ids.addAll(sel.getGroupIds());
					}

					// Toggle selection, using the last operation.
					if (ids.contains(id))
					{
						ids.remove(id);
					}
					else
					{
						if (ciSelectionModel.getLastGroupCombineMode() == GroupSelection.Operation.SINGLE)
						{
							ids.clear(); // Include just this group when in single toggle mode.
							ids.add(id);
						}
						else
						{
							ids.add(id);
						}
					}

					// The new selection reuses the last combine and colorize modes from the
					// selection model and is fired as a UI change.
					GroupSelection selection = new GroupSelection(ids, null, ciSelectionModel.getLastGroupCombineMode(),
							ciSelectionModel.getLastGroupColorizeMode());

					getEventBus().fireEvent(new ChangeSelectionEvent(selection, Selection.Source.UI));
				}
			}));

			return true;
		}
		return false;
	}

	/**
	 * Builds the group popup: up to five recent groups, a spacer, submenus of unpublished and
	 * published non-parent groups, clear-selection and open-tool items.
	 */
	private void showGroupToolMenu()
	{
		MenuBar menuBar = new MenuBar(true);

		final PopupPanel popup = new PopupPanel(true, true);

		for (int id : getMostRecentGroups(true, MOST_RECENT_COUNT))
		{
			addGroupItem(popup, menuBar, id);
		}

		addBlankRowMenuBar(menuBar);

		MenuBar unpublishedMenu = new MenuBar(true);
		MenuBar publishMenu = new MenuBar(true);

		int publishGroupCount = 0;
		int unPublishGroupCount = 0;
		// Topic groups and parent groups are left out of both submenus.
		for (GroupDTO groupDTO : groups)
		{
			if (groupDTO.getType() == GroupDTO.GroupType.TOPIC)
			{
				continue;
			}
			if (!groupDTO.isPublished() && !groupDTO.isIsParent())
			{
				addGroupItem(popup, unpublishedMenu, groupDTO.getId());
				unPublishGroupCount++;
			}
			else
			{
				if (!groupDTO.isIsParent())
				{
					addGroupItem(popup, publishMenu, groupDTO.getId());
					publishGroupCount++;
				}
			}
		}

		MenuItem unPublishedGroup = new MenuItem(msg.mainMenuUnpublishedGroups(), unpublishedMenu);
		menuBar.addItem(unPublishedGroup);
		unPublishedGroup.setEnabled(unPublishGroupCount != 0);

		MenuItem publishGroupitem = new MenuItem(msg.mainMenuPublishedGroups(), publishMenu);
		menuBar.addItem(publishGroupitem);
		publishGroupitem.setEnabled(publishGroupCount != 0);

		// Clearing fires a null selection, which onChangeSelection handles by resetting the
		// lights.
		MenuItem unSelectAll = new MenuItem(msg.mainMenuUnselectAllGroups(), new Scheduler.ScheduledCommand()
		{
			@Override
			public void execute()
			{
				ThemescapeAnalytics.trackEvent("di-themescape-gutter-menu", "dropup-item-select");
				popup.hide();

				// Clear the group selection and fire the change.
				getEventBus().fireEvent(new ChangeSelectionEvent(null, Selection.Source.UI));

				getView().getStatusMessage().setText(msg.noGroupSelection());
			}
		});
		menuBar.addItem(unSelectAll);
		// Enabled only while the current selection is a group selection with at least one group
		// id.
		unSelectAll.setEnabled(ciSelectionModel.getCurrentSelection() instanceof GroupSelection
				&& !((GroupSelection) ciSelectionModel.getCurrentSelection()).getGroupIds().isEmpty());

		menuBar.addItem(new MenuItem(msg.mainMenuGroupTool(), new Scheduler.ScheduledCommand()
		{
			@Override
			public void execute()
			{
				ThemescapeAnalytics.trackEvent("di-themescape-gutter-menu", "dropup-item-select");
				popup.hide();
				if (BrowserUtils.isIE8orLower())
				{
					Scheduler.get().scheduleFixedDelay(new Scheduler.RepeatingCommand()
					{
						@Override
						public boolean execute()
						{
							loadPresenter("groups", true);
							return false;
						}
					}, 1000);
				}
				else
				{
					loadPresenter("groups", true);
				}
			}
		}));

		popup.setWidget(menuBar);
		popup.showRelativeTo((UIObject) getView().getGroupsMenu());
		popup.show();
	}

	/**
	 * Query the more recent used Ids to persist in hbase as user settings
	 */
	private void queryMostRecentSliceIds()
	{
		logger.fine("Querying most recent Ids for time slices");
		QueryMostRecentIds action = new QueryMostRecentIds(TimeSliceDTO.class);
		dispatcher.execute(action, new AsyncCallback<QueryIdsResult>()
		{
			@Override
			public void onSuccess(QueryIdsResult idresults)
			{
				// Replaces the whole list; as in the menu handler, ids above 32767 are stored
				// negated and the server's order is kept.
				recentTimeSlices = new LinkedList<Integer>();
				logger.fine("Got " + idresults.getIds().length + " ids of " + TimeSliceDTO.class.getName());
				for (int i = idresults.getIds().length - 1; i > -1; i--)
				{
					if (idresults.getIds()[i] > 32767)
					{
						addToMostRecentSlices(-idresults.getIds()[i]);
					}
					else
					{
						addToMostRecentSlices(idresults.getIds()[i]);
					}
				}
			}

			@Override
			public void onFailure(Throwable e)
			{
				logger.log(Level.SEVERE, "Error querying recent ids of " + TimeSliceDTO.class.getName(), e);
				getEventBus().fireEvent(new ServerErrorEvent(e));
			}

		});
	}

	/**
	 * Query the more recent used Ids to persist in hbase as user settings
	 */
	private void queryMostRecentGroupIds()
	{
		logger.fine("Querying most recent Ids for Groups");
		QueryMostRecentIds action = new QueryMostRecentIds(GroupDTO.class);
		dispatcher.execute(action, new AsyncCallback<QueryIdsResult>()
		{
			@Override
			public void onSuccess(QueryIdsResult idresults)
			{
				// Replaces the whole list, kept in the order received from the server.
				recentGroups = new LinkedList<Integer>();
				logger.fine("Got " + idresults.getIds().length + " ids of " + GroupDTO.class.getName());
				for (int i = idresults.getIds().length - 1; i > -1; i--)
				{
					addToMostRecentGroups(idresults.getIds()[i]);
				}
			}

			@Override
			public void onFailure(Throwable e)
			{
				logger.log(Level.SEVERE, "Error querying recent ids of " + GroupDTO.class.getName(), e);
				getEventBus().fireEvent(new ServerErrorEvent(e));
			}
		});

	}

	/**
	 * Will remove deleted objects internally.
	 * @param clearDeleted Set true to remove any deleted objects.
	 * @param maxSize
	 */
	private int[] getMostRecentGroups(boolean clearDeleted, int maxSize)
	{
		// Requires recentGroups to be loaded; ids no longer in the collection, or now parent
		// groups, are collected first and removed after the loop so the list is not changed while
		// being iterated.
		if (clearDeleted)
		{
			LinkedList<Integer> deletedList = new LinkedList<Integer>();
			for (Integer recentGroup : recentGroups)
			{
				if (!groups.contains(recentGroup) || (groups.getById(recentGroup).isIsParent()))
				{
					deletedList.addLast(recentGroup);
				}
			}
			removeFromMostRecentGroups(deletedList);
		}

		// The array holds the first min(maxSize, size) ids, e.g. 7 recent ids with maxSize 5 gives
		// the 5 most recent.
		int[] array = maxSize > recentGroups.size() ? new int[recentGroups.size()] : new int[maxSize];
		for (int i = 0; i < recentGroups.size(); i++)
		{
			if (i >= array.length)
			{
				return array;
			}
			else
			{
				array[i] = recentGroups.get(i).intValue();
			}
		}
		return array;
	}

	/**
	 * @param clearDeleted
	 * @param persistent-If set to true, will make any negative Ids positive for persisting in hbase.
	 * @param maxSize
	 */
	private int[] getMostRecentSlices(boolean clearDeleted, boolean persistent, int maxSize)
	{

		// Requires recentTimeSlices to be loaded; a negative child id survives pruning only if its
		// parent exists and the parent's regenerated ranges still contain that child id.
		if (clearDeleted)
		{
			LinkedList<Integer> deletedList = new LinkedList<Integer>();
			for (Integer recentTimeSlice : recentTimeSlices)
			{
				if (recentTimeSlice < 0)
				{
					if (!slices.contains(idgen.getParentId(-recentTimeSlice)))
					{
						deletedList.addLast(recentTimeSlice);
					}
					else
					{
						TimeSliceDTO parent = slices.getById(idgen.getParentId(-recentTimeSlice));
						// Side effect: fills idToRangeMap with the parent's child ranges.
						idgen.createIdToRangeMapping(parent, idToRangeMap);
						if (!idToRangeMap.containsKey(-recentTimeSlice))
						{
							deletedList.addLast(recentTimeSlice);
						}
					}

				}
				else
				{
					if (!slices.contains(recentTimeSlice))
					{
						deletedList.addLast(recentTimeSlice);
					}
				}

			}
			removeFromMostRecentSlices(deletedList);
		}

		int[] array = maxSize > recentTimeSlices.size() ? new int[recentTimeSlices.size()] : new int[maxSize];
		for (int i = 0; i < recentTimeSlices.size(); i++)
		{
			if (i >= array.length)
			{
				return array;
			}
			else
			{
				if (persistent)
				{
					// In persistent mode a negated child id such as -40000 is returned as 40000;
					// top-level ids pass through unchanged.
					array[i] = Math.abs(recentTimeSlices.get(i)) > 32767 ? -recentTimeSlices.get(i)
							: recentTimeSlices.get(i);
				}
				else
				{
					array[i] = recentTimeSlices.get(i);
				}
			}
		}
		return array;
	}

	/**
	 * Add the id to the most recent groups stack so its remembered for the next time the menu is shown. 
	 * @param id
	 */
	private boolean addToMostRecentGroups(int id)
	{
		// Moves an existing id to the front or inserts a new one there, dropping the oldest entry
		// when 20 are already held; always returns true. Example: [3, 7, 9] plus 7 gives [7, 3,
		// 9], then plus 5 gives [5, 7, 3, 9].
		if (!recentGroups.contains(id))
		{
			if (recentGroups.size() == MOST_RECENT_BUFFER_SIZE)
			{
				recentGroups.removeLast();
			}
		}
		else
		{
			// Boxing the id selects remove(Object); an int argument would call remove(int index)
			// and drop the entry at that position instead.
			recentGroups.remove(new Integer(id));
		}
		recentGroups.addFirst(id);
		return true;
	}

	/**
	 * Add the id to the most recent time slices stack so its remembered for the next time the menu is shown. 
	 * @param id
	 */
	private boolean addToMostRecentSlices(int id)
	{
		// Same rules as addToMostRecentGroups for the time-slice list, including the limit of 20
		// and the true result.
		if (!recentTimeSlices.contains(id))
		{
			if (recentTimeSlices.size() == MOST_RECENT_BUFFER_SIZE)
			{
				recentTimeSlices.removeLast();
			}
		}
		else
		{
			recentTimeSlices.remove(new Integer(id));
		}
		recentTimeSlices.addFirst(id);
		return true;
	}

	private void removeFromMostRecentSlices(LinkedList<Integer> delids)
	{
		for (Integer delid : delids)
		{
			if (recentTimeSlices.contains(delid))
			{
				// delid is an Integer, so this removes the matching value, not the element at that
				// index.
				recentTimeSlices.remove(delid);
			}
		}
	}

	private void removeFromMostRecentGroups(LinkedList<Integer> delids)
	{
		for (Integer delid : delids)
		{
			if (recentGroups.contains(delid))
			{
				// Removes by value, as delid is an Integer.
				recentGroups.remove(delid);
			}

		}
	}

	/**
	 * Adds an item with empty content and no command, used as a spacer between the recent entries
	 * and the submenus.
	 */
	private void addBlankRowMenuBar(MenuBar menuBar)
	{
		MenuItem blank = new MenuItem(new SafeHtml()
		{
			@Override
			public String asString()
			{
				return "";
			}
		});
		menuBar.addItem(blank);
	}

	/**
	 * Ties this presenter to the "vp-sel" name token, one of the two tokens onReset passes to the
	 * viewport and selection place.
	 */
	@ProxyStandard
	@NameToken("vp-sel")
	public interface MyProxy extends ProxyPlace<MainPresenter>
	{
	}

	/**
	 * Menu label templates; each wraps its text in a non-wrapping div.
	 */
	interface Template extends SafeHtmlTemplates
	{
		@SafeHtmlTemplates.Template("<div style='white-space: nowrap;'>{0} {1} - {2}</div>")
		SafeHtml sliceMenu(String name, String startDate, String endDate);

		@SafeHtmlTemplates.Template("<div style='white-space: nowrap;'>{0} {1}</div>")
		SafeHtml sliceMenuMontly(String name, String date);

		/**
		 * The group name also goes into the title attribute, so a name cut off by the ellipsis can
		 * be read in full as a tooltip.
		 */
		@SafeHtmlTemplates.Template("<div title='{0}' style='white-space:nowrap; overflow: hidden; text-overflow: ellipsis;'>{0}</div>")
		SafeHtml groupMenu(String name);
	}

}
