/*
 * Shows a publish summary: how many groups and time slices are published, and the map entry's
 * title and description. It also drives the publish action. updateUI runs on bind, on every
 * reveal, and whenever either DTO collection reports a change; it starts three independent async
 * loads, and each callback fills one part of the view. Clicking publish chains three steps: a
 * PublishMap dispatch that yields a destination map id, a GET whose "OK:" reply gives a reference
 * id, and opening a window on that id. Title and description set in the setup presenter's map
 * entry take precedence over the fetched ones, and publish failures fire ServerErrorEvent and hide
 * the view.
 */
package com.selririx.themescape.client.mvp.publish;

import com.google.gwt.core.client.Callback;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestBuilder;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.ModelChangedEvent;
import com.selririx.themescape.client.model.ModelChangedHandler;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.TimeSliceDTO;
import com.selririx.themescape.shared.rpc.FetchObjects;
import com.selririx.themescape.shared.rpc.FetchObjectsResult;
import com.selririx.themescape.shared.rpc.PublishMap;
import com.selririx.themescape.shared.rpc.PublishMapResult;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Display the publishing status, and create a published entry. If clicking on
 * the publish button creates the publish entry and opens a window for that
 * entry.
 * 
 */
@Singleton
public class PublishPresenter extends
		PresenterWidget<PublishDisplay> {
	private static final Logger logger = Logger.getLogger(PublishPresenter.class
			.getName());

	private final UIMessages messages;

	/**
	 * Shared group collection; its changes rerun updateUI, and its published members are counted
	 * there.
	 */
	private final DTOCollection<GroupDTO> groups;

	private final DTOCollection<TimeSliceDTO> slices;

	private final Parameters params;

	private final DispatchAsync dispatcher;

	/**
	 * Setup popup, shown by the setup button; when its map entry is set, that entry's title and
	 * description override the fetched values.
	 */
	private final PublishSetupPresenter setupPresenter;

	/**
	 * Passed to the DisplayCallback of the map entry fetch, while the two collection fetches use
	 * this presenter's own view instead.
	 */
	private final BaseDisplay progressDisplay;

	@Inject
	public PublishPresenter(final UIMessages messages,
			final Parameters params,
			final PublishDisplay display,
			final DispatchAsync dispatcher,
			final DTOCollection<GroupDTO> groups,
			final DTOCollection<TimeSliceDTO> slices,
			final PublishSetupPresenter setupPresenter,
			final BaseDisplay progressDisplay, 
			final EventBus eventBus) {
		super(eventBus, display);
		this.messages = messages;
		this.params = params;
		this.groups = groups;
		this.slices = slices;
		this.dispatcher = dispatcher;
		this.setupPresenter = setupPresenter;
		this.progressDisplay = progressDisplay;

		// Registered once in the constructor; every model change reruns the whole of updateUI,
		// including the map entry fetch, not only the count for the changed collection.
		groups.addModelChangedHandler(new ModelChangedHandler<GroupDTO>() {
			@Override
			public void onModelChanged(final ModelChangedEvent<GroupDTO> event) {
				updateUI();
			}
		});

		slices.addModelChangedHandler(new ModelChangedHandler<TimeSliceDTO>() {
			@Override
			public void onModelChanged(
					final ModelChangedEvent<TimeSliceDTO> event) {
				updateUI();
			}
		});
	}

	/**
	 * Update the UI to show any progress/state changes occurring the model.
	 */
	@SuppressWarnings("boxing")
	private void updateUI() {

		// The view is cast to BaseDisplay, so the bound PublishDisplay object must also implement
		// BaseDisplay or this throws ClassCastException.
		this.groups.fetchAll((BaseDisplay) getView(),
				new Callback<List<GroupDTO>, Throwable>() {
					@Override
					public void onFailure(final Throwable reason) {
						getEventBus().fireEvent(new ServerErrorEvent(reason));
					}

					@Override
					public void onSuccess(final List<GroupDTO> result) {
						// Only groups whose isPublished is true are counted, so five groups with
						// two published give publishNumberOfGroups(2).
						int groupCount = 0;
						for (final GroupDTO group : result) {
							if (group.isPublished()) {
								groupCount++;
							}
						}
						getView()
								.groupCount()
								.setText(
										PublishPresenter.this.messages
												.publishNumberOfGroups(groupCount));
					}
				});

		this.slices.fetchAll((BaseDisplay) getView(),
				new Callback<List<TimeSliceDTO>, Throwable>() {
					@Override
					public void onFailure(final Throwable reason) {
						getEventBus().fireEvent(new ServerErrorEvent(reason));
					}

					@Override
					public void onSuccess(final List<TimeSliceDTO> result) {
						int sliceCount = 0;
						// Iterates the slices collection and examines root slices only (null
						// parent): each adds 1 if published, plus the length of its published
						// children id array, with null counting as 0. A published root with 3
						// published child ids adds 4, and an unpublished root with 2 adds 2.
						for (final TimeSliceDTO slice : PublishPresenter.this.slices) {
							if (null == slice.getParent()) {
								if (slice.isPublished()) {
									sliceCount++;
								}
								final int childrenPub = slice
										.getPublishedChildrenIds() != null ? slice
										.getPublishedChildrenIds().length
										: 0;
								if (childrenPub > 0) {
									sliceCount += childrenPub;
								}
							}
						}
						getView().sliceCount().setText(
								PublishPresenter.this.messages
										.publishNumberOfTimeSlices(sliceCount));
					}
				});

		// Fetches MapEntryDTO objects with argument 0; only the first object of the result is
		// used.
		final FetchObjects<MapEntryDTO> action = new FetchObjects<MapEntryDTO>(
				MapEntryDTO.class, 0);
		this.dispatcher.execute(action,
				new DisplayCallback<FetchObjectsResult<MapEntryDTO>>(
						this.progressDisplay) {
					@Override
					public void onSuccess(
							final FetchObjectsResult<MapEntryDTO> result) {
						final MapEntryDTO entry = result.getFirst();
						String title = entry.getPublishTitle();

						// A null or blank title falls back to the localized untitled text, and a
						// null description becomes empty.
						if ((title == null) || (title.trim().length() == 0)) {
							title = PublishPresenter.this.messages
									.publishUntitled();
						}

						String desc = entry.getPublishDescription();

						if (desc == null) {
							desc = "";
						}

						// Tweak the existing settings, if there are any set
						if (PublishPresenter.this.setupPresenter.getMapEntry() != null) {
							// The setup title wins unless it is null or equals the untitled text,
							// ignoring case and surrounding spaces, so a setup still left untitled
							// does not replace a real fetched title; " Harbour " becomes
							// "Harbour".
							if ((PublishPresenter.this.setupPresenter
									.getMapEntry().getPublishTitle() != null)
									&& !PublishPresenter.this.setupPresenter
											.getMapEntry()
											.getPublishTitle()
											.trim()
											.equalsIgnoreCase(
													PublishPresenter.this.messages
															.publishUntitled()
															.trim())) {
								title = PublishPresenter.this.setupPresenter
										.getMapEntry().getPublishTitle()
										.trim();
							}
							// Any non-empty setup description replaces the fetched one after
							// trimming, so a description of only spaces ends up as the empty
							// string.
							if ((PublishPresenter.this.setupPresenter
									.getMapEntry().getPublishDescription() != null)
									&& (PublishPresenter.this.setupPresenter
											.getMapEntry()
											.getPublishDescription().length() > 0)) {
								desc = PublishPresenter.this.setupPresenter
										.getMapEntry().getPublishDescription()
										.trim();
							}
						}
						getView().title().setText(
								PublishPresenter.this.messages
										.publishTitle(title));
						getView().description().setText(
								PublishPresenter.this.messages
										.publishDesc(desc));
					}

					@Override
					public void onFailure(final Throwable e) {
						// On failure the view still gets text: the title starts as untitled and
						// the description as empty, and the same setup overrides apply before the
						// error event fires.
						String title = PublishPresenter.this.messages
								.publishUntitled();
						String desc = "";
						if (PublishPresenter.this.setupPresenter.getMapEntry() != null) {
							if ((PublishPresenter.this.setupPresenter
									.getMapEntry().getPublishTitle() != null)
									&& !PublishPresenter.this.setupPresenter
											.getMapEntry()
											.getPublishTitle()
											.trim()
											.equalsIgnoreCase(
													PublishPresenter.this.messages
															.publishUntitled()
															.trim())) {
								title = PublishPresenter.this.setupPresenter
										.getMapEntry().getPublishTitle()
										.trim();
							}
							// Here the description is trimmed before the length test, so an
							// all-space setup description leaves desc empty.
							if ((PublishPresenter.this.setupPresenter
									.getMapEntry().getPublishDescription() != null)
									&& (PublishPresenter.this.setupPresenter
											.getMapEntry()
											.getPublishDescription().trim()
											.length() > 0)) {
								desc = PublishPresenter.this.setupPresenter
										.getMapEntry().getPublishDescription()
										.trim();
							}
						}

						logger.log(Level.SEVERE, "Error fetching map entry");

						getView().title().setText(
								PublishPresenter.this.messages
										.publishTitle(title));
						getView().description().setText(
								PublishPresenter.this.messages
										.publishDesc(desc));
						getEventBus().fireEvent(new ServerErrorEvent(e));
					}
				});
	}

	@Override
	protected void onBind() {
		// Hookup the publish button
		getView().getPublishButton().addClickHandler(new ClickHandler() {
			@Override
			public void onClick(final ClickEvent event) {
				// 1. Create the map object
				logger.log(Level.INFO, "Creating a published map entry");
				// Each step starts only from the previous step's onSuccess, so a failure at any
				// step stops the chain, logs, fires ServerErrorEvent and hides the view.
				PublishPresenter.this.dispatcher.execute(new PublishMap(),
						new AsyncCallback<PublishMapResult>() {
							@Override
							public void onFailure(final Throwable caught) {
								logger.log(Level.SEVERE,
										"Failed to create published map entry",
										caught);
								getEventBus().fireEvent(
										new ServerErrorEvent(caught));
								getView().hide();
							}

							@Override
							public void onSuccess(final PublishMapResult result) {
								logger.log(
										Level.INFO,
										"Created published map entry: "
												+ result.getDestMapId());
								// 2. Create the published object for it.
								createPublishedObject(result.getDestMapId(),
										new AsyncCallback<String>() {
											@Override
											public void onFailure(
													final Throwable caught) {
												logger.log(
														Level.SEVERE,
														"Failed to create published object",
														caught);
												getEventBus()
														.fireEvent(
																new ServerErrorEvent(
																		caught));
												getView().hide();
											}

											@Override
											public void onSuccess(
													final String refid) {
												logger.log(
														Level.INFO,
														"Published object created: "
																+ refid);

												// 3. Open a new window which
												// points to the new published
												// object.

												String url = PublishPresenter.this.params
														.get("publish_page",
																null);
												// A missing publish_page goes through this
												// callback's own onFailure, so it is logged,
												// reported and the view hidden, just like a failed
												// request.
												if (null == url) {
													onFailure(new Exception(
															"publish_page parameter not set"));
													return;
												}
												// The refid is appended with no separator, so
												// publish_page must already end with whatever the
												// page expects, for example "view?id=" plus "r42"
												// gives "view?id=r42".
												url += refid;

												logger.log(
														Level.INFO,
														"Opening publish popup: "
																+ url);
												String target = PublishPresenter.this.params
														.get("publish_target",
																null);
												if (null == target) {
													// Without a publish_target parameter the page opens
													// in a new browsing context.
													target = "_blank";
												}
												openWindowAndFocus(url, target);
												getView().hide();
											}
										});
							}
						});
			}
		});

		// Hookup the setup button
		getView().getSetupButton().addClickHandler(new ClickHandler() {
			@Override
			public void onClick(final ClickEvent event) {
				// Shows the setup presenter as a popup over this one; its map entry then feeds
				// later updateUI runs.
				addToPopupSlot(PublishPresenter.this.setupPresenter);
			}
		});

		// Initialize the values
		updateUI();
	}

	@Override
	protected void onUnbind() {
	}

	/**
	 * Refreshes counts, title and description each time the widget is shown, not only at bind.
	 */
	@Override
	public void onReveal() {
		// Update the UI when shown
		updateUI();
	}

	/**
	 * Appends targetId to the publish_method parameter and sends a GET with no body. A reply
	 * starting "OK:" passes the rest, untrimmed, to onSuccess, so "OK:r42" yields "r42". A missing
	 * parameter, any other reply, a transport error or a RequestException while sending all end in
	 * onFailure.
	 */
	public void createPublishedObject(final String targetId,
			final AsyncCallback<String> callback) {
		String pubUri = this.params.get("publish_method", null);
		if (null == pubUri) {
			callback.onFailure(new Exception("publish_method parameter not set"));
			return;
		}
		pubUri += targetId;

		logger.log(Level.INFO, "Publish method: " + pubUri);

		final RequestBuilder rb = new RequestBuilder(RequestBuilder.GET, pubUri);
		try {
			rb.sendRequest(null, new RequestCallback() {
				@Override
				public void onResponseReceived(final Request request,
						final Response response) {
					// The HTTP status code is not inspected; only the body prefix decides success.
					final String line = response.getText();
					final String prefix = "OK:";
					if (!line.startsWith(prefix)) {
						logger.log(Level.SEVERE, "Bad response: " + line);
						callback.onFailure(new Exception("Bad response: "
								+ line));
					} else {
						final String refid = line.substring(prefix.length());
						logger.log(Level.INFO, "Published refid: " + refid);
						callback.onSuccess(refid);
					}
				}

				@Override
				public void onError(final Request request,
						final Throwable exception) {
					logger.log(Level.SEVERE, "Request failed: " + rb.getUrl(),
							exception);
					callback.onFailure(exception);
				}
			});
		} catch (final RequestException ex) {
			logger.log(Level.SEVERE, "Request failed: " + rb.getUrl(), ex);
			callback.onFailure(ex);
		}
	}

	/**
	 * Calls open on the host page window ($wnd) through JSNI, loading url into the named target.
	 */
	private native void openWindowAndFocus(final String url, final String target) /*-{
		$wnd.open(url, target);
	}-*/;
}
