package com.selririx.themescape.client.mvp.query;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.gwtplatform.mvp.client.View;

/**
 * Presenter for the query popup. This presenter hosts the {@code QueryPresenter}
 * that is used to compose and launch a query.
 */
@Singleton
public class QueryPopupPresenter extends
		PresenterWidget<QueryPopupPresenter.MyView> {

	// slot holding the query tool inside the popup
	public static final Object CONTENT_SLOT = new Object();

	public interface MyView extends View {
	}

	/**
	 * Create a new {@code QueryPopupPresenter} and put the query tool into its
	 * content slot.
	 */
	@Inject
	public QueryPopupPresenter(final EventBus eventBus, final MyView view,
			final QueryPresenter queryTool) {
		super(eventBus, view);
		// The query tool is placed here once, at construction, so this popup always hosts the same
		// QueryPresenter instance.
		setInSlot(CONTENT_SLOT, queryTool, false);
	}

	@Override
	protected void onBind() {
	}

}
