/*
 * Renders a DocumentDTO as one non-wrapping div holding its title, escaped through a SafeHtml
 * template; for documents with provider "t3" or source T3 or MPPATENT, the label is cut at the
 * first space.
 */
package com.selririx.themescape.client.mvp.groups;

import com.google.gwt.cell.client.AbstractCell;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.core.client.GWT;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.inject.Singleton;
import com.selririx.themescape.shared.DocumentDTO;

@Singleton
public class DocumentCell extends AbstractCell<DocumentDTO> {

	public DocumentCell(){
		super();
	}

	interface Template extends SafeHtmlTemplates {
		  @SafeHtmlTemplates.Template("<div style='white-space: nowrap;'>{0}</div>")
		  SafeHtml item(String label);
	}
	
	private static Template template = GWT.create(Template.class);
	
	@Override
	public void render(Cell.Context context, DocumentDTO doc, SafeHtmlBuilder sb) {
		// A null row renders nothing and leaves the builder untouched.
		if (doc == null)
			return;

		String label = doc.getTitle();
		if ("t3".equals(doc.getProvider())
				|| "T3".equalsIgnoreCase(doc.getSource()) 
				|| "MPPATENT".equalsIgnoreCase(doc.getSource())) {
			// For example, "US1234 Widget" becomes "US1234", while a title with no space is kept
			// whole.
			int endOfPubNum = label.indexOf(' ');
			if (endOfPubNum != -1) {
				label = label.substring(0, endOfPubNum);
			}
		}
		sb.append(template.item(label));
	}
	
}
