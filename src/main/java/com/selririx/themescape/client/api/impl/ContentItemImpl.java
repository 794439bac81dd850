/*
 * Exported read-only view of one DocumentDTO; each getter forwards to the DTO, and getId returns
 * its guid rather than a numeric id.
 */
package com.selririx.themescape.client.api.impl;

import com.selririx.themescape.client.api.ContentItem;
import com.selririx.themescape.shared.DocumentDTO;

import org.timepedia.exporter.client.Export;
import org.timepedia.exporter.client.ExportPackage;
import org.timepedia.exporter.client.NoExport;

@Export("ContentItem")
@ExportPackage("")
public class ContentItemImpl implements ContentItem {
  private final DocumentDTO doc;

  /**
   * Package-private and not exported, so script code only receives instances, such as those the
   * cursor builds.
   */
  @NoExport
  ContentItemImpl(DocumentDTO doc) {
    this.doc = doc;
  }

  public String getTitle() {
    return doc.getTitle();
  }

  public String getId() {
    return doc.getGuid();
  }

  public int getDate() {
    return doc.getDate();
  }

  public int getX() {
    return doc.getX();
  }

  public int getY() {
    return doc.getY();
  }
}
