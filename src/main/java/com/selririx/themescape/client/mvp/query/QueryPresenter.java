/*
 * Drives the query tool and checks the typed text against a length limit. A valid text becomes a
 * dispatched ExplicitQuery, after which the search-selected indicator is shown and a new group is
 * selected. queryAndSelect picks a sort order, rewrites word and phrase queries into BOOLEAN
 * syntax, swaps the Search and Cancel buttons and sends the request. requestCount is shared by
 * Cancel, each dispatch and both callbacks, so only the latest request may touch the UI. On a
 * non-empty result from the UI, a temporary group is built, made current and announced with a
 * ChangeSelectionEvent.
 */
package com.selririx.themescape.client.mvp.query;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.client.dispatch.DisplayCallback;
import com.selririx.themescape.client.event.ChangeSelectionEvent;
import com.selririx.themescape.client.event.ChangeSelectionHandler;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.Parameters;
import com.selririx.themescape.client.mvp.common.AlertBoxPresenter;
import com.selririx.themescape.client.mvp.main.MainDisplay;
import com.selririx.themescape.client.resources.Resources;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.GroupSelection;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.client.utils.ContentUtils;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.GroupDTO;
import com.selririx.themescape.shared.MapEntryDTO;
import com.selririx.themescape.shared.QueryOptions;
import com.selririx.themescape.shared.QueryType;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.ThemescapeAnalytics;
import com.selririx.themescape.shared.rpc.ExplicitQuery;
import com.selririx.themescape.shared.rpc.QueryRemoteSetResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.customware.gwt.dispatch.client.DispatchAsync;

/**
 * Presenter for the query tool.
 * 
 * The user enters a search term and chooses the query type.
 */
@Singleton
public class QueryPresenter extends PresenterWidget<QueryDisplay> implements ChangeSelectionHandler {

	/* Declaration of class level static variables */
	private static Logger logger = Logger.getLogger(QueryPresenter.class.getName());

	/* Declaration of class level dependencies objects */
	private final DispatchAsync dispatcher;
	private final MainDisplay mainDisplay;
	private final BaseDisplay progressDisplay;
	private final ContentItemSelectionModel contentItemSelectionModel;
	private final UIMessages messages;
	/**
	 * The group list the new query group is made current in; it is also scanned for a MANUAL group
	 * to use as the parent.
	 */
	private final DTOCollection<GroupDTO> groups;
	private final AlertBoxPresenter alertBox;
	private final HasValue<MapEntryDTO> mapEntry;
	private final Resources res;
	private final String SINGLE_WHITE_SPACE = " ";
	/**
	 * Advanced by cancel and by each dispatch; a callback whose request number no longer matches
	 * is stale and ignored. Cancel does not abort the request.
	 */
	private int requestCount = 0;
	/**
	 * Regex for one or more whitespace characters, used to collapse runs of whitespace to a single
	 * space before the query is split into terms.
	 */
	private final String MULTIPLE_WHITE_SPACES = "\\s+";
	private final String EMPTY_STRING = "";
	private final String DOUBLE_QUOTE = "\"";

	/**
	 * Compared in lower case, so a term equal to any of these in any case is wrapped in double
	 * quotes and searched as a literal word. For example, ALL_THE_WORDS on cats and dogs becomes
	 * cats & "and" & dogs.
	 */
	private final Set<String> reserveTerm = new HashSet<String>(Arrays
			.asList("and", "or", "not", "&", "|", "!"));

	/**
	 * Checked only when Search is clicked: a query longer than this many characters is not
	 * dispatched from that handler.
	 */
	@Inject
	@Named("tsql")
	private int topicSearchQueryLimit = 1000;

	/* Model parameters */
	private GroupSelection newGroupSelection;

	/**
	 * Supplies the content parameter that decides whether a new group may take a MANUAL group as
	 * its parent.
	 */
	private final Parameters params;

	@Inject
	public QueryPresenter(final QueryDisplay display,
			final EventBus eventBus, final DispatchAsync dispatcher,
			final MainDisplay mainDisplay, final Parameters params,
			final BaseDisplay progressDisplay,
			final HasValue<MapEntryDTO> mapEntry,
			final DTOCollection<GroupDTO> groups,
			final ContentItemSelectionModel contentItemSelectionModel,
			final UIMessages messages,
			final AlertBoxPresenter alertBox,
			final Resources res) {

		super(eventBus, display);
		this.dispatcher = dispatcher;
		this.mainDisplay = mainDisplay;
		this.progressDisplay = progressDisplay;
		this.contentItemSelectionModel = contentItemSelectionModel;
		this.messages = messages;
		this.mapEntry = mapEntry;
		this.groups = groups;
		this.params = params;
		this.alertBox = alertBox; 
		this.res = res;
		// bind() runs onBind from the constructor, so every handler below is registered as soon as
		// the singleton is created.
		bind();
	}

