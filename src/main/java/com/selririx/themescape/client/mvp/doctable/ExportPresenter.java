/*
 * Exports the current content-item selection as plain text into a new browser window, one line per
 * document with the chosen date, name and title fields separated by tabs. An OK click opens the
 * window and calls fetchRange, which fetches one page of items through a cursor, turns their ids
 * into DocumentDTOs with documents.query, renders them, and then calls itself with the next key.
 * The loop ends when there is no next key or the window has been closed. The fields cancelled,
 * exportGen, cursorInfo and resultCount are shared by every callback; onReveal resets them and
 * advances the generation, so replies from an earlier export are ignored.
 */
package com.selririx.themescape.client.mvp.doctable;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.web.bindery.event.shared.EventBus;
import com.gwtplatform.mvp.client.PresenterWidget;
import com.selririx.themescape.client.event.ServerErrorEvent;
import com.selririx.themescape.client.model.ContentItemSelectionModel;
import com.selririx.themescape.client.model.DTOCollection;
import com.selririx.themescape.client.model.QueryHandler;
import com.selririx.themescape.client.resources.UIMessages;
import com.selririx.themescape.client.selection.Selection;
import com.selririx.themescape.shared.ContentItemDTO;
import com.selririx.themescape.shared.CursorInfo;
import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.RemoteSet;
import com.selririx.themescape.shared.rpc.FetchCursor;
import com.selririx.themescape.shared.rpc.FetchCursorResult;

import java.util.Date;
import java.util.List;

import net.customware.gwt.dispatch.client.DispatchAsync;

@Singleton
public class ExportPresenter extends PresenterWidget<ExportDisplay> implements ValueChangeHandler<Boolean>
{
	private final DispatchAsync dispatcher;
	private final UIMessages messages;
	private final ContentItemSelectionModel contentItemSelectionModel;
	private final DTOCollection<DocumentDTO> documents;
	private final DateTimeFormat dtoDateFormat;
	private final DateTimeFormat dateFormat;
	private final int exportPageSize;
	/**
	 * Set by the Cancel button and cleared in onReveal; each async callback checks it before
	 * touching the view.
	 */
	private boolean cancelled=false;
	/**
	 * Advanced in onReveal. Each page fetch captures it, so replies from an earlier export do
	 * nothing.
	 */
	private int exportGen=0;
	/**
	 * Cursor state left by the previous page, put back on the remote set before the next fetch.
	 */
	private CursorInfo cursorInfo;
	/**
	 * Documents written so far in this export; zeroed in onReveal, incremented per document in
	 * renderDocs, and used for the status range and progress percentage.
	 */
	private int resultCount=0;

	@Inject
	public ExportPresenter(UIMessages messages, ExportDisplay  display, EventBus eventBus, 
			ContentItemSelectionModel contentItemSelectionModel, 
			DispatchAsync dispatcher,
			DTOCollection<DocumentDTO> documents,
			@Named("DTODocDateFormat")final DateTimeFormat dtoDateFormat,
			@Named("DocDateFormat")final DateTimeFormat dateFormat,
			@Named("exps")final int exportPageSize
			)
	{
		super(eventBus, display);
		this.contentItemSelectionModel = contentItemSelectionModel;
		this.messages = messages;
		this.dispatcher=dispatcher;
		this.exportPageSize=exportPageSize;
		this.documents=documents;
		this.dtoDateFormat=dtoDateFormat;
		this.dateFormat=dateFormat;
	}

