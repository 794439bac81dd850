/*
 * Keeps per-view tree state as sets of group ids: which groups are expanded and which ids are
 * header rows. It also holds a flag for the first topic expansion. Because these are sets, adding
 * the same id twice counts it once.
 */
package com.selririx.themescape.client.mvp.groups;

import com.google.inject.Inject;

import java.util.HashSet;
import java.util.Set;

public class GroupTreeManager {

	Set<Integer> expansionList = new HashSet<Integer>();
	Set<Integer> headerGroupCount = new HashSet<Integer>();

	boolean firstExpandTopics = true;

	@Inject
	public GroupTreeManager() {
		super();
	}

	public void addToExpansionList(int groupId) {
		expansionList.add(groupId);
	}

	public void removeFromExpansionList(int groupId) {
		expansionList.remove(Integer.valueOf(groupId));
	}

	public boolean isGroupExpanded(int groupId) {
		return expansionList.contains(groupId);
	}

	public boolean allGroupsCollpsed() {
		return expansionList.isEmpty();
	}

	public boolean isFirstExpandTopics() {
		return firstExpandTopics;
	}

	public void setFirstExpandTopics(boolean firstExpandTopics) {
		this.firstExpandTopics = firstExpandTopics;
	}

	public void addToHeaderGroup(int id){
		this.headerGroupCount.add(id);
	}
	/**
	 * Returns the number of distinct header ids; the grid's select-all header subtracts this from
	 * the total group count.
	 */
	public int getHeaderGroupCount(){
		return this.headerGroupCount.size();
	}

}
