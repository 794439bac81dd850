package com.selririx.themescape.client.mvp.query;

import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.HasValue;
import com.selririx.themescape.client.dispatch.BaseDisplay;
import com.selririx.themescape.shared.QueryType;

/**
 * Display for {@link QueryPresenter}.
 */
public interface QueryDisplay extends BaseDisplay {

	/**
	 * Query button to use to launch the query.
	 */
	HasClickHandlers getSearchButton();

	/**
	 * Query button to use to cancel the query.
	 */
	HasClickHandlers getCancelButton();

	/**
	 * Current content of the query value.
	 */
	HasValue<String> getQuery();

	/**
	 * Enable state of the search button. It is off while a query is pending or the query box holds
	 * only whitespace.
	 */
	HasEnabled getSearchEnable();

	/**
	 * Enable state of the cancel button. It is on only while a query is pending.
	 */
	HasEnabled getCancelEnabled();

	/**
	 * Error text, cleared before each query is sent.
	 */
	HasText getErrorMessage();

	/**
	 * Select the type of query to search for.
	 */
	HasValue<QueryType> getType();

	/**
	 * Focusable query field.
	 */
	Focusable getFocusable();
}