	protected void onBind() {
		getView().getOkButton().addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				getView().getOptionsPanel().setVisible(false);
				getView().getBusyState().setValue(true);;
				// The cursor is cleared so the first fetch does not carry on from the cursor of an
				// earlier export, since fetchRange puts this value onto the remote set.
				cursorInfo=null;
				RemoteSet remoteSet = contentItemSelectionModel.getItems();
				// Get the currently selected topics
				Selection sel = contentItemSelectionModel.getCurrentSelection();
				// Contruct a friendly description of the operation we're about to perform
				String title;
				if( sel!=null )  // This can be null when filtering by name/title
					title = sel.getDescription(remoteSet.getCount(), remoteSet.isExact(), messages);
				else 
					title = messages.docTableMapDocs(remoteSet.getCount());
				// Open a new window to display our data
				JavaScriptObject win = openDocument(title); // non-blocking Javascript call
				// Now retrieve documents from remote tables in bulk
				fetchRange(null, win);  // Note this function schedules itself for the next page
			}
		});

		getView().getCancelButton().addClickHandler(new ClickHandler(){
			public void onClick(ClickEvent event) {
				// Replies still in flight return early once this is set, because every callback
				// checks it.
				cancelled=true;
				getView().getBusyState().setValue(false);
				getView().hide();
			}
		});

		getView().getDateCheckBox().addValueChangeHandler(this);
		getView().getIdCheckBox().addValueChangeHandler(this);
		getView().getTitleCheckBox().addValueChangeHandler(this);
	}

	private void fetchRange(final String startKey, final JavaScriptObject win){
		// Captures the generation, so a reply that arrives after a new reveal sees a different
		// exportGen and does nothing.
		final int gen=exportGen;
		final RemoteSet remoteSet = contentItemSelectionModel.getItems();
		remoteSet.setCursorInfo(cursorInfo);  

		int start=resultCount+1;
		// Example with page size 100 and 250 items: the first call shows 1 to 100, and after 200
		// documents it shows 201 to min(300, 250), which is 250.
		int count=Math.min(start+exportPageSize-1, remoteSet.getCount());
		getView().getProgressStatus().setText(messages.exportFetching(start,count));
		FetchCursor<ContentItemDTO> fetch = new FetchCursor<ContentItemDTO>
		(ContentItemDTO.class, remoteSet, startKey, 0, exportPageSize, null);
		dispatcher.execute(fetch, new AsyncCallback<FetchCursorResult<ContentItemDTO>>()
				{
			@Override
			public void onFailure(Throwable caught)
			{
				if(cancelled || gen!=exportGen)
					return;
				getView().getBusyState().setValue(false);
				getEventBus().fireEvent(new ServerErrorEvent(caught));
			}

			@Override
			public void onSuccess(final FetchCursorResult<ContentItemDTO> results)
			{
				if(cancelled || gen!=exportGen)
					return;
				results.getUpdates(remoteSet);   // Append result data to remoteSet
				// Keeps the cursor for the next call to fetchRange, which puts it back on the
				// remote set.
				cursorInfo=remoteSet.getCursorInfo();  // More efficient fetches of next page
				// Collects the page's item ids so the full documents can be queried in one batch.
				final int docIds[]=new int[results.getRangeItems().length];
				for(int i=0; i<docIds.length; ++i)
					docIds[i]=results.getRangeItems()[i].getId();

				// Now retrieve documents from remote table in bulk, assemble them (offline) and then print
				documents.query(docIds, getView(), new QueryHandler<DocumentDTO>(){
					public void onResult(List<DocumentDTO> docs) {
						if(cancelled || gen!=exportGen)
							return;
						renderDocs(docs,win);
						// Update progress bar
						getView().getProgress().setValue(Math.min(100,100*resultCount/remoteSet.getCount()));
						// Fetch more content items if the print window is still open and there is a next page. 
						// Otherwise close this dialog box and tidy up
						if(!isClosed(win) && remoteSet.getCursorInfo().getNextKey()!=null){
							fetchRange(remoteSet.getCursorInfo().getNextKey(), win);
						}
						else{
							// When the export finishes, Cancel is relabelled Close, OK is hidden
							// and the written document is closed.
							getView().getProgressStatus().setText("");
							getView().getCancelButtonText().setText(messages.exportClose());
							getView().getOkVisibility().setVisible(false);
							closeDocument(win);
							getView().getBusyState().setValue(false);
						}
					}
					public void onFailure(Throwable e) {
						if(cancelled || gen!=exportGen)
							return;
						getView().getBusyState().setValue(false);
						getEventBus().fireEvent(new ServerErrorEvent(e));
					}
					// Also reports cancellation when the print window has been closed, so the
					// query can stop early.
					public boolean isCancelled(){
						return cancelled || gen!=exportGen || isClosed(win);
					}

				});
			}
				});
	}

	// Render the selected fields of each document, tab separated, into the print window.
	private void renderDocs(List<DocumentDTO> docs, JavaScriptObject win)
	{
		// The checkboxes are read again for every page.
		boolean renderDate = getView().getDateCheckBox().getValue();
		boolean renderId = getView().getIdCheckBox().getValue();
		boolean renderTitle = getView().getTitleCheckBox().getValue();

		StringBuilder sb=new StringBuilder();
		for(DocumentDTO doc: docs)
		{
			// A tab goes before each field except the first, so with date and title chosen the
			// line is date, tab, title, newline.
			boolean isFirstField=true;
			if(renderDate){
				if(!isFirstField)
					sb.append('\t');		
				// The DTO date is written as yyyyMMdd text, parsed with the DTO format, then
				// formatted for display.
				String dateStr = DocumentDTO.toYYYYMMDD(doc.getDate());
				Date date = dtoDateFormat.parse(dateStr);
				sb.append(dateFormat.format(date));
				isFirstField=false;
			}
			if(renderId){
				if(!isFirstField)
					sb.append('\t');
				// The name is HTML-escaped because the text is written into the window with
				// document.write.
				sb.append(SafeHtmlUtils.htmlEscape(String.valueOf(doc.getName())));
				isFirstField=false;
			}
			if(renderTitle){
				if(!isFirstField)
					sb.append('\t');
				sb.append(SafeHtmlUtils.htmlEscape(String.valueOf(doc.getTitle())));
				isFirstField=false;
			}
			sb.append('\n');
			++resultCount;
		}  
		print(win,sb.toString());
	}

	// Not used
	protected void onUnbind() {
	}

	/**
	 * Resets the dialog and counters for a new export each time the popup is shown.
	 */
	protected void onReveal() {
		resultCount=0;
		getView().getOptionsPanel().setVisible(true);
		getView().getOkVisibility().setVisible(true);
		getView().getProgressStatus().setText("");
		getView().getCancelButtonText().setText(messages.exportCancel());
		getView().getBusyState().setValue(false);
		updateUI();
		cancelled=false;
		// A new generation makes every pending callback from the previous export stale.
		++exportGen;
		RemoteSet items = contentItemSelectionModel.getItems();
		// Chooses the exact or the approximate wording for the item count.
		if(items.isExact())
			getView().getSize().setText(messages.exactDocCount(items.getCount()));
		else
			getView().getSize().setText(messages.approximatelyDocCount(items.getCount()));
		getView().getProgress().setValue(0);
		getView().show();
	}

	/*
	 * Javascript functions for simplying printing of content items.
	 */
	private native JavaScriptObject openDocument(String title)/*-{ 
	    var d=$wnd.open('', '_blank', '', false);
	    d.document.write('<pre>');
	    d.document.title=title;
	    return d;
	  }-*/;

	  /**
	   * Appends the text to the open document and brings the window forward.
	   */
	  private native void print(JavaScriptObject doc, String str)/*-{ 
	    doc.document.write(str); 
	    doc.focus();
	  }-*/;

	  /**
	   * Closes the pre block and the document stream once the last page has been written.
	   */
	  private native void closeDocument(JavaScriptObject doc)/*-{
	      doc.document.write("</pre></body></html>"); 
	      doc.focus();
	      doc.document.close();
	  }-*/;
	  
	  /**
	   * A null window reference counts as closed as well.
	   */
	  private native boolean isClosed(JavaScriptObject doc)/*-{ 
	    return(!doc || doc.closed); 
	  }-*/;

	  /**
	   * Any checkbox change recomputes whether OK is enabled.
	   */
	  public void onValueChange(ValueChangeEvent<Boolean> event) {
		  updateUI();
	  }

	  /**
	   * OK is enabled only while at least one field is chosen, so every exported line has content.
	   */
	  private void updateUI(){
		  getView().getOkEnabled().setEnabled(
				  getView().getIdCheckBox().getValue() || 
				  getView().getDateCheckBox().getValue() ||
				  getView().getTitleCheckBox().getValue()
		  );
	  }

}