	@Override
	protected void onBind() {
		getEventBus().addHandler(ChangeSelectionEvent.TYPE, this);
		getView().getType().addValueChangeHandler(
				new ValueChangeHandler<QueryType>() {
					@Override
					public void onValueChange(ValueChangeEvent<QueryType> event) {
						// Setting the current text again with fireEvents true triggers the query
						// value-change handler, so the Search button state is recomputed after a
						// type change, and focus then returns to the field.
						getView().getQuery().setValue(
								getView().getQuery().getValue(), true);
						getView().getFocusable().setFocus(true);
					}
				});
		getView().getSearchButton().addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				final QueryType type = getView().getType().getValue();
				String query = getView().getQuery().getValue();
				// The raw, untrimmed text is measured, so surrounding spaces count toward the
				// limit.
				if (query.length() > topicSearchQueryLimit) {
					mainDisplay.geTopicSearchSelectedLedVisible().setVisible(true);
					alertBox.init(res.alert(), messages.optionsInvalidValueCaption(), messages.topicSearch(topicSearchQueryLimit));
					addToPopupSlot(alertBox);	
				}else {
					// The analytics label is built from the type name; for example,
					// ANY_OF_THE_WORDS becomes any-of-the-words-search.
					ThemescapeAnalytics.trackEvent("di-themescape-topic-search", //ANALYTICS
							type.toString().toLowerCase().
							replace('_', '-') + "-search");
					queryAndSelect(type, query, Selection.Source.UI, false);
				}
			}
		});
		getView().getCancelButton().addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// The pending request keeps running; its result is ignored. The selection is
				// cleared.
				requestCount++;
				// The buttons return to their idle state at once, without waiting for the ignored
				// request to finish.
				getView().getSearchEnable().setEnabled(true);
				getView().getCancelEnabled().setEnabled(false);
				final QueryType type = getView().getType().getValue();
				getEventBus().fireEvent(new ChangeSelectionEvent(null, Selection.Source.UI));
			}
		});

		getView().getQuery().addValueChangeHandler(
				new ValueChangeHandler<String>() {
					@Override
					public void onValueChange(ValueChangeEvent<String> event) {
						updateUI();
					}
				});
		// Clicking the search-selected indicator undoes the search. setValue without fireEvents
		// raises no value-change event, so updateUI is called explicitly to disable Search for the
		// now empty text.
		mainDisplay.getTopicsSearchSelectedLedLedClick().addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) {
				ThemescapeAnalytics.trackEvent("di-themescape-topic-search", //ANALYTICS
						"unselected-all");
				getView().getQuery().setValue(EMPTY_STRING);
				mainDisplay.geTopicUnSearchSelectedLedVisible().setVisible(true);
				mainDisplay.geTopicSearchSelectedLedVisible().setVisible(false);
				mainDisplay.getStatusMessage().setText(EMPTY_STRING);
				
				getEventBus().fireEvent(new ChangeSelectionEvent(null, Selection.Source.UI));
				updateUI();
			}
		});
		mainDisplay.getStatusMessage().setText(messages.queryReady());
	}

	/* Function to update the UI */
	private void updateUI() {
		// Search is enabled only when the text has a non-whitespace character; for example, three
		// spaces trim to length 0 and disable it.
		getView().getSearchEnable().setEnabled(getView().getQuery().getValue().trim().length() != 0);
	}

	@Override
	protected void onUnbind() {

	}

	/* Set focus on the query box when revealed */
	@Override
	protected void onReveal() {
		getView().getFocusable().setFocus(true);
	}

	private void revealDisplay() {
		mainDisplay.revealWidget(getView().asWidget());
	}

	/*
	 * Called when the selection changes; nothing to do here.
	 */
	@Override
	public void onChangeSelection(ChangeSelectionEvent event) {
	}

	/**
	 * Run the query and, for queries from the UI, select a new group built
	 * from its result.
	 */
	private void queryAndSelect(final QueryType type, final String query,
			final Selection.Source source, final boolean sortOnly) {

		// IDS, TITLES and any type not listed below are sent with the typed text unchanged. The
		// three word and phrase types are sent as BOOLEAN instead: for example, ALL_THE_WORDS with
		// red car becomes BOOLEAN red & car.
		ExplicitQuery action = new ExplicitQuery(type, query);
		final boolean fromHistory = (source == Selection.Source.HISTORY);
		// IDS leaves the sort untouched, and TITLES sorts by title. The word and phrase types sort
		// by rank, and so do other types except when the query is exactly *, which sorts by
		// sampling date first.
		switch (type) {
		case IDS:
			break;
		case TITLES:
			contentItemSelectionModel.setupSort(QueryOptions.SortOptions.TITLE_SAMPLING_DATE, fromHistory);
			break;
		case ALL_THE_WORDS:
		case ANY_OF_THE_WORDS:
		case LITERAL_PHRASE:
			action = new ExplicitQuery(QueryType.BOOLEAN, queryValueConvertByType(type, query));
			contentItemSelectionModel.setupSort(QueryOptions.SortOptions.RANK_TITLE_SAMPLING_DATE, fromHistory);
			break;
		default:
			if (query.equals("*"))
				contentItemSelectionModel.setupSort(QueryOptions.SortOptions.SAMPLING_DATE_TITLE, fromHistory);
			else				
				contentItemSelectionModel.setupSort(QueryOptions.SortOptions.RANK_TITLE_SAMPLING_DATE, fromHistory);
			break;
		}
		getView().getErrorMessage().setText(EMPTY_STRING);
		// The buttons are swapped while the request is pending. Both callbacks of the latest
		// request restore them; callbacks of stale requests are ignored.
		getView().getCancelEnabled().setEnabled(true);
		getView().getSearchEnable().setEnabled(false);
		// The pre-increment gives this request its number and makes every earlier pending request
		// stale. A later search or a Cancel then does the same to this one.
		final int requestNumber = ++requestCount;
		dispatcher.execute(action,
					new DisplayCallback<QueryRemoteSetResult<ContentItemDTO>>(
							progressDisplay) {

						@Override
						public void onFailure(Throwable e) {
							// A newer search or a Cancel has run since this request was sent, so
							// the buttons, alerts and status now belong to that action.
							if (requestNumber != requestCount) {
								return;
							}
							getView().getCancelEnabled().setEnabled(false);
							getView().getSearchEnable().setEnabled(true);
							logger.log(Level.SEVERE, "Explicit query failed", e);
							// The alert is chosen by searching the failure message,
							// case-insensitively, in the order shown; a null message or no match
							// falls back to the no-documents alert. For example, a message
							// containing both too broad and invalid gets the too-broad alert.
							if (e.getMessage() != null
									&& e.getMessage().toLowerCase().contains("too frequent terms")) {
								alertBox.init(
										res.notifyImage(),
										messages.optionsInvalidValueCaption(),
										messages.queryTooFrequentTerms());
							}else if (e.getMessage() != null
									&& e.getMessage().toLowerCase().contains("too broad")) {
								alertBox.init(
										res.notifyImage(),
										messages.optionsInvalidValueCaption(),
										messages.queryExpansionTooBroad());
							}else if (e.getMessage() != null
									&& e.getMessage().toLowerCase().contains("invalid")) {
								alertBox.init(
										res.notifyImage(),
										messages.optionsInvalidValueCaption(),
										messages.queryInvalidGeneral());
							}else {
								alertBox.init(res.notifyImage(), messages.queryNoDocumentsFound(), messages.queryNoDocumentsFoundAlertMessage());
							}
							// Each failure that is not stale shows exactly one alert and clears
							// the status text.
							addToPopupSlot(alertBox);
							mainDisplay.getStatusMessage().setText(EMPTY_STRING);
						}
						

						@Override
						public void onSuccess(
								QueryRemoteSetResult<ContentItemDTO> result) {
							if (requestNumber != requestCount) {
								return;
							}
							getView().getCancelEnabled().setEnabled(false);
							getView().getSearchEnable().setEnabled(true);
							mainDisplay.geTopicUnSearchSelectedLedVisible().setVisible(false);
							mainDisplay.geTopicSearchSelectedLedVisible().setVisible(true);
						
							// The status shows the document count, or stays blank for zero
							// results.
							int docCount = result.getRemoteSet().getCount();
							String text = docCount == 0 ? "" 
									: (messages.queryStatusMessage(docCount));
							mainDisplay.getStatusMessage().setText(text);
							// A time slice counts as selected only when the result carries query
							// options holding a time slice selection; null options count as none.
							boolean isTimesliceSelected = (result.getRemoteSet().getQueryOptions() != null) ? (result.getRemoteSet().getQueryOptions().getTimeSliceSelection() != null)
									: false;
							// A zero-result search gets one alert, picked in this order: an active
							// time slice, then a query ending in * (reported as too broad), then
							// the general no-documents message. A group is built only for non-zero
							// results that came from the UI; other sources only update the status
							// and indicators.
							if (result.getRemoteSet().getCount() == 0 && isTimesliceSelected) {
								alertBox.init(res.notifyImage(), messages.queryNoDocumentsFound(), messages.topicSearchTimeSliceSelect());
								addToPopupSlot(alertBox);
							}else if (result.getRemoteSet().getCount() == 0 && query.endsWith("*")) {
								alertBox.init(res.notifyImage(), messages.optionsInvalidValueCaption(), messages.queryExpansionTooBroad());
								addToPopupSlot(alertBox);
							}else if (result.getRemoteSet().getCount() == 0) {
								alertBox.init(res.notifyImage(), messages.queryNoDocumentsFound(), messages.queryNoDocumentsFoundAlertMessage());
								addToPopupSlot(alertBox);
							} else if ((source == Selection.Source.UI)) {
								// parentID stays 0 unless isPat accepts the content parameter and
								// some group with a creation type is MANUAL. In that case the
								// first such group's id becomes the parent.
								int parentID = 0;
								final GroupDTO newGroup = new GroupDTO();
								newGroup.setId(GroupSelection.NEW_TEMP_GROUP_ID);
								newGroup.setDocCount(result.getRemoteSet().getCount());
								newGroup.setMany(result.getRemoteSet());

								String contentSet = params.get("content", null);
								for (GroupDTO group : groups) {
									if (group.getCreationType() != null) {
										if (ContentUtils.isPat(contentSet)) {
											if (group.getCreationType().equals(
													GroupDTO.GroupCreationType.MANUAL)) {
												parentID = group.getId();
												break;
											}
										}
									}
								}
							
								// Only map entries above version 7 mark the new group MANUAL;
								// older ones leave the creation type as GroupDTO was constructed.
								if (mapEntry.getValue().getVersion() > 7) {
									newGroup.setCreationType(GroupDTO.GroupCreationType.MANUAL);
								}
								newGroup.setParentId(parentID);
								// The original typed text, not the rewritten BOOLEAN form, is used
								// here. Word and phrase searches become SEARCH groups that store
								// the text from toSearchGroupQuery and are named after the typed
								// text, while TITLES and IDS results become a SELECTION group with
								// a fixed name.
								if (type != QueryType.TITLES
										&& type != QueryType.IDS) {

									newGroup.setType(GroupDTO.GroupType.SEARCH);
									newGroup.setQuery(toSearchGroupQuery(query, type));
									newGroup.setName(query);
								} else {
									newGroup.setType(GroupDTO.GroupType.SELECTION);
									newGroup.setName(messages.groupTI());
								}

								// The new group becomes current before the selection carrying its
								// temporary id is fired. The colorize and combine modes are taken
								// from the last group selection.
								groups.setCurrent(newGroup);
								boolean colorize = contentItemSelectionModel.getLastGroupColorizeMode();
								GroupSelection.Operation op = contentItemSelectionModel.getLastGroupCombineMode();
								GroupSelection selection = new GroupSelection(newGroup.getId(), colorize, op);
								getEventBus().fireEvent(new ChangeSelectionEvent(selection, Selection.Source.QUERY));
							}
						}
					});
	}

	/**
	 * Get the raw query string to be stored as the query of a search group,
	 * based on the type of query originally performed.
	 */
	private String toSearchGroupQuery(String query, QueryType type) {
		// Word queries are joined on whitespace with & or |; for example, red car gives red & car
		// or red | car. Unlike queryValueConvertByType, this does not quote reserved words.
		switch (type) {
		case ALL_THE_WORDS:
		case ANY_OF_THE_WORDS: {
			StringBuilder sb = new StringBuilder();
			String vals[] = query.split("\\s+");
			for (String word : vals) {
				if (sb.length() != 0) {
					sb.append((type == QueryType.ALL_THE_WORDS) ? " & " : " | ");
				}
				sb.append(word);
			}
			return sb.toString();
		}
		case LITERAL_PHRASE: {
			// keep the original query if it is already quoted with no inner quotes
			if (query.length() >= 2 && query.startsWith("\"")
					&& query.endsWith("\"")) {
				String v = query.substring(1, query.length() - 1);
				if (!v.contains("\"")) {
					return query;
				}
			}

			// Otherwise each inner quote is escaped with a backslash and the whole text is wrapped
			// in quotes, so say "hi" becomes "say \"hi\"". An already quoted query that has inner
			// quotes is also wrapped again in this way.
			query = "\""
					+ query.replaceAll("\"", "\\\\\"")
					+ "\"";
			return query;
		}
		// The only caller skips TITLES and IDS, so these, like any type not listed, reach the
		// assertion; with assertions disabled, the query is returned unchanged.
		case TITLES:
		case IDS:
			break;
		case BOOLEAN:
			return query;
		}

		assert false;
		return query;
	}

	/**
	 * Convert the content entered in quick search box to query according to
	 * query type.
	 * Steps:
	 * 1. Remove continuous white spaces. 
	 * 2.Split the query into terms and
	 * double quote reserve terms like "and" or "or" or "not".
	 * 3.For ALL_THE_WORDS replace white spaces with ' & '.
	 * 4.For ANY_OF_THE _WORDS replace white spaces with ' | '.
	 * 5.For LITERAL_PHRASE ensure the entire query contains one double quote pair.
	 * 
	 */
	private String queryValueConvertByType(QueryType currentQueryType,
			String queryValue) {
		// Remove multiple whitespaces
		queryValue = queryValue.replaceAll(MULTIPLE_WHITE_SPACES,
				SINGLE_WHITE_SPACE).trim();
		// Whitespace runs were already collapsed and trimmed, so splitting on a single whitespace
		// character gives no empty terms. The one exception is empty input, which gives a single
		// empty term.
		String[] tokenizedQueryTerms = queryValue.
				split("[\n\r\t"+ SINGLE_WHITE_SPACE + "]");
		StringBuilder finalQueryValue = new StringBuilder();

		for (int i = 0; i < tokenizedQueryTerms.length; i++) {
			// A term wrapped in quotes loses every quote, so quoting a reserved word by hand
			// changes nothing: "and" becomes and, then the next check quotes it again.
			if (tokenizedQueryTerms[i].startsWith(DOUBLE_QUOTE)
					&& tokenizedQueryTerms[i].endsWith(DOUBLE_QUOTE)) {
				tokenizedQueryTerms[i] = tokenizedQueryTerms[i].replaceAll(
						DOUBLE_QUOTE, EMPTY_STRING);
			}
			if (reserveTerm.contains(tokenizedQueryTerms[i].toLowerCase())) {
				finalQueryValue.append(DOUBLE_QUOTE);
				finalQueryValue.append(tokenizedQueryTerms[i]);
				finalQueryValue.append(DOUBLE_QUOTE);
			} else {
				finalQueryValue.append(tokenizedQueryTerms[i]);
			}
			finalQueryValue.append(SINGLE_WHITE_SPACE);
		}

		String cleanedQueryTerms = finalQueryValue.toString().trim();
		
		// For example, ANY_OF_THE_WORDS on cats  OR dogs collapses to cats OR dogs, quotes the
		// reserved word to get cats "OR" dogs, and finally gives cats | "OR" | dogs.
		switch (currentQueryType) {
		case ALL_THE_WORDS:
			cleanedQueryTerms = cleanedQueryTerms.replaceAll("\\s+", " & ");
			break;
		case ANY_OF_THE_WORDS:
			cleanedQueryTerms = cleanedQueryTerms.replaceAll("\\s+", " | ");
			break;
		// Every quote is stripped here, including those just added around reserved words, and the
		// phrase is wrapped in one pair. For example, a "big" and small ends as "a big and small".
		case LITERAL_PHRASE:
			cleanedQueryTerms = cleanedQueryTerms.replaceAll(DOUBLE_QUOTE,
					EMPTY_STRING);
			StringBuilder paddedTerm = new StringBuilder();
			paddedTerm.append(DOUBLE_QUOTE);
			paddedTerm.append(cleanedQueryTerms);
			paddedTerm.append(DOUBLE_QUOTE);
			cleanedQueryTerms = paddedTerm.toString();
			break;
		// BOOLEAN and any other type keep the terms, with reserved words quoted, separated by
		// single spaces.
		case BOOLEAN:
			break;
		default:
			break;
		}
		return cleanedQueryTerms;
	}
}
