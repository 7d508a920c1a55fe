/*
 * Reads a category's id, parent (belongs_to), name and icon from JSON. CategoryTree indexes a list
 * of categories by id and by parent, so callers can look up a category, list the children of a
 * parent and compute a depth. A category whose belongs_to equals its own id is treated as a child
 * of ROOT_ID.
 */
package com.vallarex.android.common.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class Category extends AbstractDataObject {

	private static final long serialVersionUID = -2210843009167281140L;

	public Category(String content) throws JSONException {
		super(content);
	}

	public Category() throws JSONException {
		super();
	}

	public int getId() {
		return optInt("id");
	}

	public int getBelongsTo() {
		return optInt("belongs_to");
	}

	public String getName() {
		return optString("name");
	}

	public String getAvatar() {
		return optString("icon");
	}

	public static class CategoryTree {
		HashMap<Integer, Category> categoryList;
		HashMap<Integer, List<Category>> categoryListByParentId;
		/**
		 * Only ROOT_ID is stored here, at level 0; getLevel computes other levels on each call and
		 * does not add them.
		 */
		HashMap<Integer, Integer> categoryLevel;
		public static final int ROOT_ID = -1;

		public CategoryTree(List<Category> categories) {
			categoryList = new HashMap<Integer, Category>();
			categoryListByParentId = new HashMap<Integer, List<Category>>();
			categoryLevel = new HashMap<Integer, Integer>();
			for (Category c : categories) {
				int id = c.getId();
				int parentId = getParentId(c);
				// A repeated id keeps the last category in this map, while every copy is still
				// added to its parent's list.
				categoryList.put(id, c);
				if (!categoryListByParentId.containsKey(parentId)) {
					categoryListByParentId.put(parentId, new ArrayList<Category>());
				}
				categoryListByParentId.get(parentId).add(c);
			}

			categoryLevel.put(ROOT_ID, 0);
		}

		public Category getCategory(int categoryId) {
			return categoryList.get(categoryId);
		}

		/**
		 * Adds one for each step up the parent chain. For example, if 12 belongs_to 7 and 7
		 * belongs_to 7, then getLevel(12) = getLevel(7) + 1 = (0 + 1) + 1 = 2.
		 */
		public int getLevel(int categoryId) {
			// Requires every category on the path to the root to be in the tree
			return categoryLevel.containsKey(categoryId) ? categoryLevel.get(categoryId) : getLevel(getParentId(categoryList.get(categoryId))) + 1;
		}

		private int getParentId(Category category) {
			int parentId = category.getBelongsTo();
			if (parentId == category.getId()) {
				parentId = ROOT_ID;
			}
			return parentId;
		}

		/**
		 * An unknown parent gets a fresh empty list. A known parent gets the tree's own list, so
		 * changes to that list change the tree.
		 */
		public List<Category> getCategoryList(int parentId) {
			if (!categoryListByParentId.containsKey(parentId))
				return new ArrayList<Category>();
			return categoryListByParentId.get(parentId);
		}
	}

}
